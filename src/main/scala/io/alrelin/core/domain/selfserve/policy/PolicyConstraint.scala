package io.alrelin.core.domain.selfserve.policy

import com.sksamuel.avro4s.{Decoder => AvroDecoder, Encoder => AvroEncoder, SchemaFor}
import doobie.postgres.circe.jsonb.implicits.{jsonbGet, jsonbPut}
import doobie.{Get, Put}
import io.alrelin.avro.CirceCodecFromAvro
import io.circe.{Decoder, Encoder}

import scala.deriving.Mirror

/**
 * A rule on one field of a resource, named by `path`; a `required` field must be present. The
 * four cases and their field order are also those of the Avro record schemas the constraints
 * are stored with (ApplicationPolicyDoobieMeta.PolicyConstraintCodec).
 */
sealed trait PolicyConstraint {
  def path: String
  def required: Boolean
}

object PolicyConstraint {

  // Each case's companion is written out as its Mirror.ProductOf (what the compiler would make
  // of it), so that code compiled in the same run can use the companion itself as the mirror.

  /** The value is a number from `min` to `max`, both included. */
  final case class Range(path: String, required: Boolean, min: Long, max: Long) extends PolicyConstraint

  object Range extends Mirror.Product {
    type MirroredType       = Range
    type MirroredMonoType   = Range
    type MirroredLabel      = "Range"
    type MirroredElemTypes  = (String, Boolean, Long, Long)
    type MirroredElemLabels = ("path", "required", "min", "max")

    def fromProduct(p: Product): Range =
      Range(p.productElement(0).asInstanceOf[String], p.productElement(1).asInstanceOf[Boolean], p.productElement(2).asInstanceOf[Long], p.productElement(3).asInstanceOf[Long])
  }

  /** The value is one of `values`. */
  final case class OneOf(path: String, required: Boolean, values: List[String]) extends PolicyConstraint

  object OneOf extends Mirror.Product {
    type MirroredType       = OneOf
    type MirroredMonoType   = OneOf
    type MirroredLabel      = "OneOf"
    type MirroredElemTypes  = (String, Boolean, List[String])
    type MirroredElemLabels = ("path", "required", "values")

    def fromProduct(p: Product): OneOf =
      OneOf(p.productElement(0).asInstanceOf[String], p.productElement(1).asInstanceOf[Boolean], p.productElement(2).asInstanceOf[List[String]])
  }

  /** The value is none of `values`. */
  final case class NoneOf(path: String, required: Boolean, values: List[String]) extends PolicyConstraint

  object NoneOf extends Mirror.Product {
    type MirroredType       = NoneOf
    type MirroredMonoType   = NoneOf
    type MirroredLabel      = "NoneOf"
    type MirroredElemTypes  = (String, Boolean, List[String])
    type MirroredElemLabels = ("path", "required", "values")

    def fromProduct(p: Product): NoneOf =
      NoneOf(p.productElement(0).asInstanceOf[String], p.productElement(1).asInstanceOf[Boolean], p.productElement(2).asInstanceOf[List[String]])
  }

  /** The value matches the regular expression `regex`. */
  final case class Match(path: String, required: Boolean, regex: String) extends PolicyConstraint

  object Match extends Mirror.Product {
    type MirroredType       = Match
    type MirroredMonoType   = Match
    type MirroredLabel      = "Match"
    type MirroredElemTypes  = (String, Boolean, String)
    type MirroredElemLabels = ("path", "required", "regex")

    def fromProduct(p: Product): Match =
      Match(p.productElement(0).asInstanceOf[String], p.productElement(1).asInstanceOf[Boolean], p.productElement(2).asInstanceOf[String])
  }

  private val avroSchemaFor: SchemaFor[PolicyConstraint] = SchemaFor[PolicyConstraint]
  private val avroEncoder: AvroEncoder[PolicyConstraint] = AvroEncoder[PolicyConstraint]
  private val avroDecoder: AvroDecoder[PolicyConstraint] = AvroDecoder[PolicyConstraint]

  /** The Avro JSON form of a constraint: an object keyed by the full name of its record. */
  implicit val policyConstraintEncoder: Encoder[PolicyConstraint] = CirceCodecFromAvro.deriveEncoder(avroSchemaFor, avroEncoder)
  implicit val policyConstraintDecoder: Decoder[PolicyConstraint] = CirceCodecFromAvro.deriveDecoder(avroSchemaFor, avroDecoder)

  /** The constraints of a policy, as a jsonb array (cdk_admin.policies.constraints). */
  implicit val constraintsGet: Get[List[PolicyConstraint]] =
    jsonbGet.temap(json => Decoder.decodeList(policyConstraintDecoder).decodeJson(json).left.map(_.message))
  implicit val constraintsPut: Put[List[PolicyConstraint]] =
    jsonbPut.tcontramap(constraints => Encoder.encodeList(policyConstraintEncoder)(constraints))
}
