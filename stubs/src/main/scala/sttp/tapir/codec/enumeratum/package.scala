// Stand-in for tapir-enumeratum, which the registry does not serve: schemas, validators and plain
// text codecs for enumeratum enums, by entry name.
package sttp.tapir.codec

import _root_.enumeratum.{Enum, EnumEntry}
import sttp.tapir.CodecFormat.TextPlain
import sttp.tapir.{Codec, DecodeResult, Schema, Validator}

package object enumeratum {
  implicit def validatorEnumEntry[E <: EnumEntry](implicit enumeration: Enum[E]): Validator.Enumeration[E] =
    Validator.enumeration(enumeration.values.toList, (e: E) => Some(e.entryName))

  implicit def schemaForEnumEntry[E <: EnumEntry](implicit enumeration: Enum[E]): Schema[E] =
    Schema.string[E].validate(validatorEnumEntry[E])

  implicit def plainCodecEnumEntry[E <: EnumEntry](implicit enumeration: Enum[E]): Codec[String, E, TextPlain] =
    Codec.string
      .mapDecode(s =>
        enumeration.withNameOption(s).fold[DecodeResult[E]](DecodeResult.Mismatch(enumeration.values.map(_.entryName).mkString(", "), s))(DecodeResult.Value(_))
      )(_.entryName)
      .validate(validatorEnumEntry[E])
}
