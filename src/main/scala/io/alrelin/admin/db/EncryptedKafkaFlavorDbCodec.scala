/*
 * Lets doobie read and write EncryptedKafkaFlavor as a Postgres jsonb column, routing both
 * directions through JSON codecs built from the type's avro4s schema, encoder and decoder.
 */
package io.alrelin.admin.db

import com.sksamuel.avro4s.{Decoder, Encoder, SchemaFor}
import doobie.postgres.circe.jsonb.implicits.{jsonbGet, jsonbPut}
import doobie.{Get, Put}
import io.alrelin.avro.CirceCodecFromAvro
import io.circe.{Decoder => JsonDecoder, Encoder => JsonEncoder}
import io.alrelin.core.domain.cluster.EncryptedKafkaFlavor
import io.alrelin.core.service.crypto.types.EncryptedString

object EncryptedKafkaFlavorDbCodec {

  /**
   * Declared before the derived codecs below, since object vals initialize in order and the
   * derivation needs these instances already set.
   */
  implicit val encryptedStringEncoder: Encoder[EncryptedString] = EncryptedString.wrapAll
  implicit val encryptedStringDecoder: Decoder[EncryptedString] = EncryptedString.wrapAll
  implicit val schemaForEncryptedString: SchemaFor[EncryptedString] = EncryptedString.wrapAll

  val avroEncoder: Encoder[EncryptedKafkaFlavor] = Encoder[EncryptedKafkaFlavor]
  val avroDecoder: Decoder[EncryptedKafkaFlavor] = Decoder[EncryptedKafkaFlavor]
  val jsonEncoder: JsonEncoder[EncryptedKafkaFlavor] =
    CirceCodecFromAvro.deriveEncoder(SchemaFor[EncryptedKafkaFlavor], avroEncoder)
  val jsonDecoder: JsonDecoder[EncryptedKafkaFlavor] =
    CirceCodecFromAvro.deriveDecoder(SchemaFor[EncryptedKafkaFlavor], avroDecoder)

  implicit val doobieGet: Get[EncryptedKafkaFlavor] =
    // JSON that fails to decode yields a Left carrying the circe error message, which temap turns
    // into a read failure.
    jsonbGet.temap(json => jsonDecoder.decodeJson(json).left.map(_.message))
  implicit val doobiePut: Put[EncryptedKafkaFlavor] = jsonbPut.tcontramap(jsonEncoder(_))
}
