package io.alrelin.admin.domain.models

import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.Resource

/** A group with its manual members, its members from external groups and the roles bound to it per resource. */
final case class GroupWithMembersAndResources(
    group: Group,
    members: List[Email],
    membersFromExternalGroups: List[Email],
    resources: Map[Resource.SealedResource, Set[RoleId]]
)
