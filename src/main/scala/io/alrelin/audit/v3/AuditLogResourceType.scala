package io.alrelin.audit.v3

import doobie.{Get, Put}
import enumeratum.{CirceEnum, Enum, EnumEntry}

/** The product part an audited resource kind belongs to; first part of an [[AuditLogEventType]]. */
sealed abstract class AuditLogNamespace(override val entryName: String) extends EnumEntry

object AuditLogNamespace extends Enum[AuditLogNamespace] with CirceEnum[AuditLogNamespace] {
  case object Admin extends AuditLogNamespace("admin")

  override val values: IndexedSeq[AuditLogNamespace] = findValues
}

/** The kind of an audited resource; stored as its entry name in the resource_type column. */
sealed abstract class AuditLogResourceType(override val entryName: String, val namespace: AuditLogNamespace) extends EnumEntry

object AuditLogResourceType extends Enum[AuditLogResourceType] with CirceEnum[AuditLogResourceType] {
  case object Group extends AuditLogResourceType("group", AuditLogNamespace.Admin)
  case object User  extends AuditLogResourceType("user", AuditLogNamespace.Admin)

  override val values: IndexedSeq[AuditLogResourceType] = findValues

  implicit val get: Get[AuditLogResourceType] =
    Get[String].temap(s => withNameOption(s).toRight(s"Unknown audit log resource type: $s"))
  implicit val put: Put[AuditLogResourceType] = Put[String].contramap(_.entryName)
}

/** What was done to an audited resource. */
sealed abstract class AuditLogActionType(override val entryName: String) extends EnumEntry

object AuditLogActionType extends Enum[AuditLogActionType] with CirceEnum[AuditLogActionType] {
  case object Create extends AuditLogActionType("create")
  case object Update extends AuditLogActionType("update")
  case object Delete extends AuditLogActionType("delete")

  override val values: IndexedSeq[AuditLogActionType] = findValues
}
