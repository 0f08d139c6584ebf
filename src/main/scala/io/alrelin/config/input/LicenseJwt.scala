package io.alrelin.config.input

import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.circe.Decoder

/** The licence token, as given. Written as a plain string. */
final case class LicenseJwt(value: NonEmptyString)

object LicenseJwt {
  implicit val decoder: Decoder[LicenseJwt] =
    Decoder.decodeString.emap(s => NonEmptyString.make(s).toEither.left.map(_ => "the license must not be empty").map(LicenseJwt(_)))
}
