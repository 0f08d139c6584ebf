package io.alrelin.config.input

import io.alrelin.config.ConfigJson.given
import io.alrelin.core.domain.values.Email
import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder

/** A local user: signed in with this email and password; the password is stored hashed. */
final case class UserConfig(email: Email, password: String)

object UserConfig {
  implicit val decoder: Decoder[UserConfig] = ConfiguredDecoder.derived
}
