package io.alrelin.devtools.api.common.types

import doobie.{Get, Put}
import io.circe.{Decoder, Encoder, KeyDecoder, KeyEncoder}
import sttp.tapir.{Codec, CodecFormat, Schema}
import zio.prelude.{Newtype, Subtype}

/**
 * Mixins for zio-prelude value types: an unchecked constructor, and the circe, tapir and doobie
 * instances of the wrapped type carried over to the value type, so that they are found in its
 * companion.
 */
object extensions {

  trait Extended[A] { self: Newtype[A] =>
    def unsafe(value: A): Type                = wrap(value)
    def unsafeAll[F[_]](values: F[A]): F[Type] = wrapAll(values)

    implicit def extendedEncoder(implicit e: Encoder[A]): Encoder[Type]       = wrapAll(e)
    implicit def extendedDecoder(implicit d: Decoder[A]): Decoder[Type]       = wrapAll(d)
    implicit def extendedKeyEncoder(implicit e: KeyEncoder[A]): KeyEncoder[Type] = wrapAll(e)
    implicit def extendedKeyDecoder(implicit d: KeyDecoder[A]): KeyDecoder[Type] = wrapAll(d)
    implicit def extendedSchema(implicit s: Schema[A]): Schema[Type]           = s.as[Type]
    implicit def extendedCodec(implicit c: Codec[String, A, CodecFormat.TextPlain]): Codec[String, Type, CodecFormat.TextPlain] =
      c.map(wrap(_))(unwrap(_))
    implicit def extendedGet(implicit g: Get[A]): Get[Type]                   = wrapAll(g)
    implicit def extendedPut(implicit p: Put[A]): Put[Type]                   = wrapAll(p)
  }

  trait ExtendedSub[A] extends Extended[A] { self: Subtype[A] => }
}
