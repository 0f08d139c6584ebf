package io.alrelin.core.domain.selfserve.policy

import doobie.{Get, Put}
import io.alrelin.admin.repository.postgres.ApplicationPolicyDoobieMeta.PolicyConstraintCodec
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
  // of it), so that PolicyConstraintCodec, compiled in the same run, can use the companion itself
  // as the mirror.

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

  /** The Avro JSON form of a constraint (ApplicationPolicyDoobieMeta.PolicyConstraintCodec). */
  implicit def policyConstraintEncoder: Encoder[PolicyConstraint] = PolicyConstraintCodec.jsonEncoder
  implicit def policyConstraintDecoder: Decoder[PolicyConstraint] = PolicyConstraintCodec.jsonDecoder

  /** The constraints of a policy, as a jsonb array (cdk_admin.policies.constraints). */
  implicit def constraintsGet: Get[List[PolicyConstraint]] = PolicyConstraintCodec.constraintsGet
  implicit def constraintsPut: Put[List[PolicyConstraint]] = PolicyConstraintCodec.constraintsPut
}
