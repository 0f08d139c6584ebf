package io.alrelin.core.service.platform

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.v3.request.PermissionError
import zio.ZIO

/**
 * Permission checks read as sentences:
 * `Check.that(caller).hasPermissions(Set(p1, p2)).onResource(Resource.Platform).hasAllPermissions`.
 * The effects need the PlatformPermissionService and resolve in the realm of the caller's
 * organization.
 */
object Check {

  def that(caller: ApiCaller): Caller = new Caller(caller)

  /** The signed-in user with this email, in this organization. */
  def that(organizationId: OrganizationId, email: Email): Caller = new Caller(ApiCaller.User(email, organizationId))

  final class Caller private[Check] (caller: ApiCaller) {
    def hasPermission(permission: PlatformPermission): Permissions         = new Permissions(caller, Set(permission))
    def hasPermissions(permissions: Set[PlatformPermission]): Permissions  = new Permissions(caller, permissions)
  }

  final class Permissions private[Check] (caller: ApiCaller, permissions: Set[PlatformPermission]) {
    def onResource(resource: Resource): OnResource = new OnResource(caller, permissions, resource)
  }

  final class OnResource private[Check] (caller: ApiCaller, permissions: Set[PlatformPermission], resource: Resource) {

    /** Whether the caller holds every asked permission on the resource. */
    def hasAllPermissions: ZIO[PlatformPermissionService, PermissionError, Boolean] =
      ZIO.serviceWithZIO[PlatformPermissionService](_.callerPermissions(caller, resource)).map(permissions.subsetOf)

    /** Fails with `Denied` unless the caller holds every asked permission on the resource. */
    def hasAllPermissionsOrFail: ZIO[PlatformPermissionService, PermissionError | Denied, Unit] =
      ZIO.serviceWithZIO[PlatformPermissionService](_.callerPermissions(caller, resource)).flatMap { held =>
        val missing = permissions -- held
        ZIO.fail(Denied(caller, missing, resource)).when(missing.nonEmpty).unit
      }
  }

  final case class Denied(caller: ApiCaller, missing: Set[PlatformPermission], resource: Resource)
      extends Exception(s"Missing permission(s) ${missing.map(_.entryName).toList.sorted.mkString(", ")} on ${resource.toCRN}")
}
