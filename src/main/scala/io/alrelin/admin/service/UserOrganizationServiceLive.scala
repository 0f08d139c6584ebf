/*
 * Implements the membership operations on top of repositories. Before acting, it checks that the
 * users, organization and membership involved exist, and it logs lookups that come back empty.
 * Removal is the longest path: it deletes the membership row, then the user's group links in that
 * organization, then the user's entry in the organization's permission realm, and finally the user
 * record itself when no memberships remain. Private helpers turn empty lookups into NotFound
 * errors so each public method can chain them in one for-comprehension.
 */
package io.alrelin.admin.service

import io.alrelin.admin.api.logging.*
import io.alrelin.admin.domain.models.*
import io.alrelin.admin.repository.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.libs.primitives.prelude.types.UserId
import zio.*

import UserOrganizationService.*

final class UserOrganizationServiceLive(
    userOrganizations: UserOrganizationRepository,
    users: UserRepository,
    organizations: OrganizationRepository,
    userGroups: UserGroupRepository,
    groupRepository: GroupRepository,
    platformPermissions: PlatformPermissionService
) extends UserOrganizationService {
  override def update(email: Email, organizationId: OrganizationId, theme: Option[Theme]): IO[UserOrganizationService.Error, Unit] = (
    for {
      user <- getUser(email)
      // The membership lookup only acts as a guard: a user outside the organization gets NotFound
      // before any write happens.
      _ <- getUserOrganization(organizationId = organizationId, userId = user.id)
      _ <- userOrganizations.update(organizationId = organizationId, userId = user.id, theme = theme)
    } yield ()
  )

  override def usersOfOrganizationWithGroup(email: Email, organizationId: OrganizationId): IO[UserOrganizationService.Error, Map[User, Set[Group]]] =
    for {
      user <- getUser(email)
      result <- userOrganizations.usersAndGroupsOfOrganization(organizationId)
      // Membership is checked by id against the keys of the full member map; for example, keys
      // with ids 1 and 2 and a requester with id 3 give NotFound and return no data.
      _ <- ZIO
             .fail(NotFound(s"User ${user.id} is not a member of organization $organizationId"))
             .unless(result.keySet.map(_.id).contains(user.id))
    } yield result

  /**
   * Unlike the overload above, this makes no check on who is asking.
   */
  override def usersOfOrganizationWithGroup(organizationId: OrganizationId): IO[UserOrganizationService.Error, Map[User, Set[Group]]] =
    userOrganizations.usersAndGroupsOfOrganization(organizationId)

  override def removeUserFromOrganization(email: Email, organizationId: OrganizationId, userId: UserId): IO[UserOrganizationService.Error, Unit] = for {
    _ <- getUser(email) // the requesting user must exist
    user <- getUser(userId)
    _ <- getOrganization(organizationId)
    // Any repository error on delete is logged and then turned into a defect by orDie, so it never
    // reaches the typed error channel; a missing membership is expected to come back as false
    // instead.
    removed <- userOrganizations
                 .delete(organizationId = organizationId, userId = userId)
                 .tapError(e =>
                   e match {
                     case e: UserOrganizationRepository.Error.UserOrganizationNotFound =>
                       ZIO.logThrowable(
                         "This error (UserOrganizationNotFound)" +
                           " should never happen when deleting an user we should just get false instead",
                         e
                       )
                   }
                 )
                 .orDie
    // A false result means no row was removed, so the method stops with NotFound before it touches
    // groups or permissions.
    _ <- ZIO
           .fail(NotFound(s"User $userId is not a member of organization $organizationId"))
           .unless(removed)
    _ <- userGroups.deleteByUserAndOrganization(organizationId = organizationId, userId = userId)
    // The realm is derived from the organization id and the user is identified there by email,
    // which is why the user record is loaded first; failures here become defects rather than typed
    // errors.
    _ <- removeUserFromOrganizationRbac(user.email, organizationId).orDie
    // also remove user if it has not other organizations
    userOrgs <- userOrganizations.findByUser(userId)
    _ <- users.delete(userId).when(userOrgs.length < 1)
  } yield ()

  /**
   * Both searches run concurrently, and their results are paired as (users, groups).
   */
  override def searchOrganizationMembers(id: OrganizationId, searchInput: String): UIO[(List[User], List[GroupWithDetails])] = {
    users
      .searchInOrganization(id, searchInput)
      .zipPar(groupRepository.searchInOrganization(id, searchInput))
  }

  /**
    * Private methods
    */

  private def getUser(id: UserId): IO[NotFound, User] = users
    .find(id)
    .someOrElseZIO(
      ZIO.logError(s"User $id is not found") *> ZIO.fail(NotFound(s"User $id is not found"))
    )

  private def getUser(email: Email): IO[NotFound, User] = users
    .findByEmail(email)
    .someOrElseZIO(
      ZIO.logError(s"User with email $email is not found") *> ZIO.fail(
        NotFound(s"User with email $email is not found")
      )
    )

  /**
   * Serves as an existence check; the NotFound message is logged before the error propagates.
   */
  private def getOrganization(organizationId: OrganizationId): IO[UserOrganizationService.Error, Organization] = organizations
    .find(organizationId)
    .someOrFail(NotFound(s"Organization $organizationId is not found"))
    .tapError(e => ZIO.logError(e.message))

  private def getUserOrganization(organizationId: OrganizationId, userId: UserId): IO[UserOrganizationService.Error, UserOrganization] = userOrganizations
    .find(organizationId = organizationId, userId = userId)
    .someOrFail(NotFound(s"User $userId is not a member of organization $organizationId"))
    .tapError(e => ZIO.logError(e.message))

  private def removeUserFromOrganizationRbac(userMail: Email, organizationId: OrganizationId) =
    platformPermissions.deleteUser(Organization.realm(organizationId), userMail)
}
