/*
 * Declares storage for links between numeric group ids and users, each flagged as coming from an
 * external mapping or not. Only create has a typed failure, UserAlreadyInGroup. The other
 * operations are UIOs: queries yield lists or options, bulk deletes yield row counts and single
 * deletes yield Booleans. The request-based create just forwards three request fields to the
 * primitive create, so implementers only write the abstract members.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.dtos.CreateUserGroupRequest
import io.alrelin.admin.domain.models.{Group, User, UserGroup, UserWithExternalMapping}
import io.alrelin.admin.repository.UserGroupRepository.{GroupIdAndUserId, UserAlreadyInGroup}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.libs.primitives.prelude.types.UserId
import zio.{IO, UIO}

trait UserGroupRepository {

  def create(groupId: Int, userId: UserId, externalMapping: Boolean): IO[UserAlreadyInGroup, UserGroup]

  /**
   * Forwards groupId, userId and externalMapping unchanged; the failure type is whatever the
   * primitive create produces.
   */
  def create(request: CreateUserGroupRequest): IO[UserAlreadyInGroup, UserGroup] =
    create(
      groupId = request.groupId,
      userId = request.userId,
      externalMapping = request.externalMapping
    )

  def find(id: GroupIdAndUserId): UIO[Option[UserGroup]]

  /** @return true when a user group is deleted
    */
  def delete(groupId: Int, userId: UserId): UIO[Boolean]

  def groupsOfUserCrossOrganization(userId: UserId): UIO[List[Group]]

  def groupsOfUser(userId: UserId, organizationId: OrganizationId): UIO[List[Group]]

  def externalGroupsOfUser(userId: UserId, organizationId: OrganizationId): UIO[List[Group]]

  def usersOfGroup(groupId: Int): UIO[List[UserWithExternalMapping]]

  def usersOfAdminGroup(organizationId: OrganizationId): UIO[List[UserWithExternalMapping]]

  /**
   * The Int result is a count, so 0 means nothing matched rather than an error.
   */
  def deleteByGroup(groupId: Int): UIO[Int]

  def deleteByUser(userId: UserId): UIO[Int]

  def deleteByUserAndOrganization(organizationId: OrganizationId, userId: UserId): UIO[Int]

  /**
   * Unlike delete, this variant also receives the external-mapping flag alongside the pair.
   */
  def deleteMembership(id: GroupIdAndUserId, isExternalMapping: Boolean): UIO[Boolean]

  def addUserToAdminGroup(organizationId: OrganizationId, userId: UserId): UIO[Boolean]

  def findWithGroupByEmail(organizationId: OrganizationId, email: Email): UIO[Option[(User, List[Group])]]

}

object UserGroupRepository {
  /**
   * This is a plain tuple with the group id first, for example (7, userId).
   */
  type GroupIdAndUserId = (Int, UserId)

  /**
   * It holds both ids so a caller can report which pair already existed.
   */
  final case class UserAlreadyInGroup(userId: UserId, groupId: Int) extends Throwable
}
