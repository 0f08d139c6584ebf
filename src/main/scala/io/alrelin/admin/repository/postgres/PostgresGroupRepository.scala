/*
 * Stores groups in the cdk_admin.groups table with doobie SQL, where DoobieUtils.run turns each
 * query into a UIO effect. Every read that returns Group rows selects the shared groupField column
 * fragment from the companion, so all of them decode the same column order. Creation takes its
 * timestamps from the ZIO Clock and builds the returned Group from its inputs plus the id the
 * database generates.
 */
package io.alrelin.admin.repository.postgres

import doobie.implicits._
import doobie.postgres.implicits._
import io.alrelin.admin.domain.models.{Group, GroupWithDetails}
import io.alrelin.admin.repository.GroupRepository
import io.alrelin.admin.repository.GroupRepository.NoAdminGroupForOrganization
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{Clock, UIO, URLayer, ZIO}

class PostgresGroupRepository(val database: Database) extends GroupRepository with DoobieUtils {
  /**
   * Row cap applied by searchInOrganization.
   */
  private val MaxSearchResult = 42

  override def update(
    groupId: Int,
    groupName: String,
    groupDescription: Option[String],
    externalGroups: List[String]
  ): UIO[Unit] = run {
    // The affected-row count is dropped, so an unknown id still completes normally.
    sql"update cdk_admin.groups set name = $groupName, description = $groupDescription, external_groups = $externalGroups where id = $groupId ".update.run
  }.unit

  override def findByOrganizationId(organizationId: OrganizationId): UIO[List[Group]] = run {
    sql"select ${PostgresGroupRepository.groupField} from cdk_admin.groups g where organization_id = $organizationId".query[Group].to[List]
  }

  override def findBySlug(slug: String, organizationId: OrganizationId): UIO[Option[Group]]     = run {
    sql"select ${PostgresGroupRepository.groupField} from cdk_admin.groups g where organization_id = $organizationId and slug = $slug".query[Group].option
  }

  override def getAdminGroup(organizationId: OrganizationId): UIO[Group] = run {
    sql"select ${PostgresGroupRepository.groupField} from cdk_admin.groups g where organization_id = $organizationId and is_admin".query[Group].option
  }.flatMap {
    case Some(group) => ZIO.succeed(group)
    // A missing admin group becomes a defect through ZIO.die, so it never shows up in the UIO
    // error channel.
    case None => ZIO.die(NoAdminGroupForOrganization(organizationId))
  }

  override def searchInOrganization(organizationId: OrganizationId, searchInput: String): UIO[List[GroupWithDetails]] = run {
    // Case-insensitive substring match: input "Ops" becomes the pattern "%ops%", tested against
    // lower(name) and lower(description). The left join keeps groups that have no members, and
    // count(ug.user_id) skips nulls, so those groups report 0. Admin groups are excluded, and
    // grouping by every selected group column lets those columns sit beside the count.
    sql"""
    select
      ${PostgresGroupRepository.groupField}, count(ug.user_id)
    from cdk_admin.groups g
    left join cdk_admin.users_groups ug on g.id = ug.group_id
    where g.organization_id = $organizationId and not g.is_admin and (
       lower(g.name) like ${s"%$searchInput%".toLowerCase} or
       lower(g.description) like ${s"%$searchInput%".toLowerCase}
     )
    group by ${PostgresGroupRepository.groupField}
    order by g.name
    limit $MaxSearchResult
     """.query[GroupWithDetails].to[List]
  }

  /**
   * && is Postgres array overlap, so a group matches when any of its external_groups is in the
   * given list.
   */
  override def findByExternalGroups(organizationId: OrganizationId, externalGroups: List[String]): UIO[List[Group]] = run {
    sql"""select ${PostgresGroupRepository.groupField} from cdk_admin.groups g where organization_id = $organizationId and
           g.external_groups && $externalGroups
         """.query[Group].to[List]
  }

  override def updateSlug(groupId: Int, slug: String): UIO[Unit] = run {
    sql"update cdk_admin.groups set slug = $slug where id = $groupId ".update.run
  }.unit

  override def create(
    name: String,
    description: Option[String],
    slug: String,
    organizationId: OrganizationId,
    externalGroups: List[String]
  ): UIO[Group] = for {
    // A single instant fills created_at, updated_at and the returned Group, so the returned value
    // matches the stored row.
    now <- Clock.instant
    id <- run {
      sql"""insert into cdk_admin.groups (name, description, slug, organization_id, created_at, updated_at, external_groups)
                   values (${name}, ${description}, $slug, $organizationId, $now, $now, $externalGroups)""".update
        .withUniqueGeneratedKeys[Int]("id")
    }
  } yield Group(id, name, description, slug, organizationId, now, now, externalGroups)

  override def find(id: Int): UIO[Option[Group]] = run {
    sql"select ${PostgresGroupRepository.groupField} from cdk_admin.groups g where g.id = $id".query[Group].option
  }

  override def delete(id: Int): UIO[Boolean] = run {
    sql"delete from cdk_admin.groups where id = $id".update.run
  }.map(_ > 0)

  override def countAll(): UIO[Int] = run {
    sql"select count(*) from cdk_admin.groups".query[Int].unique
  }

}

object PostgresGroupRepository {
  /**
   * The column order must match how Group is decoded, and the g. prefix needs each query to alias
   * the table as g.
   */
  private[postgres] val groupField = fr"g.id, g.name, g.description, g.slug, g.organization_id, g.created_at, g.updated_at, g.external_groups, g.is_admin"
  def layer: URLayer[AdminDataSource, GroupRepository] = DoobieUtils.buildLayer(_.datasource)(new PostgresGroupRepository(_))
}
