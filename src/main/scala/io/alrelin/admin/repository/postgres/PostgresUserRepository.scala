/*
 * Stores and reads admin users in the cdk_admin.users table through doobie statements run as ZIO
 * effects, with organization membership checked through a join on cdk_admin.users_organizations.
 * Each read that returns User selects the shared userFields column list and then recomputes
 * full_name, and each write computes full_name with the same NameUtils rule, so both sides follow
 * one naming rule. Writes stamp modified from the ZIO clock, while userStats measures activity
 * against the database clock. create reports a unique-key violation as a typed EmailAlreadyExists,
 * whereas createOrUpdate upserts on email and rebuilds the User from the returned columns. The
 * companion supplies the layer, the column list and the password codec these queries rely on.
 */
package io.alrelin.admin.repository.postgres

import cats.data.NonEmptyList
import doobie.*
import doobie.implicits.*
import doobie.postgres.implicits.*
import doobie.postgres.sqlstate
import io.alrelin.admin.domain.models.*
import io.alrelin.admin.repository.UserRepository
import io.alrelin.admin.repository.UserRepository.EmailAlreadyExists
import io.alrelin.common.utils.NameUtils
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.HashedPassword
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.libs.primitives.prelude.types.UserId
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{IO, UIO, URLayer, ZIO}

import java.time.Instant

/**
 * Every method hands one doobie statement to run from DoobieUtils and returns a UIO, so create,
 * through EmailAlreadyExists, is the only method with a typed error.
 */
final case class PostgresUserRepository(database: Database) extends UserRepository with DoobieUtils {

  import PostgresUserRepository.*

  override def findByEmail(email: Email): UIO[Option[User]] =
    run(
      sql"""select $userFields from cdk_admin.users u where LOWER(u.email) = ${email.toLowerCase} """
        .query[User]
        .option
    )
      .map(_.map(correctUserFullName))

  /**
   * Stored full_name is recomputed from first and last names, with the stored value passed as the
   * fallback, so callers see the same rule as writes.
   */
  private def correctUserFullName(user: User): User =
    user.copy(fullName = NameUtils.fullName(user.firstName, user.lastName, Some(user.fullName)))

  /**
   * Emails with no row are simply absent from the result, and rows come back in whatever order the
   * database returns them.
   */
  override def findByEmails(emails: NonEmptyList[Email]): UIO[List[User]] = {
    // Fragments.in needs a non-empty list, which NonEmptyList guarantees. Both sides are
    // lowercased, so the match ignores case.
    val in = Fragments.in(fr"LOWER(u.email)", emails.map(_.toLowerCase))

    run(
      sql"""select $userFields from cdk_admin.users u where $in"""
        .query[User]
        .to[List]
    )
      .map(_.map(correctUserFullName))
  }

  /**
   * The inner join drops users who are not members of the organization; option fails if the join
   * yields more than one row for that email.
   */
  override def findByEmailAndOrganization(email: Email, organizationId: OrganizationId): UIO[Option[User]] =
    run(
      sql"""select $userFields from cdk_admin.users u
            inner join cdk_admin.users_organizations uo on uo.user_id = u.id
            where LOWER(u.email) = ${email.toLowerCase} and uo.organization_id = $organizationId"""
        .query[User]
        .option
    )
      .map(_.map(correctUserFullName))

  override def find(id: UserId): UIO[Option[User]] =
    run(
      sql"""select $userFields from cdk_admin.users u where u.id = $id """
        .query[User]
        .option
    )
      .map(_.map(correctUserFullName))

  /**
   * Every optional column is written as given, so None sets it to null rather than keeping the
   * stored value; an unknown id updates no rows.
   */
  override def updateInfo(
      id: UserId,
      firstName: Option[String],
      lastName: Option[String],
      fullName: Option[String],
      pictureUrl: Option[String],
      phoneNumber: Option[String],
      country: Option[String],
      marketingOptIn: Boolean
  ): UIO[Unit] =
    for {
      now <- zio.Clock.instant
      // The same name rule as create and createOrUpdate, so reads and writes agree on full_name.
      resolvedFullName = NameUtils.fullName(firstName, lastName, fullName)
      _ <- run(sql"""
                    update cdk_admin.users set
                      first_name = $firstName,
                      last_name = $lastName,
                      full_name = $resolvedFullName,
                      picture_url = $pictureUrl,
                      country = $country,
                      modified = $now,
                      phone_number = $phoneNumber,
                      marketing_opt_in = $marketingOptIn
                    where id = $id""".update.run)
    } yield ()

  /**
   * A None password stores null, and modified is moved forward even when the password value is
   * unchanged.
   */
  override def updatePassword(id: UserId, password: Option[HashedPassword]): UIO[Unit] =
    for {
      now <- zio.Clock.instant
      _ <- run(sql"""
                    update cdk_admin.users set
                      password = $password,
                      modified = $now
                    where id = $id""".update.run)
    } yield ()

  /**
   * An unknown id updates no rows and raises no error.
   */
  override def updateLastLoginDate(id: UserId, timestamp: Instant): UIO[Unit] =
    // Unlike the other updates, this one leaves modified untouched.
    run(sql"""update cdk_admin.users set last_login_date = $timestamp where id = $id""".update.run).unit

  /**
   * inOpt gives None for an empty list, and the fallback "where false" then returns no rows
   * instead of the whole table; for example ids = {} yields Nil.
   */
  override def findByIds(ids: Set[UserId]): UIO[List[User]] =
    run(
      (sql"""select $userFields from cdk_admin.users u""" ++ Fragments
        .inOpt(fr"id", ids.toList)
        .fold(fr" where false")(f => fr" where " ++ f))
        .query[User]
        .to[List]
    )
      .map(_.map(correctUserFullName))

  /**
   * A search for "Ann" becomes "%ann%"; an empty input becomes "%%", which matches every member
   * whose email or full name is not null.
   */
  override def searchInOrganization(organizationId: OrganizationId, searchInput: String): UIO[List[User]] = {
    // Both the pattern and the columns are lowercased, giving a case-insensitive substring match
    // on email or full name.
    val searchPattern = s"%${searchInput.toLowerCase}%"

    run(
      sql"""select $userFields from cdk_admin.users u
          inner join cdk_admin.users_organizations uo on uo.user_id = u.id
          where
            uo.organization_id = $organizationId and
            (lower(u.email) like $searchPattern or
            lower(u.full_name) like $searchPattern)
       """
        .query[User]
        .to[List]
    )
      .map(_.map(correctUserFullName))
  }

  /**
   * Returns all members of the organization, with no filter or ordering.
   */
  override def findByOrganization(organizationId: OrganizationId): UIO[List[User]] =
    run(
      sql"""select $userFields from cdk_admin.users u
          inner join cdk_admin.users_organizations uo on uo.user_id = u.id
          where uo.organization_id = $organizationId
       """
        .query[User]
        .to[List]
    )
      .map(_.map(correctUserFullName))

  /**
   * The email is inserted exactly as given, and company_id is always 0; the returned User is built
   * from the arguments and this instant rather than read back.
   */
  override def create(
      email: Email,
      password: Option[HashedPassword],
      firstName: Option[String],
      lastName: Option[String],
      fullName: Option[String],
      pictureUrl: Option[String],
      phoneNumber: Option[String],
      country: Option[String],
      marketingOptIn: Boolean,
      roleId: Option[AccessLevel]
  ): IO[EmailAlreadyExists, User] =
    for {
      // One instant fills both created and modified, so a new user starts with equal timestamps.
      now <- zio.Clock.instant
      resolvedFullName = NameUtils.fullName(firstName, lastName, fullName)
      userIdOrError <- run(
        sql"""insert into cdk_admin.users (created, modified, email, first_name, last_name, full_name, picture_url, phone_number, country, marketing_opt_in, company_id, role_id, password)
                      values ($now, $now, $email, $firstName, $lastName, $resolvedFullName, $pictureUrl, $phoneNumber, $country, $marketingOptIn, 0, $roleId, $password)"""
          .update
          .withUniqueGeneratedKeys[UserId]("id")
          .attemptSomeSqlState { case sqlstate.class23.UNIQUE_VIOLATION =>
            // Only a unique violation becomes Left(EmailAlreadyExists); other SQL failures are not
            // caught here.
            EmailAlreadyExists(email)
          }
      )
      // A Left fails the effect with EmailAlreadyExists, and a Right yields the generated id.
      userId <- ZIO.fromEither(userIdOrError)
    } yield User(
      userId,
      firstName,
      lastName,
      resolvedFullName,
      email,
      pictureUrl,
      now,
      now,
      roleId,
      phoneNumber,
      country,
      marketingOptIn,
      password,
      None
    )

  /**
   * Upserts on email: a new row gets null role_id and password, while an existing row keeps its
   * role, password, created and last_login_date and has its profile columns overwritten.
   */
  override def createOrUpdate(
      email: Email,
      firstName: Option[String],
      lastName: Option[String],
      fullName: Option[String],
      pictureUrl: Option[String],
      phoneNumber: Option[String],
      country: Option[String],
      marketingOptIn: Boolean
  ): UIO[User] =
    for {
      now <- zio.Clock.instant
      resolvedFullName = NameUtils.fullName(firstName, lastName, fullName)
      // The returning clause gives the columns this statement may not have written, so the User
      // reflects stored values; unique fits because an upsert yields exactly one row.
      result <- run(
        sql"""insert into
                cdk_admin.users (created, modified, email, first_name, last_name, full_name, picture_url, phone_number, country, marketing_opt_in, company_id, role_id, password)
                values
                  ($now, $now, $email, $firstName, $lastName, $resolvedFullName, $pictureUrl, $phoneNumber, $country, $marketingOptIn, 0, null, null)
                on conflict (email) do update set
                  modified = $now,
                  first_name = $firstName,
                  last_name = $lastName,
                  full_name = $resolvedFullName,
                  picture_url = $pictureUrl,
                  phone_number = $phoneNumber,
                  country = $country,
                  marketing_opt_in = $marketingOptIn
                returning id, created, role_id, password, last_login_date"""
          .query[(UserId, Instant, Option[AccessLevel], Option[HashedPassword], Option[Instant])]
          .unique
      )
    } yield result match {
      // created comes from the row, so it stays the original date on the update path, while
      // modified is always the instant taken above.
      case (userId, created, roleId, password, lastLoginDate) =>
        User(
          userId,
          firstName,
          lastName,
          resolvedFullName,
          email,
          pictureUrl,
          created,
          now,
          roleId,
          phoneNumber,
          country,
          marketingOptIn,
          password,
          lastLoginDate
        )
    }

  /**
   * True only when a row was removed; an unknown id gives false.
   */
  override def delete(id: UserId): UIO[Boolean] =
    run(sql"""
         delete from cdk_admin.users u where u.id = $id
       """.update.run)
      .map(_ > 0)

  /**
   * count(*) over the whole table, including users with no organization.
   */
  override def countAll(): UIO[Int] =
    run(sql"""
         select count(*) from cdk_admin.users
       """.query[Int].unique)

  /**
   * The comparisons are strict, so a login exactly seven days ago does not count toward
   * active7Days; the three columns fill UserStats by position.
   */
  override def userStats: UIO[UserStats] =
    // These windows use the database clock via now(), not the ZIO Clock used for modified. Users
    // with a null last_login_date are counted only in all.
    run(sql"""
             select
               count(*) as all,
               count(case when last_login_date > now() - interval '7 days' then 1 end) as active7Days,
               count(case when last_login_date > now() - interval '30 days' then 1 end) as active30Days
             from cdk_admin.users
           """.query[UserStats].unique)
}

object PostgresUserRepository {
  /**
   * Builds the repository from the datasource of AdminDataSource via DoobieUtils.buildLayer.
   */
  def layer: URLayer[AdminDataSource, UserRepository] =
    DoobieUtils.buildLayer(_.datasource, PostgresUserRepository.apply)

  /**
   * Column order must match the field order of User, because query[User] reads columns by
   * position.
   */
  private[postgres] val userFields =
    fr"u.id, u.first_name, u.last_name, u.full_name, u.email, u.picture_url, u.created, u.modified, u.role_id, u.phone_number, u.country, u.marketing_opt_in, u.password, u.last_login_date"

  /**
   * A stored string that HashedPassword.from rejects makes row decoding fail, and writing stores
   * the raw secret string.
   */
  implicit val passwordMeta: Meta[HashedPassword] = Meta[String].tiemap(HashedPassword.from)(_.secret.doNotUseDirectly)
}
