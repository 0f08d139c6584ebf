/*
 * Declares storage for user memberships in organizations, each carrying an optional Theme.
 * Creation is typed to fail with UserAlreadyInOrg, and delete fails through the sealed Error
 * hierarchy. Every other operation is a UIO that signals absence with None or an empty collection.
 * The request-based create forwards the organization id, user id and theme to the primitive
 * create.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.dtos.CreateUserOrganizationRequest
import io.alrelin.admin.domain.models.{Group, Theme, User, UserOrganization}
import io.alrelin.admin.repository.UserOrganizationRepository.UserAlreadyInOrg
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.libs.primitives.prelude.types.UserId
import zio.{IO, UIO}

trait UserOrganizationRepository {

  def create(organizationId: OrganizationId, userId: UserId, theme: Option[Theme]): IO[UserAlreadyInOrg, UserOrganization]

  def create(request: CreateUserOrganizationRequest): IO[UserAlreadyInOrg, UserOrganization] =
    create(organizationId = request.organizationId, userId = request.userId, theme = request.theme)

  def find(organizationId: OrganizationId, userId: UserId): UIO[Option[UserOrganization]]

  def findByUser(userId: UserId): UIO[List[UserOrganization]]

  def findByOrganization(organizationId: OrganizationId): UIO[List[UserOrganization]]

  def findBySlugAndUserId(slug: String, userId: UserId): UIO[Option[UserOrganization]]

  /**
   * The error channel is the sealed Error, so a match on its single case,
   * UserOrganizationNotFound, is exhaustive.
   */
  def delete(organizationId: OrganizationId, userId: UserId): IO[UserOrganizationRepository.Error, Boolean]

  /**
   * Each user maps to a Set, so a group can appear at most once per user in the result.
   */
  def usersAndGroupsOfOrganization(organizationId: OrganizationId): UIO[Map[User, Set[Group]]]

  def update(organizationId: OrganizationId, userId: UserId, theme: Option[Theme]): UIO[Unit]

}
object UserOrganizationRepository {
  final case class UserAlreadyInOrg(userId: UserId, organizationId: OrganizationId) extends Throwable

  type OrganizationIdAndUserId = (OrganizationId, UserId)

  /**
   * throwable.orNull passes null as the cause when none is given, which is what the Java Throwable
   * constructor accepts for "no cause".
   */
  sealed abstract class Error(message: String, throwable: Option[Throwable] = None)
      extends Throwable(message, throwable.orNull)
  object Error {
    /**
     * The message embeds both ids through string interpolation, so it shows their toString forms.
     */
    final case class UserOrganizationNotFound(organizationId: OrganizationId, userId: UserId)
        extends UserOrganizationRepository.Error(s"No user $userId in organization $organizationId")
  }
}
