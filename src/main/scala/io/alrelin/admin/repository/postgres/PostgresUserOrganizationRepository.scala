/*
 * Stores and reads which users belong to which organizations, with an optional theme per
 * membership, in the cdk_admin.users_organizations table, using doobie queries executed through
 * the run helper from DoobieUtils. Every read selects the shared column list and decodes it as
 * UserOrganization. Creation turns a unique-key clash into UserAlreadyInOrg. Deletion also clears
 * the user's group links inside that organization, but only when a membership row was really
 * removed. The companion object builds the ZIO layer from the admin data source.
 */
package io.alrelin.admin.repository.postgres

import doobie.implicits._
import doobie.util.fragment.Fragment
import doobie.postgres.implicits._
import io.alrelin.admin.domain.models.{Group, Theme, User, UserOrganization}
import io.alrelin.admin.repository.UserOrganizationRepository
import io.alrelin.admin.repository.UserOrganizationRepository.UserAlreadyInOrg
import io.alrelin.admin.repository.postgres.PostgresUserRepository.passwordMeta
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.libs.primitives.prelude.types.UserId
import io.github.gaelrenoux.tranzactio.doobie.tzio
import zio._

import doobie.postgres.sqlstate

class PostgresUserOrganizationRepository(val database: io.github.gaelrenoux.tranzactio.doobie.Database)
    extends UserOrganizationRepository
    with DoobieUtils {

  /**
   * Column list shared by every UserOrganization read, so its order has to line up with the fields
   * the UserOrganization decoder reads.
   */
  private val userOrgFields: Fragment =
    fr"uo.organization_id, uo.user_id, uo.theme, uo.created_at, uo.updated_at"

  /**
   * Stamps updated_at with the current Clock instant and discards the affected-row count, so
   * updating a membership that does not exist still completes without error.
   */
  override def update(orgId: OrganizationId, userId: UserId, theme: Option[Theme]): UIO[Unit] = {
    for {
      now <- Clock.instant
      _ <- run(
        sql"""update cdk_admin.users_organizations set theme = $theme, updated_at = ${now}
                              where organization_id = $orgId and user_id = $userId""".update.run
      )
    } yield ()

  }

  /**
   * Matches on both keys, so it yields None when the user is not in the organization.
   */
  override def find(orgId: OrganizationId, userId: UserId): UIO[Option[UserOrganization]] = run {
    sql"""
           select ${userOrgFields} from cdk_admin.users_organizations uo where uo.organization_id = ${orgId} and uo.user_id = ${userId}
         """
      .query[UserOrganization]
      .option
  }

  override def findByUser(userId: UserId): UIO[List[UserOrganization]] = run {
    sql"select $userOrgFields from cdk_admin.users_organizations uo where uo.user_id = $userId"
      .query[UserOrganization]
      .to[List]
  }

  override def findByOrganization(organizationId: OrganizationId): UIO[List[UserOrganization]] = run {
    sql"select $userOrgFields from cdk_admin.users_organizations uo where uo.organization_id = $organizationId"
      .query[UserOrganization]
      .to[List]
  }

  /**
   * Both timestamps get the same Clock instant, and the returned value is built from the inputs
   * and that instant rather than read back from the table.
   */
  override def create(
    organizationId: OrganizationId,
    userId: UserId,
    theme: Option[Theme]
  ): IO[UserAlreadyInOrg, UserOrganization] = {
    for {
      now <- Clock.instant
      resultOrError <- run {
        // attemptSomeSqlState turns only a unique violation into a Left; any other SQL failure is
        // left to the run helper.
        sql"""insert into cdk_admin.users_organizations (organization_id, user_id, theme, created_at, updated_at)
                             values (${organizationId}, ${userId}, $theme, $now, $now)""".update.run
          .attemptSomeSqlState { case sqlstate.class23.UNIQUE_VIOLATION =>
            UserAlreadyInOrg(userId, organizationId)
          }
      }
      // Lifts the Left into the typed UserAlreadyInOrg failure of the effect.
      _ <- ZIO.fromEither(resultOrError)
    } yield UserOrganization(organizationId, userId, theme, now, now)
  }

  /**
   * Rows with no group come back as (user, None). For example, rows (u1, Some(g1)), (u1, Some(g2))
   * and (u2, None) merge into u1 -> {g1, g2} and u2 -> {}, so users without groups still appear
   * with an empty set.
   */
  override def usersAndGroupsOfOrganization(organizationId: OrganizationId): UIO[Map[User, Set[Group]]] =
    run {
      // outer join because a user might belong to an org and to no group of this org
      sql"""select ${PostgresUserRepository.userFields}, ${PostgresGroupRepository.groupField}
          from cdk_admin.users_organizations uo
          inner join cdk_admin.users u on u.id = uo.user_id
          left join cdk_admin.users_groups ug on ug.user_id = u.id
          left join cdk_admin.groups g on g.id = ug.group_id and g.organization_id = $organizationId
          where uo.organization_id = $organizationId and
            (g.organization_id is null or g.organization_id = $organizationId)"""
        .query[(User, Option[Group])]
        .to[List]
    }.map { lines =>
      lines
        .groupMapReduce(_._1)(_._2.toList.toSet)(_ ++ _)
    }

  /**
   * Both deletes go through a single run call. The result is true only when a membership row was
   * removed.
   */
  override def delete(organizationId: OrganizationId, userId: UserId): IO[UserOrganizationRepository.Error, Boolean] =
    run(
      for {
        userReallyDeletedFromOrg <- tzio {
          sql"delete from cdk_admin.users_organizations where organization_id = $organizationId and user_id = $userId".update.run
        }
          .map(_ > 0)

        // Runs only after a real removal, and deletes just the links to groups owned by this
        // organization, so the user's group links in other organizations stay.
        _ <- tzio {
          sql"""delete from cdk_admin.users_groups where user_id = $userId and
                               group_id in (select id from cdk_admin.groups where organization_id = $organizationId)""".update.run
        }.when(userReallyDeletedFromOrg)
      } yield userReallyDeletedFromOrg
    )

  /**
   * Finds the membership through the organization's slug by joining the organizations table.
   */
  override def findBySlugAndUserId(slug: String, userId: UserId): UIO[Option[UserOrganization]] = run {
    sql"""
         select $userOrgFields from cdk_admin.users_organizations uo
         inner join cdk_admin.organizations o on o.id = uo.organization_id
         where uo.user_id = $userId and o.slug = $slug
       """
      .query[UserOrganization]
      .option
  }
}

object PostgresUserOrganizationRepository {
  /**
   * Feeds the AdminDataSource's datasource to DoobieUtils.buildLayer, which wraps it in a new
   * repository.
   */
  def layer: URLayer[AdminDataSource, UserOrganizationRepository] =
    DoobieUtils.buildLayer((ds: AdminDataSource) => ds.datasource, new PostgresUserOrganizationRepository(_))
}
