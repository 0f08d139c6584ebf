package io.alrelin.auditlog.domain

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.libs.primitives.prelude.types.UserId
import io.circe.{Decoder, Encoder}
import sttp.tapir.Schema

import java.util.UUID
import scala.util.Try

/** The resource an event is about. */
sealed trait ResourceId {
  def service: Service
  def resourceType: ResourceType

  /** The name searched by [[EventFilter.ResourceNameFilter]]: the resource's id as text. */
  def resourceName: String
}

object ResourceId {
  sealed trait AdminResourceId extends ResourceId {
    override def service: Service = Service.AdminPortal
  }

  object Admin {
    final case class Group(id: Int) extends AdminResourceId {
      override def resourceType: ResourceType = ResourceType.Group
      override def resourceName: String       = id.toString
    }

    final case class Token(id: UUID) extends AdminResourceId {
      override def resourceType: ResourceType = ResourceType.Token
      override def resourceName: String       = id.toString
    }

    final case class Cluster(id: ClusterId) extends AdminResourceId {
      override def resourceType: ResourceType = ResourceType.Cluster
      override def resourceName: String       = id.toString
    }

    final case class User(id: UserId) extends AdminResourceId {
      override def resourceType: ResourceType = ResourceType.User
      override def resourceName: String       = id.toString
    }
  }

  /**
   * The resource id of a legacy (V1) row, from its service and its resource_type_v1 and
   * resource_id_v1 columns. None when the type is unknown or the id does not parse.
   */
  def fromV1(serviceV1: ServiceV1, resourceType: String, resourceId: String): Option[ResourceId] =
    serviceV1 match {
      case ServiceV1.Admin =>
        ResourceType.withNameInsensitiveOption(resourceType).flatMap {
          case ResourceType.Group   => resourceId.toIntOption.map(Admin.Group(_))
          case ResourceType.Token   => Try(UUID.fromString(resourceId)).toOption.map(Admin.Token(_))
          case ResourceType.Cluster => Try(UUID.fromString(resourceId)).toOption.map(id => Admin.Cluster(ClusterId.wrap(id)))
          case ResourceType.User    => resourceId.toIntOption.map(id => Admin.User(UserId.wrap(id)))
        }
    }

  implicit val encoder: Encoder[ResourceId] = ResourceIdDbCodec.jsonEncoder
  implicit val decoder: Decoder[ResourceId] = ResourceIdDbCodec.jsonDecoder

  /** The JSON form written by [[ResourceIdDbCodec]]: service, resourceType and one id field. */
  private final case class ResourceIdJson(
      service: Service,
      resourceType: ResourceType,
      groupId: Option[Int],
      tokenId: Option[UUID],
      clusterId: Option[UUID],
      userId: Option[Int]
  )

  implicit val schema: Schema[ResourceId] =
    Schema.derived[ResourceIdJson].as[ResourceId].name(Schema.SName("ResourceId"))
}
