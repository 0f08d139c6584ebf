/*
 * Manages user-to-group memberships stored in cdk_admin.users_groups, with doobie SQL that is
 * passed to run from DoobieUtils against the given Database. Reads join the membership table with
 * groups or users, and some narrow the result to one organization or to externally mapped rows.
 * Deletes return either the number of rows removed or whether any row was removed. Inserts take
 * the current time from the ZIO Clock for both timestamps, and the companion object builds the
 * layer from AdminDataSource.
 */
package io.alrelin.admin.repository.postgres

import doobie.implicits._
import doobie.postgres.implicits._
import doobie.postgres.sqlstate
import doobie.util.fragment.Fragment
import io.alrelin.admin.domain.models.{Group, User, UserGroup, UserWithExternalMapping}
import io.alrelin.admin.repository.UserGroupRepository
import io.alrelin.admin.repository.UserGroupRepository.UserAlreadyInGroup
import io.alrelin.admin.repository.postgres.PostgresGroupRepository.groupField
import io.alrelin.admin.repository.postgres.PostgresUserRepository.userFields
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.libs.primitives.prelude.types.UserId
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.interop.catz._
import zio.{Clock, IO, UIO, URLayer, ZIO}

class PostgresUserGroupRepository(val database: Database) extends UserGroupRepository with DoobieUtils {

  /**
   * There is no organization filter, so groups from every organization the user belongs to are
   * returned.
   */
  override def groupsOfUserCrossOrganization(userId: UserId): UIO[List[Group]] = run(
    sql"""
         select $groupField from cdk_admin.groups g
         inner join cdk_admin.users_groups ug on g.id = ug.group_id
         where ug.user_id = $userId
       """.query[Group].to[List]
  )

  override def groupsOfUser(userId: UserId, organizationId: OrganizationId): UIO[List[Group]] = run(
    sql"""
         select $groupField from cdk_admin.groups g
         inner join cdk_admin.users_groups ug on g.id = ug.group_id
         where ug.user_id = $userId and g.organization_id = $organizationId
       """.query[Group].to[List]
  )

  /**
   * This is the same join as groupsOfUser, but it keeps only memberships whose external_mapping
   * flag is true.
   */
  override def externalGroupsOfUser(userId: UserId, organizationId: OrganizationId): UIO[List[Group]] = run(
    sql"""
       select $groupField from cdk_admin.groups g
       inner join cdk_admin.users_groups ug on g.id = ug.group_id
       where ug.user_id = $userId and g.organization_id = $organizationId and ug.external_mapping
     """.query[Group].to[List]
  )

  /**
   * Each user row carries the external_mapping flag of its membership in this group, added by
   * userWithExternalMappingField.
   */
  override def usersOfGroup(groupId: Int): UIO[List[UserWithExternalMapping]] = run(
    sql"""select
          ${userWithExternalMappingField}
          from cdk_admin.users u
          inner join cdk_admin.users_groups ug on u.id = ug.user_id
          where ug.group_id = $groupId
       """.query[UserWithExternalMapping].to[List]
  )

  /**
   * Nothing removes duplicates, so a user who belongs to two admin groups of the organization is
   * returned twice.
   */
  override def usersOfAdminGroup(organizationId: OrganizationId): UIO[List[UserWithExternalMapping]] = run {
    sql"""select
      ${userWithExternalMappingField}
      from cdk_admin.users u
      inner join cdk_admin.users_groups ug on u.id = ug.user_id
      inner join cdk_admin.groups g on g.id = ug.group_id
      where g.is_admin and g.organization_id = $organizationId
   """.query[UserWithExternalMapping].to[List]
  }

  /**
   * Returns the count of removed memberships, which is 0 when the group had none.
   */
  override def deleteByGroup(groupId: Int): UIO[Int] = run(
    sql"""delete from cdk_admin.users_groups where group_id = $groupId""".update.run
  )

  override def deleteByUser(userId: UserId): UIO[Int] = run(
    sql"""delete from cdk_admin.users_groups where user_id = $userId""".update.run
  )

  /**
   * The subquery limits the delete to groups owned by the organization, so the user's memberships
   * in other organizations stay.
   */
  override def deleteByUserAndOrganization(organizationId: OrganizationId, userId: UserId): UIO[Int] = run(
    sql"""delete from cdk_admin.users_groups ug
          where ug.user_id = $userId and ug.group_id
            in (select g.id from cdk_admin.groups g where g.organization_id = $organizationId)
       """.update.run
  )

  /**
   * The row goes only if its external_mapping equals isExternalMapping, so a manual membership
   * survives a delete aimed at mapped ones; the result is true when at least one row was removed.
   */
  override def deleteMembership(id: (Int, UserId), isExternalMapping: Boolean): UIO[Boolean] = {
    val (groupId, userId) = id
    run(
      sql"""delete from cdk_admin.users_groups where group_id = $groupId and user_id = $userId and external_mapping = $isExternalMapping""".update.run
    )
      .map(_ > 0)
  }

  /**
   * The insert-select adds the user to every admin group of the organization, and pairs that
   * already exist are skipped. The result is false when the user was already in all of them or the
   * organization has no admin group.
   */
  override def addUserToAdminGroup(organizationId: OrganizationId, userId: UserId): UIO[Boolean] =
    Clock.instant.flatMap(now =>
      run(sql"""insert into cdk_admin.users_groups (group_id, user_id, created_at, updated_at, external_mapping)
                            select g.id, $userId, $now, $now, false
                            from cdk_admin.groups g
                            where g.organization_id = $organizationId and g.is_admin
                            on conflict (user_id, group_id) do nothing""".update.run).map(_ > 0)
    )

  /**
   * Left joins keep a user with no groups of this organization as rows with a null group (the
   * join leaves out groups of other organizations), and the null check lets those rows through
   * the organization filter. Email matching is case-insensitive because both
   * sides are lowercased. Every row carries the same user, so the first row supplies it and the
   * non-null groups of all rows are collected.
   */
  override def findWithGroupByEmail(organizationId: OrganizationId, email: Email): UIO[Option[(User, List[Group])]] =
    // A user who is unknown or outside the organization yields no rows and so None. Rows (u,
    // Some(a)) and (u, None) become Some(u -> List(a)), because flatten drops the null groups.
    run(
      sql"""select
             ${userFields}, $groupField
           from cdk_admin.users u
           inner join cdk_admin.users_organizations uo on uo.user_id = u.id
           left join cdk_admin.users_groups ug on u.id = ug.user_id
           left join cdk_admin.groups g on g.id = ug.group_id and g.organization_id = $organizationId
           where lower(u.email) = ${email.toLowerCase} and
             uo.organization_id = $organizationId and
             (g.organization_id is null or g.organization_id = $organizationId)
       """.query[(User, Option[Group])].to[List]
    ).map(lines =>
      lines
        .map { case (user, _) => user }
        .headOption
        .map(user => user -> lines.map { case (_, group) => group }.flatten)
    )

  override def create(
      groupId: Int,
      userId: UserId,
      externalMapping: Boolean
  ): IO[UserGroupRepository.UserAlreadyInGroup, UserGroup] =
    // One instant feeds both timestamps, so a new membership starts with createdAt equal to
    // updatedAt.
    Clock.instant.flatMap(now => {
      val userGroup = UserGroup(
        groupId = groupId,
        userId = userId,
        createdAt = now,
        updatedAt = now,
        externalMapping = externalMapping
      )
      // A unique violation becomes Left(UserAlreadyInGroup), which fromEither moves into the typed
      // error channel; other SQL failures are not caught here. On success the in-memory userGroup
      // is returned and not reread from the table.
      run {
        sql"""insert into cdk_admin.users_groups (user_id, group_id, created_at, updated_at, external_mapping) values
                (${userGroup.userId}, ${userGroup.groupId}, ${userGroup.createdAt}, ${userGroup.updatedAt}, ${userGroup.externalMapping})""".update.run
          .attemptSomeSqlState { case sqlstate.class23.UNIQUE_VIOLATION =>
            UserAlreadyInGroup(
              userId = userId,
              groupId = groupId
            )
          }
      }.flatMap(resultOrError =>
        ZIO
          .fromEither(resultOrError)
          .map(_ => userGroup)
      )
    })

  /**
   * Looks up the membership by its (group id, user id) pair and gives None when no row matches.
   */
  override def find(id: (Int, UserId)): UIO[Option[UserGroup]] = {
    val (groupId, userId) = id

    run(
      sql"""select group_id, user_id, created_at, updated_at, external_mapping from cdk_admin.users_groups where group_id = $groupId and user_id = $userId"""
        .query[UserGroup]
        .option
    )
  }

  /**
   * Unlike deleteMembership, this removes the row whatever its external_mapping flag is.
   */
  override def delete(groupId: Int, userId: UserId): UIO[Boolean] =
    run(
      sql"""delete from cdk_admin.users_groups where group_id = $groupId and user_id = $userId""".update.run
    ).map(_ > 0)

  /**
   * Requires the calling query to alias the membership table as ug, as usersOfGroup and
   * usersOfAdminGroup do.
   */
  private val userWithExternalMappingField: Fragment =
    fr"${userFields}, ug.external_mapping"
}

object PostgresUserGroupRepository {
  def layer: URLayer[AdminDataSource, UserGroupRepository] =
    // Passes the datasource of AdminDataSource to DoobieUtils.buildLayer together with this
    // repository's constructor.
    DoobieUtils.buildLayer(_.datasource, new PostgresUserGroupRepository(_))
}
