package io.alrelin.auditlog.domain

import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.Schema

/** The product an event type belongs to; first part of the event type's name. */
sealed abstract class EventTypeProductNamespace(override val entryName: String) extends EnumEntry

object EventTypeProductNamespace extends Enum[EventTypeProductNamespace] with CirceEnum[EventTypeProductNamespace] {
  case object Admin extends EventTypeProductNamespace("admin")

  override val values: IndexedSeq[EventTypeProductNamespace] = findValues

  implicit val schema: Schema[EventTypeProductNamespace] =
    sttp.tapir.codec.enumeratum.schemaForEnumEntry[EventTypeProductNamespace](using this)
}
