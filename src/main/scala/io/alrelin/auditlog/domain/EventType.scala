/*
 * Enumerates the audit events the admin portal can record, each named by its product namespace and
 * a dotted event path, and maps every name to and from its legacy V1 form. The circe codec, the
 * doobie column instances, the tapir schema and the ordering all work from entryName, so the JSON,
 * stored and filtered forms of an event type are the same text.
 */
package io.alrelin.auditlog.domain

import cats.Order
import doobie.{Get, Put}
import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.Schema

/**
 * What happened. The name is `<product namespace>.<event>`, all lowercase, e.g. `admin.group.created`;
 * it is the form stored in the event_type column and the one the filters compare with.
 */
sealed abstract class EventType(val productNamespace: EventTypeProductNamespace, val event: String) extends EnumEntry {
  /**
   * Built from the constructor arguments, e.g. Admin with "group.member.added" gives
   * "admin.group.member.added", which toV1 turns into "ADMIN_GROUP_MEMBER_ADDED".
   */
  override val entryName: String = s"${productNamespace.entryName}.$event"

  /** The legacy (V1) name of the event type: the same path in upper snake case, e.g. `ADMIN_GROUP_CREATED`. */
  def toV1: String = entryName.replace('.', '_').toUpperCase
}

object EventType extends Enum[EventType] with CirceEnum[EventType] {
  import EventTypeProductNamespace.{Admin => AdminNamespace}

  object Admin {
    object Group {
      case object Created extends EventType(AdminNamespace, "group.created")
      case object Updated extends EventType(AdminNamespace, "group.updated")
      case object Deleted extends EventType(AdminNamespace, "group.deleted")

      object Member {
        case object Added   extends EventType(AdminNamespace, "group.member.added")
        case object Deleted extends EventType(AdminNamespace, "group.member.deleted")
      }

      object Permission {
        case object Added   extends EventType(AdminNamespace, "group.permission.added")
        case object Deleted extends EventType(AdminNamespace, "group.permission.deleted")
      }
    }

    object Token {
      case object Created extends EventType(AdminNamespace, "token.created")
      case object Deleted extends EventType(AdminNamespace, "token.deleted")
    }

    object Cluster {
      case object Created extends EventType(AdminNamespace, "cluster.created")
      case object Updated extends EventType(AdminNamespace, "cluster.updated")
      case object Deleted extends EventType(AdminNamespace, "cluster.deleted")
    }

    object User {
      object Permission {
        case object Added   extends EventType(AdminNamespace, "user.permission.added")
        case object Deleted extends EventType(AdminNamespace, "user.permission.deleted")
      }
    }
  }

  /**
   * Listed by hand: an event type whose object exists but is left out here is unknown to name
   * lookups, the JSON decoder, the database Get, fromV1 and AuditEventCatalog.
   */
  override lazy val values: IndexedSeq[EventType] = IndexedSeq(
    Admin.Group.Created,
    Admin.Group.Updated,
    Admin.Group.Deleted,
    Admin.Group.Member.Added,
    Admin.Group.Member.Deleted,
    Admin.Group.Permission.Added,
    Admin.Group.Permission.Deleted,
    Admin.Token.Created,
    Admin.Token.Deleted,
    Admin.Cluster.Created,
    Admin.Cluster.Updated,
    Admin.Cluster.Deleted,
    Admin.User.Permission.Added,
    Admin.User.Permission.Deleted
  )

  /** The event type of a legacy (V1) name, see [[EventType.toV1]]. */
  def fromV1(v1: String): Option[EventType] = values.find(_.toV1 == v1)

  /**
   * Needed by the NonEmptySet in EventTypeFilter; sorting by name puts admin.cluster.created
   * before admin.group.created.
   */
  implicit val order: Order[EventType] = Order.by(_.entryName)

  /**
   * Reading ignores case through DbEnum, and an unknown name fails the row with "Unknown event
   * type: …".
   */
  implicit val get: Get[EventType] = DbEnum.get(this, "event type")
  implicit val put: Put[EventType] = DbEnum.put

  implicit val schema: Schema[EventType] = sttp.tapir.codec.enumeratum.schemaForEnumEntry[EventType](using this)
}
