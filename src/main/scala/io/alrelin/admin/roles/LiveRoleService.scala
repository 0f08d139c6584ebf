/*
 * Fetches an organization's roles from the repository and returns them sorted by id.
 */
package io.alrelin.admin.roles

import io.alrelin.admin.domain.models.Organization
import io.alrelin.admin.roles.RoleService.Error
import io.alrelin.core.v3.Role
import io.alrelin.core.v3.repository.RoleRepository
import io.alrelin.core.domain.organization.OrganizationId
import zio.IO

final class LiveRoleService(roles: RoleRepository) extends RoleService {

  override def listAllRoles(organizationId: OrganizationId): IO[Error, List[Role]] =
    for {
      // Looks roles up by the realm derived from the organization id, not by the id itself.
      roles <- roles.getRoles(Organization.realm(organizationId))
    } yield roles.toList.sortBy(_.id)
}
