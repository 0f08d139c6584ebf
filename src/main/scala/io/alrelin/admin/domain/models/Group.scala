package io.alrelin.admin.domain.models

import doobie.Read
import doobie.postgres.implicits.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.libs.primitives.prelude.types.UserId

import java.time.Instant

/** A row of `cdk_admin.groups`; fields in the order of the selected columns. */
final case class Group(
    id: Int,
    name: String,
    description: Option[String],
    slug: String,
    organizationId: OrganizationId,
    createdAt: Instant,
    updatedAt: Instant,
    externalGroups: List[String],
    isAdmin: Boolean = false
)

object Group {
  implicit val read: Read[Group] = Read.derived
}

/** A group with the number of its members. */
final case class GroupWithDetails(group: Group, membersCount: Long)

object GroupWithDetails {
  implicit val read: Read[GroupWithDetails] = Read.derived
}

/** A row of `cdk_admin.users_groups`: the membership of a user in a group. */
final case class UserGroup(groupId: Int, userId: UserId, createdAt: Instant, updatedAt: Instant, externalMapping: Boolean)

object UserGroup {
  implicit val read: Read[UserGroup] = Read.derived
}
