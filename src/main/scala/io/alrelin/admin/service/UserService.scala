/*
 * Declares the user-management contract: lookups, creation and upserts, profile updates,
 * per-resource role assignment inside an organization, deletion and last-login stamping, together
 * with the typed errors these calls fail with. The companion's live layer reads six services from
 * the ZIO environment and passes them to UserServiceLive, which keeps no state of its own between
 * calls. Errors form a sealed family of ConsoleError subclasses. Each case fixes a console error
 * kind and builds its title and message from its fields, so callers can match exhaustively on
 * UserServiceError.
 */
package io.alrelin.admin.service

import io.alrelin.admin.UpdateResource
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.domain.models.User
import io.alrelin.admin.repository.AuditLogEventRepository
import io.alrelin.admin.repository.UserGroupRepository
import io.alrelin.admin.repository.UserOrganizationRepository
import io.alrelin.admin.repository.UserRepository
import io.alrelin.admin.users.UserResources
import io.alrelin.audit.service.AuditLogService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.HashedPassword
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.service.platform.Resource.SealedResource
import io.alrelin.errors.ConsoleError
import io.alrelin.errors.ConsoleErrorKind
import io.alrelin.libs.primitives.prelude.types.UserId
import zio._

import java.time.Instant

trait UserService {
  /**
   * In the live implementation a missing id fails with UserNotFound(id, "id") rather than yielding
   * an empty result.
   */
  def findUserById(id: UserId): IO[UserService.UserNotFound, User]

  def findUserByEmail(email: Email): IO[UserService.UserNotFound, User]

  /**
   * The live implementation requires PlatformUsersRead and PlatformRolebindings on Platform,
   * failing with Forbidden("List") otherwise. It then pairs each user with that user's direct
   * roles keyed by resource. A failed role lookup becomes a defect, not a typed error.
   */
  def findUsersByOrganization(
      organizationId: OrganizationId,
      caller: ApiCaller,
  ): IO[UserService.UserServiceError, List[(User, Map[SealedResource, Set[RoleId]])]]

  /**
   * Yields None when no user with the email belongs to the organization, after the same
   * read-permission check as the listing, which fails with Forbidden("Read").
   */
  def findUserByEmailAndOrganization(
      email: Email,
      caller: ApiCaller,
      organizationId: OrganizationId,
  ): IO[UserService.UserServiceError, Option[(User, Map[SealedResource, Set[RoleId]])]]

  /**
   * Fails with UserAlreadyExist only when the email is already taken. Repository failures while
   * creating become defects, so they never appear in the error type.
   */
  def createUser(
      email: Email,
      password: Option[HashedPassword],
      firstName: Option[String],
      lastName: Option[String],
      fullName: Option[String],
      pictureUrl: Option[String],
      phoneNumber: Option[String],
      country: Option[String],
      marketingOptIn: Boolean,
  ): IO[UserService.UserAlreadyExist, User]
  /**
   * Runs no permission check and has no organization scope. The stored user is discarded, and the
   * UIO type leaves no typed failure for callers to handle.
   */
  def createOrUpdateUser(
      email: Email,
      firstName: Option[String],
      lastName: Option[String],
      fullName: Option[String],
      pictureUrl: Option[String],
      phoneNumber: Option[String],
      country: Option[String],
      marketingOptIn: Boolean,
  ): UIO[Unit]
  /**
   * Upserts a user by email, replaces their roles in the organization with the given map and
   * records the call in the audit log. With dryRun set, only the permission check runs and the
   * result reports what would have happened.
   */
  def createOrUpdateUser(
      email: Email,
      firstName: Option[String],
      lastName: Option[String],
      resources: Map[SealedResource, Set[RoleId]],
      organizationId: OrganizationId,
      caller: ApiCaller,
      dryRun: Boolean = false,
  ): IO[UserService.UserServiceError, UpsertResult]

  /**
   * Looks the user up by email and fails with a plain Exception, not UserNotFound, when none
   * exists.
   */
  def updateUser(
      email: Email,
      firstName: Option[String],
      lastName: Option[String],
      fullName: Option[String],
      pictureUrl: Option[String],
      phoneNumber: Option[String],
      country: Option[String],
      marketingOptIn: Boolean,
  ): Task[Unit]

  /**
   * Resolves the user by id without checking membership in the organization, then returns their
   * direct roles plus the roles of each group they belong to there.
   */
  def resourcesOfUser(userId: UserId, organizationId: OrganizationId): IO[UserService.UserServiceError, UserResources]

  /**
   * Unlike the id variant, the email is looked up within the organization, so a user who is not a
   * member fails with UserNotFound.
   */
  def resourcesOfUser(userEmail: Email, organizationId: OrganizationId): IO[UserService.UserServiceError, UserResources]

  // Warning: idempotent
  def updateResourcesOfUser(
      userId: UserId,
      organizationId: OrganizationId,
      updateRequests: List[UpdateResource],
      modifierEmail: Email): IO[UserService.UserServiceError, Unit]

  // Replace with caution! Retreive before call update!
  def addResourcesOfUser(
      userEmail: Email,
      organizationId: OrganizationId,
      token: ApiCaller,
      updateRequests: Map[SealedResource, Set[RoleId]]): IO[UserService.UserServiceError, Unit]

  // Replace with caution! Retreive before call update!
  def setResourcesOfUser(
      userEmail: Email,
      organizationId: OrganizationId,
      token: ApiCaller,
      updateRequests: Map[SealedResource, Set[RoleId]]): IO[UserService.UserServiceError, Unit]

  // Replace with caution! Retreive before call update!
  def deleteResourcesOfUser(
      userEmail: Email,
      organizationId: OrganizationId,
      token: ApiCaller,
      updateRequests: Map[SealedResource, Set[RoleId]]): IO[UserService.UserServiceError, Unit]

  /**
   * Fails with UserNotFound when the user has no membership in the organization, even if the user
   * record exists.
   */
  def deleteUser(userId: UserId, organizationId: OrganizationId): IO[UserService.UserNotFound, Unit]

  def deleteUser(userEmail: Email, organizationId: OrganizationId): IO[UserService.UserNotFound, Unit]

  /**
   * Requires PlatformUsersManage. Yields false when no user with the email is in the organization
   * and true once the user has been removed.
   */
  def deleteUser(
      userEmail: Email,
      caller: ApiCaller,
      organizationId: OrganizationId): IO[UserService.UserServiceError, Boolean]

  /**
   * Typed as UIO, so callers cannot observe a failed write.
   */
  def updateUserLastLoginDate(userId: UserId, timestamp: Instant): UIO[Unit]
}

object UserService {
  /**
   * Builds a single UserServiceLive from the six services. The scoped layer registers no
   * finalizers, so nothing is released when the scope closes.
   */
  def live: URLayer[
    UserRepository with UserOrganizationRepository with UserGroupRepository with PlatformPermissionService
      with AuditLogService with AuditLogEventRepository,
    UserService,
  ] =
    ZLayer.scoped {
      for {
        users               <- ZIO.service[UserRepository]
        usersOrganization   <- ZIO.service[UserOrganizationRepository]
        userGroups          <- ZIO.service[UserGroupRepository]
        platformPermissions <- ZIO.service[PlatformPermissionService]
        auditLogService     <- ZIO.service[AuditLogService]
        auditLogs           <- ZIO.service[AuditLogEventRepository]
      } yield new UserServiceLive(
        users,
        usersOrganization,
        userGroups,
        platformPermissions,
        auditLogService,
        auditLogs,
      )
    }

  /**
   * Only consoleErrorKind is kept as a field. The title and message are passed straight to
   * ConsoleError.
   */
  sealed abstract class UserServiceError(
      private val consoleErrorKind: ConsoleErrorKind,
      title: String,
      message: String,
  ) extends ConsoleError(
        consoleErrorKind,
        title,
        message,
      )

  /**
   * The action text appears in both strings. For example, Forbidden("Delete") gives the title
   * "Delete Forbidden" and the message "You don't have enough permissions to Delete users".
   */
  final case class Forbidden(action: String)
      extends UserServiceError(
        consoleErrorKind = ConsoleErrorKind.Forbidden,
        title = s"$action Forbidden",
        message = s"You don't have enough permissions to $action users",
      )

  /**
   * searchField names the key that was searched. For example, UserNotFound("42", "id") gives "User
   * with id 42 was not found".
   */
  final case class UserNotFound(user: String, searchField: String)
      extends UserServiceError(
        consoleErrorKind = ConsoleErrorKind.NotFound,
        title = "User Not Found",
        message = s"User with $searchField $user was not found",
      )

  /**
   * Carries the email only as a string, which is interpolated into the conflict message.
   */
  final case class UserAlreadyExist(email: String)
      extends UserServiceError(
        consoleErrorKind = ConsoleErrorKind.Conflict,
        title = "User Already Exist",
        message = s"Could not create user $email, the user already exist",
      )

  /**
   * The given text becomes the message verbatim, under a fixed "Internal Error" title.
   */
  final case class InternalError(error: String)
      extends UserServiceError(
        consoleErrorKind = ConsoleErrorKind.InternalError,
        title = "Internal Error",
        message = error,
      )
}
