/*
 * Models API version tokens as a sealed set of case objects, each carrying its literal string.
 * Each object has its own codec and tapir schema, so a field typed as V1.type decodes from and
 * encodes to only "v1".
 */
package io.alrelin.admin.api.common

import io.circe.Codec
import io.circe.Decoder
import io.circe.Encoder
import sttp.tapir.Schema
import sttp.tapir.SchemaType
import sttp.tapir.Validator

sealed abstract class Version(val value: String)
object Version {
  case object V1 extends Version("v1") {
    /**
     * The decoder rejects any other string, so decoding "v2" here fails with "expected v1".
     */
    implicit val codec: Codec[V1.type]   = Codec.from(Decoder.decodeString.ensure(_ == value, s"expected $value").map(_ => V1), Encoder.encodeString.contramap(_ => value))
    implicit val schema: Schema[V1.type] = Schema[V1.type](SchemaType.SString()).validate(Validator.pattern(value).contramap(_ => value))
  }
  case object V2 extends Version("v2") {
    implicit val codec: Codec[V2.type]   = Codec.from(Decoder.decodeString.ensure(_ == value, s"expected $value").map(_ => V2), Encoder.encodeString.contramap(_ => value))
    implicit val schema: Schema[V2.type] = Schema[V2.type](SchemaType.SString()).validate(Validator.pattern(value).contramap(_ => value))
  }
}
