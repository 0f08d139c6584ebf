/*
 * Resolves a user's permissions by asking PlatformPermissionService in the realm derived from the
 * organization id. If the lookup fails, it logs the error with the email and organization id and
 * then turns it into a defect through orDie, so the error type is Nothing.
 */
package io.alrelin.admin.service

import io.alrelin.admin.domain.models.Organization
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService}
import io.alrelin.core.service.platform.Resource.SealedResource
import io.alrelin.core.v3.request.ResourceCodec
import io.alrelin.admin.http.Endpoint.Auth.User.Email
import zio.{IO, Tag, ZIO}

class CheckAccessLive(permissions: PlatformPermissionService) extends CheckAccess {
  def resolvePermissions[Res <: SealedResource: ResourceCodec: Tag](organizationId: Int, email: Email, resource: Res): IO[Nothing, Set[PlatformPermission]] =
    permissions.resolvePermissions(Organization.realm(organizationId), email, resource).tapError { e =>
      val message = s"Cannot resolve permissions of user '$email' in organization '$organizationId'"
      ZIO.logError(s"$message: $e")
    }.orDie
}
