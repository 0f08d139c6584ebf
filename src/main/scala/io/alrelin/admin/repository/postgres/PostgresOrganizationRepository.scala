/*
 * Stores and reads organizations in Postgres with doobie SQL run through tranzactio. Every read
 * selects the same column list, which decodes straight into `Organization`, and the user-scoped
 * variants join `users_organizations` so that only memberships match. `create` inserts the
 * organization and then its built-in admin group, turning only a slug-constraint violation into a
 * typed error. The companion `layer` builds the repository from the admin data source.
 */
package io.alrelin.admin.repository.postgres

import doobie.implicits._
import doobie.postgres.implicits._
import io.alrelin.admin.domain.models.NumberOfClusters.NumberOfClusters
import io.alrelin.admin.domain.models.NumberOfUsers.NumberOfUsers
import io.alrelin.admin.domain.models.Organization
import io.alrelin.admin.repository.OrganizationRepository
import io.alrelin.admin.repository.OrganizationRepository.OrganizationSlugAlreadyExist
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.db.DoobieUtils
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.libs.primitives.prelude.types.UserId
import io.github.gaelrenoux.tranzactio.DbException.Wrapped
import io.github.gaelrenoux.tranzactio.doobie.{Database, tzio}
import org.postgresql.util.PSQLException
import zio.{Clock, IO, UIO, URLayer}

class PostgresOrganizationRepository(val database: Database) extends OrganizationRepository with DoobieUtils {

  /**
   * The column order must match the field order of `Organization`, since each query decodes rows
   * positionally: id, slug, name, created_at, updated_at.
   */
  private val organizationField = fr"o.id, o.slug, o.name, o.created_at, o.updated_at"
  override def exist(slug: String): UIO[Boolean] =
    // Selects a constant, so `option` is `Some` whenever a row has this slug, and `isDefined`
    // turns that into the Boolean.
    run(sql"select 1 from cdk_admin.organizations where slug = ${slug}".query[Int].option).map(_.isDefined)

  // get an organization by id the user is a member of
  override def findById(id: Int, userId: UserId): UIO[Option[Organization]] =
    run(
      sql"""
          select
            $organizationField
          from
            cdk_admin.organizations o
          inner join
            cdk_admin.users_organizations uo on o.id = uo.organization_id
          where
            o.id = $id and uo.user_id = $userId
         """
        .query[Organization]
        .option
    )

  override def findBySlug(slug: String): UIO[Option[Organization]] =
    run(
      sql"""select $organizationField from cdk_admin.organizations o where o.slug = $slug"""
        .query[Organization]
        .option
    )

  /**
   * Because of the inner join, an existing organization still gives `None` when the user has no
   * membership row for it.
   */
  override def findBySlug(slug: String, userId: UserId): UIO[Option[Organization]] =
    run(
      sql"""
      select
        $organizationField
      from
        cdk_admin.organizations o
      inner join
        cdk_admin.users_organizations uo on o.id = uo.organization_id
      where
        o.slug = $slug and uo.user_id = $userId
     """
        .query[Organization]
        .option
    )

  /**
   * Playground clusters and personal playgrounds are left out: with three clusters, one flagged
   * playground and one with `is_personal_playground_of` set, the result is 1. `unique` fits
   * because `count(*)` always returns exactly one row.
   */
  override def numberOfClusters(organizationId: OrganizationId): UIO[NumberOfClusters] = {
    val query =
      sql"""
      select
        count(*)
      from
        cdk_admin.shared_clusters
      where
        organization_id = $organizationId and
        (not is_playground_cluster) and
        is_personal_playground_of is null""".query[NumberOfClusters].unique
    run(query)
  }

  override def numberOfUsers(organizationId: OrganizationId): UIO[NumberOfUsers] =
    run(
      sql"""
         select
           count(*)
         from
           cdk_admin.users_organizations
         where organization_id = $organizationId""".query[NumberOfUsers].unique
    )

  /**
   * Sorted by name, unlike the unscoped `findAll`, which applies no ordering.
   */
  override def findAll(userId: UserId): UIO[Vector[Organization]] =
    run(
      sql"""
         select
           $organizationField
         from
           cdk_admin.organizations o
         inner join
           cdk_admin.users_organizations uo on o.id = uo.organization_id
         where
           uo.user_id = $userId
         order by o.name
        """.query[Organization].to[Vector]
    )

  override def findAll(): UIO[Vector[Organization]] =
    run(sql"select $organizationField from cdk_admin.organizations o".query[Organization].to[Vector])

  override def create(slug: String, name: String): IO[OrganizationSlugAlreadyExist, Organization] = {
    for {
      // One instant is read and reused for both timestamps and for the returned value, so
      // `created_at` equals `updated_at` on a new row.
      now <- Clock.instant
      // The generated `id` from the first insert becomes the `organization_id` of the `admin`
      // group row. `map` then returns that id rather than the update count.
      orgId <- runError(tzio(
                    sql"""
           insert into cdk_admin.organizations (slug, name, created_at, updated_at)
           values ($slug, $name, $now, $now)
         """.update.withUniqueGeneratedKeys[OrganizationId]("id")
                  ).flatMap(orgId => tzio(
                  sql"""
            insert into cdk_admin.groups (name, description, slug, organization_id, created_at, updated_at, external_groups, is_admin)
            values ('admin', 'Built-in group with admin level access', 'admin', $orgId, $now, $now, '{}', true)""".update.run
                ).map(_ => orgId)))
              .refineOrDie {
                // Only a Postgres error whose message names `organizations_slug_key` becomes
                // `OrganizationSlugAlreadyExist`. Any other failure, including a failing group
                // insert, is turned into a defect by `refineOrDie`.
                case Wrapped(cause: PSQLException) if cause.getMessage.contains("organizations_slug_key") =>
                  OrganizationSlugAlreadyExist(slug)
              }
    } yield Organization(orgId, slug, name, now, now)

  }

  override def find(id: Int): UIO[Option[Organization]] =
    run(sql"select $organizationField from cdk_admin.organizations o where o.id = $id".query[Organization].option)

  override def delete(id: Int): UIO[Boolean] =
    // Returns true when at least one row was deleted and false when no organization had this id.
    run(sql"""delete from cdk_admin.organizations where id =$id""".update.run).map(_ > 0)
}

object PostgresOrganizationRepository {
  def layer: URLayer[AdminDataSource, OrganizationRepository] =
    DoobieUtils.buildLayer((ds: AdminDataSource) => ds.datasource, (db: Database) => new PostgresOrganizationRepository(db))
}
