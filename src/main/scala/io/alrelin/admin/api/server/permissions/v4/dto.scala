/*
 * Wire types of the v4 permissions route. A SealedResource is sent as a string through the shared
 * sealedResourceCodec. The givens are private, so only the types derived in this object use them.
 * GetPermissionOut.fromMap turns a map from resource to permissions into one output entry per
 * resource.
 */
package io.alrelin.admin.api.server.permissions.v4

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermission
import io.alrelin.core.service.platform.codecs.sealedResourceCodec
import io.alrelin.core.service.platform.Resource.SealedResource
import io.circe.{Codec, Decoder, Encoder}
import sttp.tapir.Schema
import sttp.tapir.codec.enumeratum.*

/** The permissions route's body types; a resource travels as its string form (`Resource.toCRN`). */
object dto {

  private given Encoder[SealedResource] = Encoder.encodeString.contramap(sealedResourceCodec.encode)
  private given Decoder[SealedResource] =
    // Any codec error is replaced with a fixed message naming the rejected string, so the client
    // sees that string and not the codec's own error.
    Decoder.decodeString.emap(crn => sealedResourceCodec.decode(crn).left.map(_ => s"No role can be bound on resource '$crn'"))
  private given Schema[SealedResource] = Schema.string[SealedResource].description("Resource, e.g. platform or cluster/<id>/topic/<name>")

  /** The permissions `user` holds on each of `resources` in the organization. */
  final case class GetPermissions(organizationId: OrganizationId, user: Email, resources: Set[SealedResource])
      derives Codec.AsObject, Schema

  final case class GetPermissionOut(resource: SealedResource, permissions: List[PlatformPermission]) derives Codec.AsObject, Schema

  object GetPermissionOut {
    def fromMap(map: Map[SealedResource, Set[PlatformPermission]]): Set[GetPermissionOut] =
      // Permissions are sorted by entryName, so their JSON order is stable: a set holding entries
      // named "b" and "a" is listed as "a", "b".
      map.map { case (resource, permissions) => GetPermissionOut(resource, permissions.toList.sortBy(_.entryName)) }.toSet
  }
}
