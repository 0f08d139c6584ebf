package io.alrelin.datamasking.domain

import doobie.Meta
import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.Schema

/** How a policy hides a field's value. */
sealed trait MaskingRule extends EnumEntry

object MaskingRule extends Enum[MaskingRule] with CirceEnum[MaskingRule] {
  override val values: IndexedSeq[MaskingRule] = findValues

  /** Every character. */
  case object MaskAll extends MaskingRule

  /** The first n characters. */
  case object MaskFirstN extends MaskingRule

  /** The last n characters. */
  case object MaskLastN extends MaskingRule

  implicit val schema: Schema[MaskingRule] = sttp.tapir.codec.enumeratum.schemaForEnumEntry[MaskingRule](using this)

  implicit val meta: Meta[MaskingRule] =
    Meta[String].tiemap(s => withNameOption(s).toRight(s"Unknown masking rule '$s'"))(_.entryName)
}

/**
 * A data-masking policy: the `fields` of the records of `topics` (names; a trailing `*` makes a
 * prefix) are hidden following `rule`; `n` is the count of MaskFirstN and MaskLastN.
 */
final case class Policy(topics: List[String], fields: List[String], rule: MaskingRule, n: Option[Int])

/** A policy with the name it is stored under in its organization. */
final case class PolicyWithName(name: String, policy: Policy)
