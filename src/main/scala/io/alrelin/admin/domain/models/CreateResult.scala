package io.alrelin.admin.domain.models

import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.Schema

/** What a create did: the one outcome a successful create has. */
sealed trait CreateResult extends EnumEntry

object CreateResult extends Enum[CreateResult] with CirceEnum[CreateResult] {
  override val values: IndexedSeq[CreateResult] = findValues

  /** JSON bodies carry it by name. */
  implicit val schema: Schema[CreateResult] = sttp.tapir.codec.enumeratum.schemaForEnumEntry[CreateResult](using this)

  case object Created extends CreateResult
}
