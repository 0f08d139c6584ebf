package io.alrelin.config

import io.alrelin.config.ConfigJson.given
import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder

/** Features that are switched on or off for the whole installation. */
final case class FeatureFlags(kafkaSql: Boolean = false)

object FeatureFlags {
  implicit val decoder: Decoder[FeatureFlags] = ConfiguredDecoder.derived
}
