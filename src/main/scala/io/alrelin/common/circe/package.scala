package io.alrelin.common.circe

import eu.timepit.refined.types.string.NonEmptyString
import io.circe.{Codec, Decoder, Encoder}

/** refined's non-empty string as a JSON string; an empty string does not decode. */
given nonEmptyStringCodec: Codec[NonEmptyString] =
  Codec.from(Decoder.decodeString.emap(NonEmptyString.from), Encoder.encodeString.contramap(_.value))
