package io.alrelin.auditlog.domain

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.libs.primitives.prelude.types.UserId
import io.circe.syntax.*
import io.circe.{Decoder, Encoder, Json}

import java.util.UUID

/**
 * JSON form of a [[ResourceId]], as stored in the resource_id (jsonb) column and sent by the API:
 * `{"service": "admin-portal", "resourceType": "cluster", "clusterId": "<uuid>"}`. The id key depends on the
 * resource type (groupId, tokenId, clusterId, userId); the cluster filter reads `clusterId`.
 */
object ResourceIdDbCodec {
  import ResourceId.Admin

  val jsonEncoder: Encoder[ResourceId] = Encoder.instance { resourceId =>
    val idField = resourceId match {
      case Admin.Group(id)   => "groupId"   -> id.asJson
      case Admin.Token(id)   => "tokenId"   -> id.asJson
      case Admin.Cluster(id) => "clusterId" -> ClusterId.unwrap(id).asJson
      case Admin.User(id)    => "userId"    -> UserId.unwrap(id).asJson
    }
    Json.obj(
      "service"      -> resourceId.service.asJson,
      "resourceType" -> resourceId.resourceType.asJson,
      idField
    )
  }

  val jsonDecoder: Decoder[ResourceId] = Decoder.instance { cursor =>
    for {
      service      <- cursor.get[Service]("service")
      resourceType <- cursor.get[ResourceType]("resourceType")
      resourceId <- service match {
        case Service.AdminPortal =>
          resourceType match {
            case ResourceType.Group   => cursor.get[Int]("groupId").map(Admin.Group(_))
            case ResourceType.Token   => cursor.get[UUID]("tokenId").map(Admin.Token(_))
            case ResourceType.Cluster => cursor.get[UUID]("clusterId").map(id => Admin.Cluster(ClusterId.wrap(id)))
            case ResourceType.User    => cursor.get[Int]("userId").map(id => Admin.User(UserId.wrap(id)))
          }
      }
    } yield resourceId
  }
}
