/*
 * Stores and queries application-instance permissions in a Postgres table through doobie, scoping
 * every statement to one organization. Each public method wraps its statement in a transaction via
 * the DoobieUtils helpers `run` and `runError`. `create` inserts and, when nothing is inserted,
 * compares the stored row with the request to decide between success, no change and a domain
 * error. `countSubscribedApplication` resolves literal and prefix permissions against one resource
 * name. A ZIO layer builds the repository from the admin data source.
 */
package io.alrelin.admin.repository.postgres

import cats.data.NonEmptyList
import doobie.Fragment
import doobie.Fragments
import doobie.implicits._
import doobie.postgres.implicits._
import doobie.refined.implicits._
import io.alrelin.admin.domain.dtos.UpsertApplicationInstancePermissionRequest
import io.alrelin.admin.repository.ApplicationInstancePermissionRepository
import io.alrelin.admin.repository.ApplicationInstancePermissionRepository.ResourcePermissionStats
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.ResourceType
import io.alrelin.core.domain.selfserve.ApplicationInstancePermission
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie.Database
import io.github.gaelrenoux.tranzactio.doobie.tzio
import org.postgresql.util.PSQLException
import org.postgresql.util.PSQLState
import zio.IO
import zio.UIO
import zio.URLayer
import zio.ZIO

/**
 * Every query filters on organization_id, so a lookup by name cannot reach another organization's
 * rows.
 */
class PostgresApplicationInstancePermissionRepository(val database: Database)
    extends ApplicationInstancePermissionRepository
    with DoobieUtils {

  import ApplicationInstancePermissionRepository._

  /**
   * The order of these columns must match the field order that the ApplicationInstancePermission
   * decoder expects, because doobie reads result columns by position.
   */
  private def fields: Fragment = fr"application_name, app_instance_name, name, resource_type, resource_name, resource_pattern_type, resource_connect_cluster, permission, granted_to"

  /**
   * Kept as an untransacted query so that `create` can run it inside the same transaction as its
   * insert.
   */
  private def findByNameSql(organizationId: OrganizationId, name: ResourceName) =
    sql"SELECT $fields FROM cdk_admin.app_instance_permissions WHERE organization_id = $organizationId AND name = $name"
      .query[ApplicationInstancePermission]
      .option

  override def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[ApplicationInstancePermission]] =
    run(findByNameSql(organizationId, name))

  // Postgres specific request as it's using the function starts_with
  override def countSubscribedApplication(
      organizationId: OrganizationId,
      cluster: ClusterSlug,
      resourceName: String,
      resourceType: ResourceType): UIO[ResourcePermissionStats] = {
    // A LITERAL row matches only an equal name, while a PREFIXED row matches when the requested
    // name starts with it; for example, a stored prefix "orders." matches "orders.eu". Grouping by
    // organization yields at most one row, and no matching permission yields no row, which becomes
    // zero consumers and zero producers.
    run(
      sql"""SELECT sum(case when permissions.permission = 'READ' then 1 else 0 end) as consumers, sum(case when permissions.permission = 'WRITE' then 1 else 0 end) as producers
            FROM cdk_admin.app_instance_permissions AS permissions
            INNER JOIN cdk_admin.shared_clusters AS clusters ON permissions.cluster_id = clusters.id
            WHERE
              permissions.organization_id = $organizationId AND
              ((permissions.resource_name = $resourceName AND permissions.resource_pattern_type = 'LITERAL') OR (starts_with($resourceName, permissions.resource_name)  AND permissions.resource_pattern_type = 'PREFIXED')) AND
              permissions.resource_type = $resourceType AND clusters.technical_id = $cluster
            GROUP BY permissions.organization_id""".query[ResourcePermissionStats].option
    )
      .map(_.getOrElse(ResourcePermissionStats(0, 0)))
  }

  override def list(
      organizationId: OrganizationId,
      filterByGrantedTo: Option[ResourceName] = None,
      filterByApplicationInstance: Option[ResourceName] = None,
      filterByApplication: Option[ResourceName] = None
    ): UIO[List[ApplicationInstancePermission]] = {
    // The organization condition is always present, and filters left as None vanish through
    // flatten; passing only an application gives "organization_id = ? AND application_name = ?".
    val filter = Fragments.and(
      NonEmptyList(
        sql"organization_id = $organizationId",
        List(
          filterByGrantedTo.map(grantedTo => fr"granted_to = $grantedTo"),
          filterByApplicationInstance.map(appInstance => fr"app_instance_name = $appInstance"),
          filterByApplication.map(application => fr"application_name = $application")
        ).flatten
      )
    )
    run(
      sql"SELECT $fields FROM cdk_admin.app_instance_permissions WHERE $filter"
        .query[ApplicationInstancePermission]
        .to[List]
    )
  }

  /**
   * The result is true when at least one row was removed and false when the name did not exist.
   */
  override def delete(organizationId: OrganizationId, name: ResourceName): UIO[Boolean] = {
    run(
      sql"DELETE FROM cdk_admin.app_instance_permissions WHERE organization_id = $organizationId AND name = $name".update.run.map(_ > 0)
    )
  }

  override def create(
      organizationId: OrganizationId,
      appInstancePermission: UpsertApplicationInstancePermissionRequest
    ): IO[ApplicationInstancePermissionCantBeModified, Boolean] = {
    import appInstancePermission._
    // If the insert hits the conflict target, it affects zero rows, and only then is the existing
    // row looked up by name; `when` wraps the lookup in another Option, which flatten removes, so
    // a fresh insert yields None.
    runError(
      tzio(
        sql"""INSERT INTO cdk_admin.app_instance_permissions
                   (organization_id, application_name, cluster_id, app_instance_name, name, resource_type, resource_name, permission, resource_pattern_type, resource_connect_cluster, granted_to)
            VALUES ($organizationId, $applicationName, $clusterId, $appInstanceName, $name, $resourceType, $resourceName, $permission, $resourcePatternType, $resourceConnectCluster, $grantedTo)
            ON CONFLICT (app_instance_name, application_name, cluster_id, name) DO NOTHING""".update.run
      )
        .flatMap(lineModified => tzio(findByNameSql(organizationId, name)).when(lineModified == 0).map(_.flatten))
    )
      .refineOrDie {
        // A unique-name violation means the permission already exists and can't be modified
        case DbException.Wrapped(e: PSQLException)
            // A clash on the name/organization unique key is outside the ON CONFLICT target, so
            // Postgres raises it; any other database error becomes a defect through refineOrDie.
            if e.getSQLState == PSQLState.UNIQUE_VIOLATION.getState &&
              e.getMessage.contains("app_instance_permissions_name_organization_id_key") =>
          ApplicationInstancePermissionCantBeModified(appInstancePermission.name)
      }
      .flatMap {
        // None means the row was inserted.
        case None => ZIO.succeed(true)
        // An identical existing permission makes the call idempotent and reports that nothing
        // changed.
        case Some(previous) if previous == appInstancePermission.toApplicationInstancePermission => ZIO.succeed(false)
        // A stored permission that differs from the request under the same name cannot be
        // overwritten.
        case Some(_) => ZIO.fail(ApplicationInstancePermissionCantBeModified(appInstancePermission.name))
      }
  }
}

object PostgresApplicationInstancePermissionRepository {
  /**
   * The repository's Database is built from the datasource held by AdminDataSource.
   */
  val layer: URLayer[AdminDataSource, PostgresApplicationInstancePermissionRepository] =
    DoobieUtils.buildLayer(_.datasource, new PostgresApplicationInstancePermissionRepository(_))
}
