/*
 * Stores an event type as one dotted string column, through doobie Get and Put built from name and
 * fromName.
 */
package io.alrelin.audit.v3

import doobie.{Get, Put}

/** The type of an audit log event, stored in one column as `<namespace>.<resource type>.<action>`, e.g. `admin.group.create`. */
final case class AuditLogEventType(namespace: AuditLogNamespace, resourceType: AuditLogResourceType, action: AuditLogActionType) {
  def name: String = s"${namespace.entryName}.${resourceType.entryName}.${action.entryName}"
}

object AuditLogEventType {

  /**
   * The name must split into exactly three parts: "admin.group" is Malformed, and
   * "admin.foo.create" is Unknown unless foo is a resource type.
   */
  def fromName(name: String): Either[String, AuditLogEventType] =
    name.split('.') match {
      case Array(namespace, resourceType, action) =>
        (for {
          n <- AuditLogNamespace.withNameOption(namespace)
          r <- AuditLogResourceType.withNameOption(resourceType)
          a <- AuditLogActionType.withNameOption(action)
        } yield AuditLogEventType(n, r, a)).toRight(s"Unknown audit log event type: $name")
      case _ => Left(s"Malformed audit log event type: $name")
    }

  /**
   * temap turns a Left from fromName into a read failure for the row.
   */
  implicit val get: Get[AuditLogEventType] = Get[String].temap(fromName)
  implicit val put: Put[AuditLogEventType] = Put[String].contramap(_.name)
}
