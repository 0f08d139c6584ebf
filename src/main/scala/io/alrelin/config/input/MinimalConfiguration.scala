package io.alrelin.config.input

import io.alrelin.config.ConfigJson.given
import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder

/** What the licence check reads from the configuration: the licence token, if any. */
final case class MinimalConfiguration(license: Option[LicenseJwt] = None)

object MinimalConfiguration {
  implicit val decoder: Decoder[MinimalConfiguration] = ConfiguredDecoder.derived
}
