/*
 * Stores application groups and their per-resource permission rows in two Postgres tables through
 * doobie, and exposes them as ZIO effects. Reads either fetch a group row and its permission rows
 * with two queries (findByName), or join each group to a JSON array aggregated from the permission
 * table (list, findByExternalGroups, findByUser); both shapes go through fromSqlModel. Writes go
 * through doUpsert, which does four things in one transaction: it loads the existing group,
 * upserts the group row, deletes permission rows that are no longer wanted, and upserts the rest.
 * Dry runs use a transactor that always rolls back. Every query is scoped to the default
 * organization except delete and countAll.
 */
package io.alrelin.admin.repository.postgres

import cats.implicits.*
import doobie.*
import doobie.free.FC
import doobie.implicits.*
import doobie.postgres.circe.jsonb.implicits.*
import doobie.postgres.implicits.*
import doobie.util.transactor.{Strategy, Transactor}
import eu.timepit.refined.types.string.NonEmptyString
import io.circe.{Codec, Json}
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.ApplicationGroupRepository
import io.alrelin.admin.repository.ApplicationGroupRepository.Error.{WrongApplicationInstanceError, WrongApplicationError}
import io.alrelin.admin.repository.postgres.PostgresApplicationGroupRepository.{
  ApplicationGroupPermissionTable,
  ApplicationGroupPermissionTableJson,
  ApplicationGroupTable
}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.selfserve.ApplicationGroup.{ApplicationResourcePermission, ResourceType}
import io.alrelin.core.domain.selfserve.{ApplicationGroup, PatternType}
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.database.schemas.AdminDataSource
import zio.*
import zio.interop.catz.*

import scala.collection.immutable.SortedSet

class PostgresApplicationGroupRepository(transactor: Transactor[Task]) extends ApplicationGroupRepository:

  // transactor that will never commit any change
  private val rollbackTransactor =
    // The copied strategy keeps the default setup but never commits, and it does nothing on error.
    // It rolls back in every case, so the statements really execute and constraint violations
    // surface, but nothing is persisted.
    val rollbackStrategy = Strategy.default.copy(after = FC.unit, oops = FC.unit, always = FC.rollback)
    Transactor.strategy.set(transactor, rollbackStrategy)
  
  /**
   * orDie turns any database failure into a defect, so callers only see the Option.
   */
  override def findByName(name: ResourceName): UIO[Option[ApplicationGroup]] =
    findByNameQuery(name)
      .transact(transactor)
      .orDie

  /**
   * The two selects run one after the other on the same connection. The permission query runs even
   * when no group row exists, and its rows are then dropped because group.map yields None.
   */
  private def findByNameQuery(name: ResourceName): ConnectionIO[Option[ApplicationGroup]] =
    val selectGroup: ConnectionIO[Option[ApplicationGroupTable]] =
      sql"""
      SELECT organization_id, name, app_name, display_name, description, external_groups, members, members_from_external_groups
      FROM cdk_admin.app_groups
      WHERE organization_id = ${OrganizationId.defaultOrg} AND name = $name
    """
        .query[ApplicationGroupTable]
        .option

    val selectPermissions: ConnectionIO[Set[ApplicationGroupPermissionTable]] =
      sql"""
      SELECT
        organization_id,
        app_group_name,
        app_name,
        app_instance_name,
        resource_type,
        resource_pattern_type,
        resource_pattern,
        resource_connect_cluster,
        permissions
      FROM cdk_admin.app_group_permissions
      WHERE organization_id = ${OrganizationId.defaultOrg} AND app_group_name = $name
    """
        .query[ApplicationGroupPermissionTable]
        .to[Set]

    for
      group       <- selectGroup
      permissions <- selectPermissions
    yield group.map(fromSqlModel(_, permissions))
  end findByNameQuery

  /**
   * The column list and row mapping here are the same as in findByExternalGroups and findByUser;
   * only the WHERE clause differs, so a schema change has to be made in all three.
   */
  override def list(forApplication: Option[ResourceName]): UIO[List[ApplicationGroup]] =
    // Folds every permission row of a group into one JSON array per app_group_name. Groups without
    // permissions get NULL from the LEFT JOIN, which decodes as None.
    val selectPermissions: Fragment =
      sql"""
      SELECT
        app_group_name,
        JSON_AGG(json_build_object(
          'organizationId', organization_id,
          'appGroupName', app_group_name,
          'appName', app_name,
          'appInstanceName', app_instance_name,
          'resourceType', resource_type,
          'resourcePatternType', resource_pattern_type,
          'resourcePattern', resource_pattern,
          'resourceConnectCluster', resource_connect_cluster,
          'permissions', permissions
        )) permissions
      FROM cdk_admin.app_group_permissions
      WHERE organization_id = ${OrganizationId.defaultOrg}
      GROUP BY app_group_name
    """
    // foldMap on the Option uses the Fragment monoid. None yields an empty fragment, so every
    // group is listed, while Some(app) appends the extra condition; the leading space keeps it
    // apart from the org parameter it follows.
    val applicationFilter = forApplication.foldMap(app => sql" AND g.app_name = $app")
    // organization_id is left unqualified and resolves to g, because the subquery p only exposes
    // app_group_name and permissions.
    sql"""
      SELECT organization_id, g.name, g.app_name, g.display_name, g.description, g.external_groups, g.members, g.members_from_external_groups, p.permissions
      FROM cdk_admin.app_groups g LEFT JOIN ($selectPermissions) p ON g.name = p.app_group_name
      WHERE organization_id = ${OrganizationId.defaultOrg}$applicationFilter
    """
      .query[
        (
            OrganizationId,
            ResourceName,
            ResourceName,
            String,
            String,
            List[String],
            List[Email],
            List[Email],
            Option[List[ApplicationGroupPermissionTableJson]]
        )
      ]
      .map {
        // Tuple positions follow the SELECT column order exactly; doobie reads them positionally.
        case (
              orgId,
              name,
              appName,
              displayName,
              description,
              externalGroups,
              members,
              membersFromExternalGroups,
              permissions
            ) =>
          // permissions.toList.flatten maps a NULL aggregate (None) to no permissions and
          // Some(list) to its elements. toSet then removes identical rows.
          fromSqlModel(
            ApplicationGroupTable(
              orgId,
              name,
              appName,
              displayName,
              description,
              externalGroups,
              members,
              membersFromExternalGroups
            ),
            permissions.toList.flatten.toSet
          )
      }
      .to[List]
      .transact(transactor)
      .orDie

  /**
   * Matches on name only, with no organization filter. It yields true when at least one row was
   * removed, false otherwise.
   */
  override def delete(name: ResourceName): UIO[Boolean] =
    sql"DELETE FROM cdk_admin.app_groups WHERE name = $name".update.run
      .map(_ > 0)
      .transact(transactor)
      .orDie

  /**
   * Same path as upsert, but on the rolling-back transactor. The caller gets the UpsertResult and
   * any foreign-key error without anything being stored.
   */
  override def dryUpsert(group: ApplicationGroup): IO[
    ApplicationGroupRepository.Error.WrongApplicationInstanceError | ApplicationGroupRepository.Error.WrongApplicationError,
    UpsertResult
  ] = doUpsert(group, dry = true)

  override def upsert(group: ApplicationGroup): IO[
    ApplicationGroupRepository.Error.WrongApplicationInstanceError | ApplicationGroupRepository.Error.WrongApplicationError,
    UpsertResult
  ] = doUpsert(group, dry = false)

  /**
   * Conversion, lookup, writes and the commit or rollback all happen inside one transaction.
   * Database errors are mapped to typed errors only by matching constraint names in the exception
   * message.
   */
  private def doUpsert(group: ApplicationGroup, dry: Boolean): IO[
    ApplicationGroupRepository.Error.WrongApplicationInstanceError | ApplicationGroupRepository.Error.WrongApplicationError,
    UpsertResult
  ] =
    // Converted once; both create and update write these same rows.
    val (sqlGroup, sqlPermissions) = toSqlModel(OrganizationId.defaultOrg, group)

    // On conflict every column except app_name is overwritten, so an existing group keeps its
    // stored app_name.
    val insertGroup =
      """
      INSERT INTO cdk_admin.app_groups (organization_id, name, app_name, display_name, description, external_groups, members, members_from_external_groups)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?)
      ON CONFLICT (organization_id, name)
      DO UPDATE
      SET display_name = EXCLUDED.display_name, description = EXCLUDED.description, members = EXCLUDED.members, external_groups = EXCLUDED.external_groups, members_from_external_groups = EXCLUDED.members_from_external_groups
    """

    // The conflict target leaves out app_name and permissions; a matching row only has its
    // permissions column replaced.
    val insertPermission =
      """
      INSERT INTO cdk_admin.app_group_permissions (
         organization_id,
         app_group_name,
         app_name,
         app_instance_name,
         resource_type,
         resource_pattern_type,
         resource_pattern,
         resource_connect_cluster,
         permissions
      ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT (
       organization_id,
       app_group_name,
       app_instance_name,
       resource_type,
       resource_pattern_type,
       resource_pattern,
       resource_connect_cluster
      ) DO UPDATE SET permissions = EXCLUDED.permissions
    """

    // Issues one DELETE per key, matching all eight key columns including app_name; an empty set
    // runs no statement.
    def deletePreviousPermissions(keys: Set[ApplicationGroupPermissionTable.Key]): ConnectionIO[Unit] =
      keys.toList.traverse_ { key =>
      // format: off
        Update[ApplicationGroupPermissionTable.Key]("""
      DELETE FROM cdk_admin.app_group_permissions
      WHERE
        organization_id = ? AND
        app_group_name = ? AND
        app_name = ? AND
        app_instance_name = ? AND
        resource_type = ? AND
        resource_pattern_type = ? AND
        resource_pattern = ? AND
        resource_connect_cluster = ?
    """)
        // format: on
          .run(key)
      }
    
    // The group row is written before its permissions. The updateMany count is ignored and the
    // result is always Created.
    def create: ConnectionIO[UpsertResult] =
      for
        _      <- Update[ApplicationGroupTable](insertGroup).run(sqlGroup)
        result <- Update[ApplicationGroupPermissionTable](insertPermission).updateMany(sqlPermissions.toList)
      yield UpsertResult.Created

    // Previous permissions are converted with the same organization id so their keys compare equal
    // to the new ones. Example: old keys {A, B} and new keys {B, C} delete A, then upsert B and C,
    // which replaces B's permissions. Updated or NotChanged comes from
    // group.isUpdated(previousGroup), not from row counts.
    def update(previousGroup: ApplicationGroup): ConnectionIO[UpsertResult] =
      val (_, previousPermissions) = toSqlModel(OrganizationId.defaultOrg, previousGroup)
      for
        _ <- Update[ApplicationGroupTable](insertGroup).run(sqlGroup)
        // Set difference on keys: rows whose only change is their permissions list are kept here
        // and overwritten by the upsert below.
        permissionsToDelete = previousPermissions.map(_.key) diff sqlPermissions.map(_.key)
        _      <- deletePreviousPermissions(permissionsToDelete)
        // Upserts every new permission, unchanged ones included.
        result <- Update[ApplicationGroupPermissionTable](insertPermission).updateMany(sqlPermissions.toList)
      yield if group.isUpdated(previousGroup) then UpsertResult.Updated else UpsertResult.NotChanged

    // Looking up the existing group inside the same transaction decides between update and create.
    // In refineOrDie, exceptions whose message contains none of the three constraint names are not
    // refined and become defects.
    findByNameQuery(group.name)
      .flatMap {
        case Some(previousGroup) => update(previousGroup)
        case None                => create
      }
      .transact(if dry then rollbackTransactor else transactor)
      .refineOrDie {
        // when we try to insert a resource for an application instance that does not exists
        case ex if ex.getMessage.contains("app_group_permissions_organization_id_app_name_app_instanc_fkey") =>
          WrongApplicationInstanceError()
        // when we try to insert an application instance for an application that does not exists
        case ex if ex.getMessage.contains("app_instances_application_name_organization_id_fkey") =>
          WrongApplicationInstanceError()
        // when we try to insert an application group for an application that does not exists
        case ex if ex.getMessage.contains("app_groups_organization_id_app_name_fkey") =>
          WrongApplicationError()
      }

  /**
   * A resourceConnectCluster of "N/A" becomes None; any other value is wrapped with
   * NonEmptyString.unsafeFrom. The row's organizationId is not carried into the domain model.
   */
  private def fromSqlModel(
      group: ApplicationGroupTable,
      permissionsSql: Set[ApplicationGroupPermissionTable]
  ): ApplicationGroup =
    val permissions = permissionsSql
      .map(p =>
        ApplicationResourcePermission(
          appInstance = p.appInstanceName,
          resourceType = p.resourceType,
          patternType = p.resourcePatternType,
          connectCluster =
            Option.when(p.resourceConnectCluster != "N/A")(p.resourceConnectCluster).map(NonEmptyString.unsafeFrom),
          name = p.resourcePattern,
          permissions = SortedSet.from(p.permissions)
        )
      )
    // Converting to SortedSet orders every collection and collapses duplicates, so list order from
    // the database is not preserved.
    ApplicationGroup(
      name = group.name,
      appName = group.appName,
      displayName = group.displayName,
      description = group.description,
      permissions = SortedSet.from(permissions),
      externalGroups = SortedSet.from(group.externalGroups),
      members = SortedSet.from(group.members),
      membersFromExternalGroups = SortedSet.from(group.membersFromExternalGroups)
    )

  /**
   * Inverse of fromSqlModel. A missing connect cluster is stored as "N/A" rather than NULL, so
   * that the column takes part in the upsert conflict key and in the `= ?` match of
   * deletePreviousPermissions, which a NULL would never satisfy.
   */
  private def toSqlModel(
      organizationId: OrganizationId,
      group: ApplicationGroup
  ): (ApplicationGroupTable, Set[ApplicationGroupPermissionTable]) =
    val groupTable = ApplicationGroupTable(
      organizationId = organizationId,
      name = group.name,
      appName = group.appName,
      displayName = group.displayName,
      description = group.description,
      externalGroups = group.externalGroups.toList,
      members = group.members.toList,
      membersFromExternalGroups = group.membersFromExternalGroups.toList
    )
    // Each permission row repeats the organization id, the group's name and its appName, so these
    // values are identical across all rows of one group.
    val permissions = group.permissions.iterator
      .map(p =>
        ApplicationGroupPermissionTable(
          organizationId = organizationId,
          appGroupName = group.name,
          appName = group.appName,
          appInstanceName = p.appInstance,
          resourceType = p.resourceType,
          resourcePatternType = p.patternType,
          resourcePattern = p.name,
          resourceConnectCluster = p.connectCluster.map(_.value).getOrElse("N/A"),
          permissions = p.permissions.toList
        )
      )
      .toSet
    (groupTable, permissions)

  /**
   * Counts groups across all organizations.
   */
  override def countAll(): UIO[Int] =
    sql"select count(*) from cdk_admin.app_groups".query[Int].unique.transact(transactor).orDie

  /**
   * && is the Postgres array-overlap operator. Example: a group with external_groups {a, b}
   * matches the argument [b, c] because b is shared, while an empty argument list matches no
   * group.
   */
  override def findByExternalGroups(externalGroups: List[String]): UIO[List[ApplicationGroup]] =
    sql"""
      SELECT organization_id, g.name, g.app_name, g.display_name, g.description, g.external_groups, g.members, g.members_from_external_groups, p.permissions
      FROM cdk_admin.app_groups g LEFT JOIN (
        SELECT
          app_group_name,
          JSON_AGG(json_build_object(
            'organizationId', organization_id,
            'appGroupName', app_group_name,
            'appName', app_name,
            'appInstanceName', app_instance_name,
            'resourceType', resource_type,
            'resourcePatternType', resource_pattern_type,
            'resourcePattern', resource_pattern,
            'resourceConnectCluster', resource_connect_cluster,
            'permissions', permissions
          )) permissions
        FROM cdk_admin.app_group_permissions
        WHERE organization_id = ${OrganizationId.defaultOrg}
        GROUP BY app_group_name
      ) p ON g.name = p.app_group_name
      WHERE organization_id = ${OrganizationId.defaultOrg} AND g.external_groups && $externalGroups
    """
      .query[
        (
            OrganizationId,
            ResourceName,
            ResourceName,
            String,
            String,
            List[String],
            List[Email],
            List[Email],
            Option[List[ApplicationGroupPermissionTableJson]]
        )
      ]
      .map {
        // Same positional decoding as in list.
        case (
              orgId,
              name,
              appName,
              displayName,
              description,
              externalGroups,
              members,
              membersFromExternalGroups,
              permissions
            ) =>
          // A group without permission rows gets an empty permission set.
          fromSqlModel(
            ApplicationGroupTable(
              orgId,
              name,
              appName,
              displayName,
              description,
              externalGroups,
              members,
              membersFromExternalGroups
            ),
            permissions.toList.flatten.toSet
          )
      }
      .to[List]
      .transact(transactor)
      .orDie

  /**
   * A group matches when the email appears in either its direct members or its members from
   * external groups.
   */
  override def findByUser(email: Email): UIO[List[ApplicationGroup]] =
    sql"""
      SELECT organization_id, g.name, g.app_name, g.display_name, g.description, g.external_groups, g.members, g.members_from_external_groups, p.permissions
      FROM cdk_admin.app_groups g LEFT JOIN (
        SELECT
          app_group_name,
          JSON_AGG(json_build_object(
            'organizationId', organization_id,
            'appGroupName', app_group_name,
            'appName', app_name,
            'appInstanceName', app_instance_name,
            'resourceType', resource_type,
            'resourcePatternType', resource_pattern_type,
            'resourcePattern', resource_pattern,
            'resourceConnectCluster', resource_connect_cluster,
            'permissions', permissions
          )) permissions
        FROM cdk_admin.app_group_permissions
        WHERE organization_id = ${OrganizationId.defaultOrg}
        GROUP BY app_group_name
      ) p ON g.name = p.app_group_name
      WHERE organization_id = ${OrganizationId.defaultOrg} AND ($email= ANY(g.members) OR $email=ANY(g.members_from_external_groups))
    """
      .query[
        (
            OrganizationId,
            ResourceName,
            ResourceName,
            String,
            String,
            List[String],
            List[Email],
            List[Email],
            Option[List[ApplicationGroupPermissionTableJson]]
        )
      ]
      .map {
        case (
              orgId,
              name,
              appName,
              displayName,
              description,
              externalGroups,
              members,
              membersFromExternalGroups,
              permissions
            ) =>
          fromSqlModel(
            ApplicationGroupTable(
              orgId,
              name,
              appName,
              displayName,
              description,
              externalGroups,
              members,
              membersFromExternalGroups
            ),
            permissions.toList.flatten.toSet
          )
      }
      .to[List]
      .transact(transactor)
      .orDie

/**
 * Row shapes for the two tables, the JSON decoder for aggregated permissions, and the ZLayer
 * wiring.
 */
object PostgresApplicationGroupRepository:

  /**
   * Field order must match the column order of the SELECT in findByNameQuery and of insertGroup,
   * since doobie maps fields to columns by position.
   */
  private[postgres] case class ApplicationGroupTable(
      organizationId: OrganizationId,
      name: ResourceName,
      appName: ResourceName,
      displayName: String,
      description: String,
      externalGroups: List[String],
      members: List[Email],
      membersFromExternalGroups: List[Email]
  )

  /**
   * The derived circe codec decodes the objects built by json_build_object, whose keys are these
   * field names. Field order must match insertPermission and the permission SELECT.
   */
  private[postgres] case class ApplicationGroupPermissionTable(
      organizationId: OrganizationId,
      appGroupName: ResourceName,
      appName: ResourceName,
      appInstanceName: ResourceName,
      resourceType: ResourceType,
      resourcePatternType: PatternType,
      resourcePattern: String,
      resourceConnectCluster: String,
      permissions: List[RoleId]
  ) derives Codec.AsObject:
    /**
     * Every column except permissions, in the same order as the placeholders of the DELETE in
     * deletePreviousPermissions.
     */
    def key: ApplicationGroupPermissionTable.Key = ApplicationGroupPermissionTable.Key(
      organizationId,
      appGroupName,
      appName,
      appInstanceName,
      resourceType,
      resourcePatternType,
      resourcePattern,
      resourceConnectCluster
    )

  private[postgres] object ApplicationGroupPermissionTable:
    /**
     * Used both for diffing old and new permissions and as the positional parameters of the DELETE
     * statement.
     */
    case class Key(
        organizationId: OrganizationId,
        appGroupName: ResourceName,
        appName: ResourceName,
        appInstanceName: ResourceName,
        resourceType: ResourceType,
        resourcePatternType: PatternType,
        resourcePattern: String,
        resourceConnectCluster: String
    )
  end ApplicationGroupPermissionTable

  // this allows to embed a list of ApplicationGroupPermissionTable in one column
  private[postgres] opaque type ApplicationGroupPermissionTableJson <: ApplicationGroupPermissionTable =
    // Because of the upper bound, decoded values can be passed wherever
    // ApplicationGroupPermissionTable is expected, which is how the read methods hand them to
    // fromSqlModel.
    ApplicationGroupPermissionTable

  private[postgres] object ApplicationGroupPermissionTableJson:

    given Get[List[ApplicationGroupPermissionTableJson]] =
      // Reads the column as Json and decodes it as a list of rows; a circe decoding failure
      // becomes a doobie read error carrying the circe message.
      Get[Json].temap(_.as[List[ApplicationGroupPermissionTable]].left.map(_.message))

  /**
   * Builds the repository from the doobie transactor supplied by AdminDataSource.
   */
  def layer: URLayer[AdminDataSource, ApplicationGroupRepository] =
    ZLayer {
      for transactor <- ZIO.serviceWith[AdminDataSource](_.doobieTransactor)
      yield PostgresApplicationGroupRepository(transactor)
    }
