/*
 * Declares the operations for managing a user's membership in organizations: changing
 * per-organization settings, removing members, listing members with their groups, and searching
 * members and groups. The companion object defines the typed errors these operations fail with. It
 * also provides a ZIO layer that takes the repositories and the platform permission service from
 * the environment and builds a UserOrganizationServiceLive from them.
 */
package io.alrelin.admin.service

import io.alrelin.admin.domain.models.*
import io.alrelin.admin.repository.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.libs.primitives.prelude.types.UserId
import zio.*

trait UserOrganizationService {
  /**
   * Update user attributes for this org
   */
  def update(email: Email, organizationId: OrganizationId, theme: Option[Theme]): IO[UserOrganizationService.Error, Unit]

  /**
   * Remove membership of a user in this org
   */
  def removeUserFromOrganization(email: Email, organizationId: OrganizationId, userId: UserId): IO[UserOrganizationService.Error, Unit]

  /**
   * Returns the matching users and the matching groups together as a pair, and the UIO type means
   * callers see no typed failure.
   */
  def searchOrganizationMembers(id: OrganizationId, searchInput: String): UIO[(List[User], List[GroupWithDetails])]

  /**
   * get users of organization
   * only members can view org members
   */
  def usersOfOrganizationWithGroup(email: Email, organizationId: OrganizationId): IO[UserOrganizationService.Error, Map[User, Set[Group]]]

  /**
   * get users of organization
   */
  def usersOfOrganizationWithGroup(organizationId: OrganizationId): IO[UserOrganizationService.Error, Map[User, Set[Group]]]
}

object UserOrganizationService {
  /**
   * Sealed, so every failure is one of the case classes below, and matches on it can be checked
   * for completeness; extending Throwable lets these values also be raised as ZIO defects.
   */
  sealed trait Error extends Throwable {
    val message: String
  }

  final case class InvalidInvitationLink(message: String) extends Error
  final case class NotAllowed(message: String) extends Error
  final case class ExpiredInvitationLink(message: String) extends Error

  final case class NotFound(message: String) extends Error
  final case class AlreadyExists(message: String) extends Error
  /**
   * The message has a default, so this error can be built from the organization id alone.
   */
  final case class OrganizationShouldHaveAtLeastOneAdmin(organizationId: OrganizationId, message: String = "An organization should have at least one admin") extends Error

  /**
   * Each dependency requested with ZIO.service below must appear in this input type, or the layer
   * cannot be wired when the application is assembled.
   */
  val live: URLayer[UserOrganizationRepository
    with UserRepository
    with OrganizationRepository
    with UserGroupRepository
    with GroupRepository
    with PlatformPermissionService
    with EncryptionClient, UserOrganizationService] = ZLayer {
    for {
      userOrganizationRepository <- ZIO.service[UserOrganizationRepository]
      userRepository <- ZIO.service[UserRepository]
      organizationRepository <- ZIO.service[OrganizationRepository]
      userGroupRepository <- ZIO.service[UserGroupRepository]
      groupRepository <- ZIO.service[GroupRepository]
      platformPermissions <- ZIO.service[PlatformPermissionService]
    } yield new UserOrganizationServiceLive(
      userOrganizations = userOrganizationRepository,
      users = userRepository,
      organizations = organizationRepository,
      userGroups = userGroupRepository,
      groupRepository = groupRepository,
      platformPermissions = platformPermissions,
    )
  }
}
