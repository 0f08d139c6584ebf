// Stand-in for tapir-refined, which the registry does not serve: codecs and schemas for refined
// types; decoding refuses a value that breaks the predicate.
package sttp.tapir.codec

import eu.timepit.refined.api.{Refined, Validate}
import eu.timepit.refined.refineV
import sttp.tapir.{Codec, CodecFormat, DecodeResult, Schema}

package object refined {
  implicit def refinedTapirSchema[T, P](implicit schema: Schema[T], validate: Validate[T, P]): Schema[Refined[T, P]] =
    schema.map[Refined[T, P]](refineV[P](_).toOption)(_.value)

  implicit def refinedTapirCodec[L, T, P, CF <: CodecFormat](implicit
      codec: Codec[L, T, CF],
      validate: Validate[T, P]
  ): Codec[L, Refined[T, P], CF] =
    codec.mapDecode { (t: T) =>
      refineV[P](t) match {
        case Right(value) => DecodeResult.Value(value)
        case Left(error)  => DecodeResult.Error(t.toString, new IllegalArgumentException(error))
      }
    }(_.value)
}
