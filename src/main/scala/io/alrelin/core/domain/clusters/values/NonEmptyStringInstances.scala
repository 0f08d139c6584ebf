package io.alrelin.core.domain.clusters.values

import doobie.{Get, Put}
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import io.circe.{Decoder, Encoder}
import sttp.tapir.{Codec, CodecFormat, DecodeResult, Schema, Validator}
import zio.prelude.Subtype

/**
 * circe, tapir and doobie instances for refined's NonEmptyString (no library module for them is
 * on the class path), and a mixin that carries them over to value types wrapping it.
 */
object NonEmptyStringInstances {

  implicit val nonEmptyStringEncoder: Encoder[NonEmptyString] = Encoder.encodeString.contramap(_.value)
  implicit val nonEmptyStringDecoder: Decoder[NonEmptyString] = Decoder.decodeString.emap(NonEmptyString.from)

  implicit val nonEmptyStringSchema: Schema[NonEmptyString] =
    Schema.schemaForString.validate(Validator.minLength(1)).map(NonEmptyString.from(_).toOption)(_.value)

  implicit val nonEmptyStringCodec: Codec[String, NonEmptyString, CodecFormat.TextPlain] =
    Codec.string.mapDecode(s =>
      NonEmptyString.from(s) match {
        case Right(value) => DecodeResult.Value(value)
        case Left(error)  => DecodeResult.Error(s, new IllegalArgumentException(error))
      }
    )(_.value)

  implicit val nonEmptyStringGet: Get[NonEmptyString] = Get[String].temap(NonEmptyString.from)
  implicit val nonEmptyStringPut: Put[NonEmptyString] = Put[String].contramap(_.value)

  /** ExtendedSub for a Subtype of NonEmptyString, with its instances found in the companion. */
  trait ExtendedNonEmptyString extends ExtendedSub[NonEmptyString] { self: Subtype[NonEmptyString] =>
    implicit def nonEmptyEncoder: Encoder[Type]                               = wrapAll(nonEmptyStringEncoder)
    implicit def nonEmptyDecoder: Decoder[Type]                               = wrapAll(nonEmptyStringDecoder)
    implicit def nonEmptySchema: Schema[Type]                                 = nonEmptyStringSchema.as[Type]
    implicit def nonEmptyCodec: Codec[String, Type, CodecFormat.TextPlain]    = nonEmptyStringCodec.map(wrap(_))(unwrap(_))
    implicit def nonEmptyGet: Get[Type]                                       = wrapAll(nonEmptyStringGet)
    implicit def nonEmptyPut: Put[Type]                                       = wrapAll(nonEmptyStringPut)
  }
}
