/*
 * Gives a user a fixed minimal set of view roles in an organization. It does this with one call to
 * PlatformPermissionService, scoped to that organization's realm and the platform resource.
 */
package io.alrelin.admin.service

import io.alrelin.admin.domain.models.Organization
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.{PlatformPermissionService, Resource}
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.core.v3.request.PermissionError
import zio.{IO, ZLayer}

trait MemberPermissionInit {
  def addToMemberUserMinimalRoles(email: Email, organizationId: OrganizationId): IO[PermissionError, Unit]
}

object MemberPermissionInit {
  val live: ZLayer[PlatformPermissionService, Nothing, MemberPermissionInit] =
    // The constructor's single argument is filled from the environment's
    // PlatformPermissionService.
    ZLayer.fromFunction(new MemberPermissionInitLive(_))
}

class MemberPermissionInitLive(platformPermissionService: PlatformPermissionService) extends MemberPermissionInit {
  override def addToMemberUserMinimalRoles(email: Email, organizationId: OrganizationId): IO[PermissionError, Unit] =
    // The four role ids go in as a Set, so order does not matter. Any PermissionError from
    // addUserRoles passes through unchanged.
    platformPermissionService.addUserRoles(
      realm = Organization.realm(organizationId),
      email = email,
      resource = Resource.Platform,
      roles = Set(
        BuiltinRole.DatamaskingView.id, BuiltinRole.UserView.id,
        BuiltinRole.TaasView.id, BuiltinRole.NotificationChannelView.id
      )
    )
}
