/*
 * Stores and reads self-serve applications in the cdk_admin.applications table, scoped by
 * organization; reads join the owning group to return its slug. Every query is a doobie program
 * passed to run or runError from DoobieUtils against the injected Database. Delete maps the
 * foreign-key failure raised by a remaining instance to ApplicationHasInstance, and upsert reads
 * the row before writing so it can report what changed. The companion layer builds the repository
 * from the AdminDataSource's datasource.
 */
package io.alrelin.admin.repository.postgres

import doobie.implicits._
import io.alrelin.admin.domain.dtos.UpsertApplicationRequest
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.ApplicationRepository
import io.alrelin.admin.repository.ApplicationRepository.ApplicationHasInstance
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.Application
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{IO, UIO, URLayer}

class PostgresApplicationRepository(val database: Database) extends ApplicationRepository with DoobieUtils {
  /**
   * Returns None when no row matches, and the inner join also drops an application whose owner_id
   * matches no group.
   */
  override def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[Application]] =
    run {
      sql"SELECT a.name, a.title, a.description, g.slug from cdk_admin.applications a INNER JOIN cdk_admin.groups g ON a.owner_id = g.id WHERE a.organization_id = ${organizationId} and a.name = ${name}"
        .query[Application]
        .option
    }
  /**
   * Rows come back in whatever order the database returns them, because the query has no ORDER BY.
   */
  override def list(organizationId: OrganizationId): UIO[List[Application]] =
    run {
      sql"SELECT a.name, a.title, a.description, g.slug from cdk_admin.applications a INNER JOIN cdk_admin.groups g ON a.owner_id = g.id WHERE a.organization_id = ${organizationId}"
        .query[Application]
        .to[List]
    }
  override def delete(
      organizationId: OrganizationId,
      name: ResourceName
  ): IO[ApplicationRepository.ApplicationHasInstance, Boolean] =
    // The affected row count becomes the Boolean, so deleting a missing name yields false rather
    // than an error. Under refineOrDie, any database error other than the instance foreign key
    // becomes a defect, not a typed failure.
    runError {
      sql"delete from cdk_admin.applications where organization_id = ${organizationId} and name = ${name}".update.run
    }
      .map(_ > 0)
      .refineOrDie {
        // a remaining application instance blocks the delete through its foreign key
        case DbException.Wrapped(error) if error.getMessage.contains("app_instances_application_name_organization_id_fkey") =>
          ApplicationHasInstance(name)
      }

  /**
   * With no prior row the result is Created, with an equal name, title, description and owner it
   * is NotChanged, and otherwise it is Updated. ON CONFLICT on (organization_id, name) overwrites
   * the three columns in every case.
   */
  override def upsert(organizationId: OrganizationId, application: UpsertApplicationRequest): UIO[UpsertResult] =
    run {
      sql"SELECT a.name, a.title, a.description, a.owner_id from cdk_admin.applications a where a.organization_id = $organizationId and a.name = ${application.name}"
        .query[UpsertApplicationRequest]
        .option
        .flatMap(before =>
          sql"insert into cdk_admin.applications (organization_id, name, title, description, owner_id) values ($organizationId, ${application.name}, ${application.title}, ${application.description}, ${application.ownerId}) on conflict (organization_id, name) do update set title = ${application.title}, description = ${application.description}, owner_id = ${application.ownerId}".update.run
            .map(_ =>
              before match {
                case None                                     => UpsertResult.Created
                case Some(appBefore) if appBefore == application => UpsertResult.NotChanged
                case Some(_)                                  => UpsertResult.Updated
              }
            )
        )
    }

  /**
   * Counts applications across all organizations, since the query has no organization filter.
   */
  override def countAll(): UIO[Int] =
    run {
      sql"""select count(*) from cdk_admin.applications""".query[Int].unique

    }

}

object PostgresApplicationRepository {
  def layer: URLayer[AdminDataSource, ApplicationRepository] =
    DoobieUtils.buildLayer[AdminDataSource, ApplicationRepository](_.datasource, new PostgresApplicationRepository(_))
}
