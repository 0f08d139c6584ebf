package io.alrelin.api.public.dtos.groups

import io.alrelin.admin.domain.models.{Group, UserWithExternalMapping}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import io.alrelin.libs.primitives.prelude.types.UserId
import io.circe.Codec
import sttp.tapir.Schema
import zio.prelude.Subtype

/** The technical name of a group, unique in its organization. */
object Slug extends Subtype[String] with ExtendedSub[String]
type Slug = Slug.Type

/** A group to create; with no slug one is made from the name, with no external groups none are mapped. */
final case class CreateGroupRequest(
    organizationId: OrganizationId,
    name: String,
    description: Option[String],
    slug: Option[String],
    externalGroups: Option[List[String]]
) derives Codec.AsObject, Schema

final case class CreateGroupResponse(id: Int) derives Codec.AsObject, Schema

final case class UpdateGroupRequest(name: String, description: Option[String], externalGroups: Option[List[String]])
    derives Codec.AsObject, Schema

/** A member of a group; `externalMapping` tells that the membership comes from an identity-provider group. */
final case class GroupMember(
    id: UserId,
    email: Email,
    firstName: Option[String],
    lastName: Option[String],
    fullName: String,
    pictureUrl: Option[String],
    externalMapping: Boolean
) derives Codec.AsObject, Schema

final case class GroupResponse(
    id: Int,
    name: String,
    description: Option[String],
    slug: String,
    organizationId: OrganizationId,
    externalGroups: List[String],
    isAdmin: Boolean,
    members: List[GroupMember]
) derives Codec.AsObject, Schema

object GroupResponse {
  def from(group: Group, users: List[UserWithExternalMapping]): GroupResponse =
    GroupResponse(
      group.id,
      group.name,
      group.description,
      group.slug,
      group.organizationId,
      group.externalGroups,
      group.isAdmin,
      users.map { case UserWithExternalMapping(u, external) =>
        GroupMember(u.id, u.email, u.firstName, u.lastName, u.fullName, u.pictureUrl, external)
      }
    )
}

/** A group upserted by slug through the public API: the group's name (slug) in the Group kind. */
final case class GroupMetadata(name: String) derives Codec.AsObject, Schema

/**
 * The Group kind's spec as applied: `members` are the manual members (emails of existing users) and
 * `permissions` the roles bound to the group; both are replaced by what is given, absent meaning none.
 */
final case class GroupSpec(
    displayName: String,
    description: Option[String],
    externalGroups: Option[List[String]],
    members: Option[Set[Email]],
    permissions: Option[List[io.alrelin.api.public.dtos.v2.rbac.ResourcePermissions]]
) derives Codec.AsObject, Schema

/** The Group kind's spec as read back, with the members that come from external groups apart. */
final case class GroupOutputSpec(
    displayName: String,
    description: Option[String],
    externalGroups: List[String],
    members: Set[Email],
    membersFromExternalGroups: Set[Email],
    permissions: List[io.alrelin.api.public.dtos.v2.rbac.ResourcePermissions]
) derives Codec.AsObject, Schema
