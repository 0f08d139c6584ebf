/*
 * Declares the storage contract for admin users: creating or upserting them, updating their
 * profile, password and last-login time, looking them up by id, email or organization, deleting
 * them, and reporting counts and statistics, all as ZIO effects. Only the create methods expose a
 * typed failure, EmailAlreadyExists; every other method returns a UIO and so declares no error
 * type. The request-based create copies each CreateUserRequest field into the parameter-list
 * create, so an implementation supplies only the latter and both entry points share its
 * duplicate-email handling.
 */
package io.alrelin.admin.repository

import cats.data.NonEmptyList
import io.alrelin.admin.domain.dtos.CreateUserRequest
import io.alrelin.admin.domain.models.{AccessLevel, User, UserStats}
import io.alrelin.admin.repository.UserRepository.EmailAlreadyExists
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.HashedPassword
import io.alrelin.libs.primitives.prelude.types.UserId
import zio.UIO

import java.time.Instant

trait UserRepository {

  /** Create a new user.
    */
  def create(
      email: Email,
      password: Option[HashedPassword] = None,
      firstName: Option[String] = None,
      lastName: Option[String] = None,
      fullName: Option[String] = None,
      pictureUrl: Option[String] = None,
      phoneNumber: Option[String] = None,
      country: Option[String] = None,
      marketingOptIn: Boolean = false,
      roleId: Option[AccessLevel] = None
  ): zio.IO[EmailAlreadyExists, User]

  /** Create a new user.
    */
  def create(request: CreateUserRequest): zio.IO[EmailAlreadyExists, User] = create(
    email = request.email,
    password = request.password,
    firstName = request.firstName,
    lastName = request.lastName,
    fullName = request.fullName,
    pictureUrl = request.pictureUrl,
    phoneNumber = request.phoneNumber,
    country = request.country,
    marketingOptIn = request.marketingOptIn,
    roleId = request.roleId
  )

  /** In case the user already exists, its data will be synchronized and updated. On the otherhand, a new user will be created.
    */
  def createOrUpdate(
      email: Email,
      firstName: Option[String],
      lastName: Option[String],
      fullName: Option[String],
      pictureUrl: Option[String],
      phoneNumber: Option[String],
      country: Option[String],
      marketingOptIn: Boolean
  ): UIO[User]

  /** Update various fields for the given user.
    */
  def updateInfo(
      id: UserId,
      firstName: Option[String],
      lastName: Option[String],
      fullName: Option[String],
      pictureUrl: Option[String],
      phoneNumber: Option[String],
      country: Option[String],
      marketingOptIn: Boolean
  ): UIO[Unit]

  def updatePassword(id: UserId, password: Option[HashedPassword]): UIO[Unit]

  def updateLastLoginDate(id: UserId, timestamp: Instant): UIO[Unit]

  def find(id: UserId): UIO[Option[User]]

  /* find a list of users by ids */
  def findByIds(ids: Set[UserId]): UIO[List[User]]

  def delete(id: UserId): UIO[Boolean]

  def findByEmail(email: Email): UIO[Option[User]]

  /**
   * NonEmptyList guarantees at least one email, so a caller holding a possibly empty collection
   * must handle the empty case before calling.
   */
  def findByEmails(emails: NonEmptyList[Email]): UIO[List[User]]

  def findByEmailAndOrganization(email: Email, organizationId: OrganizationId): UIO[Option[User]]

  def searchInOrganization(organizationId: OrganizationId, searchInput: String): UIO[List[User]]

  def findByOrganization(organizationId: OrganizationId): UIO[List[User]]

  def countAll(): UIO[Int]

  def userStats: UIO[UserStats]
}

object UserRepository {
  final case class EmailAlreadyExists(email: Email) extends Throwable(s"An user with email $email already exists")
}
