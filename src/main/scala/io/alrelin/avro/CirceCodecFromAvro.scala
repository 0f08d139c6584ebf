/*
 * Bridges avro4s-described types to circe: encoding writes the value with Avro's JSON encoder and
 * parses that text, decoding prints the circe JSON and reads it back with Avro's JSON decoder.
 */
package io.alrelin.avro

import com.sksamuel.avro4s.{Decoder => AvroDecoder, Encoder => AvroEncoder, SchemaFor}
import io.circe.{Decoder, DecodingFailure, Encoder}
import org.apache.avro.generic.{GenericDatumReader, GenericDatumWriter}
import org.apache.avro.io.{DecoderFactory, EncoderFactory}

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import scala.util.Try

/** circe codecs that read and write Avro's JSON encoding of a value, as its avro4s schema and codec define it. */
object CirceCodecFromAvro {

  def deriveEncoder[T](schemaFor: SchemaFor[T], encoder: AvroEncoder[T]): Encoder[T] = {
    // Schema and converter are lazy, built on the first call and reused by every later one.
    lazy val schema = schemaFor.schema
    lazy val toAvro = encoder.encode(schema)
    Encoder.instance { value =>
      val out     = new ByteArrayOutputStream()
      val jsonOut = EncoderFactory.get().jsonEncoder(schema, out)
      new GenericDatumWriter[Any](schema).write(toAvro(value), jsonOut)
      jsonOut.flush()
      // A parse failure is thrown, not returned, so calling this Encoder can throw.
      io.circe.parser.parse(out.toString(UTF_8)).fold(throw _, identity)
    }
  }

  def deriveDecoder[T](schemaFor: SchemaFor[T], decoder: AvroDecoder[T]): Decoder[T] = {
    lazy val schema   = schemaFor.schema
    lazy val fromAvro = decoder.decode(schema)
    Decoder.instance { cursor =>
      Try {
        // Input must follow Avro's JSON encoding, where e.g. a union value is wrapped in an object
        // keyed by its branch; any error becomes a DecodingFailure naming the schema.
        val jsonIn = DecoderFactory.get().jsonDecoder(schema, cursor.value.noSpaces)
        fromAvro(new GenericDatumReader[Any](schema).read(null, jsonIn))
      }.toEither.left.map(e => DecodingFailure(s"not a valid ${schema.getFullName}: ${e.getMessage}", cursor.history))
    }
  }
}
