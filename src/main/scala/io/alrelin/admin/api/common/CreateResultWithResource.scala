/*
 * Pairs a created resource with the outcome of its creation, and derives circe JSON codecs for the
 * pair whenever all four type parameters have codecs.
 */
package io.alrelin.admin.api.common

import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}
import io.alrelin.admin.domain.models.CreateResult

/**
 * Omitting createResult records the outcome as Created.
 */
final case class CreateResultWithResource[Metadata, Spec, Kind, V](
  resource: Resource[Metadata, Spec, Kind, V],
  createResult: CreateResult = CreateResult.Created
)

object CreateResultWithResource {
  given [Metadata: Encoder, Spec: Encoder, Kind: Encoder, V: Encoder]
      : Encoder[CreateResultWithResource[Metadata, Spec, Kind, V]] = ConfiguredEncoder.derived

  given [Metadata: Decoder, Spec: Decoder, Kind: Decoder, V: Decoder]
      : Decoder[CreateResultWithResource[Metadata, Spec, Kind, V]] = ConfiguredDecoder.derived
}
