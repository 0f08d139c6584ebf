/*
 * Pairs a resource, parameterised by its metadata, spec, kind and `V` types, with the upsert
 * outcome of applying it, and supplies circe JSON codecs for the pair.
 */
package io.alrelin.admin.api.common

import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}
import io.alrelin.admin.domain.models.UpsertResult

final case class ApplyResult[Metadata, Spec, Kind, V](resource: Resource[Metadata, Spec, Kind, V], upsertResult: UpsertResult)
object ApplyResult {
  /**
   * These are defs rather than vals because they depend on the four type parameters, so a codec is
   * derived for each requested combination and needs a codec for every parameter.
   */
  implicit def encoder[Metadata: Encoder, Spec: Encoder, Kind: Encoder, V: Encoder]: Encoder[ApplyResult[Metadata, Spec, Kind, V]] =
    ConfiguredEncoder.derived

  implicit def decoder[Metadata: Decoder, Spec: Decoder, Kind: Decoder, V: Decoder]: Decoder[ApplyResult[Metadata, Spec, Kind, V]] =
    ConfiguredDecoder.derived
}
