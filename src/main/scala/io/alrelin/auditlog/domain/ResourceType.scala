/*
 * Lists the kinds of resource an event can be about; their entry names are the forms used in JSON,
 * in the resource_type column and in ResourceId.fromV1's case-insensitive lookup.
 */
package io.alrelin.auditlog.domain

import cats.Order
import doobie.{Get, Put}
import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.Schema

/** The kind of resource an event is about; stored lowercase in the resource_type column. */
sealed abstract class ResourceType(override val entryName: String) extends EnumEntry

object ResourceType extends Enum[ResourceType] with CirceEnum[ResourceType] {
  case object Group   extends ResourceType("group")
  case object Token   extends ResourceType("token")
  case object Cluster extends ResourceType("cluster")
  case object User    extends ResourceType("user")

  override val values: IndexedSeq[ResourceType] = findValues

  /**
   * Needed by the NonEmptySet in ResourceTypeFilter; by name the order is cluster, group, token,
   * user.
   */
  implicit val order: Order[ResourceType] = Order.by(_.entryName)

  implicit val get: Get[ResourceType] = DbEnum.get(this, "resource type")
  implicit val put: Put[ResourceType] = DbEnum.put

  implicit val schema: Schema[ResourceType] = sttp.tapir.codec.enumeratum.schemaForEnumEntry[ResourceType](using this)
}
