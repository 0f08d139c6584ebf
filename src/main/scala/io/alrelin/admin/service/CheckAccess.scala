package io.alrelin.admin.service

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.request.ResourceCodec
import zio.{IO, Tag, ZIO, ZLayer}

/** Checks that a signed-in user holds a permission on a resource before an action runs. */
trait CheckAccess {

  /** The user's permissions on the resource, in the organization's realm. */
  def resolvePermissions[Res <: Resource.SealedResource: ResourceCodec: Tag](
      organizationId: Int,
      email: Email,
      resource: Res
  ): IO[Nothing, Set[PlatformPermission]]

  /** Runs `whenAuthorized` with the organization's realm if the user holds the permission; fails with `whenForbidden` otherwise. */
  def apply[Res <: Resource.SealedResource: ResourceCodec: Tag, R, E, A](
      organizationId: OrganizationId,
      userEmail: Email,
      permission: PlatformPermission,
      resource: Res
  )(whenForbidden: Throwable => E, whenAuthorized: Realm => ZIO[R, E, A]): ZIO[R, E, A] =
    resolvePermissions(organizationId, userEmail, resource).flatMap { permissions =>
      if (permissions.contains(permission)) whenAuthorized(Realm.fromOrganizationId(organizationId))
      else
        ZIO.fail(
          whenForbidden(
            new SecurityException(s"The user doesn't have the required permission \"${permission.entryName}\" on ${resource.toCRN}")
          )
        )
    }
}

object CheckAccess {

  /**
   * Value with no fields; it carries no detail about the denial.
   */
  case object Forbidden

  lazy val live: ZLayer[PlatformPermissionService, Nothing, CheckAccess] =
    ZLayer(ZIO.service[PlatformPermissionService].map(new CheckAccessLive(_)))
}
