package io.alrelin.admin.domain.models

import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.Schema

/** What an upsert did to the stored resource. */
sealed trait UpsertResult extends EnumEntry

object UpsertResult extends Enum[UpsertResult] with CirceEnum[UpsertResult] {
  override val values: IndexedSeq[UpsertResult] = findValues

  /** JSON bodies carry it by name. */
  implicit val schema: Schema[UpsertResult] = sttp.tapir.codec.enumeratum.schemaForEnumEntry[UpsertResult](using this)

  case object Created    extends UpsertResult
  case object Updated    extends UpsertResult
  case object NotChanged extends UpsertResult
}
