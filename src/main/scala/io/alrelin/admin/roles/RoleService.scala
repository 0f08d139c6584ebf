/*
 * Defines the role-listing contract, its error type, and the layer that wires it to a repository.
 */
package io.alrelin.admin.roles

import io.alrelin.admin.roles.RoleService.Error
import io.alrelin.core.v3.Role
import io.alrelin.core.v3.repository.RoleRepository
import io.alrelin.core.domain.organization.OrganizationId
import zio.{IO, URLayer, ZIO, ZLayer}

trait RoleService {
  def listAllRoles(organizationId: OrganizationId): IO[Error, List[Role]]
}

object RoleService {

  sealed trait Error { val message: String }

  /**
   * Being lazy, the layer value is built once on first use; URLayer means constructing the service
   * cannot fail.
   */
  lazy val layer: URLayer[RoleRepository, RoleService] = ZLayer {
    for {
      roleRepository <- ZIO.service[RoleRepository]
    } yield new LiveRoleService(roleRepository)
  }
}
