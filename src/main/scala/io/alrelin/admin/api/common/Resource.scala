package io.alrelin.admin.api.common

import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}

/** The apply manifest: `{apiVersion, kind, metadata, spec}`. */
final case class Resource[Metadata, Spec, Kind, V](apiVersion: V, kind: Kind, metadata: Metadata, spec: Spec)

object Resource {
  given [M: Encoder, S: Encoder, K: Encoder, V: Encoder]: Encoder[Resource[M, S, K, V]] = ConfiguredEncoder.derived
  given [M: Decoder, S: Decoder, K: Decoder, V: Decoder]: Decoder[Resource[M, S, K, V]] = ConfiguredDecoder.derived
}

/** A resource as a service returns it: its metadata and spec. */
type OutputResource[M, S] = (M, S)

/** Configuration of the configured circe codecs of this package: member names as written, defaults used. */
given circeConfiguration: io.circe.derivation.Configuration = io.circe.derivation.Configuration.default.withDefaults
