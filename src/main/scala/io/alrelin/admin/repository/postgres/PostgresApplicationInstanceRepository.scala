/*
 * Stores application instances in Postgres through doobie queries run on a tranzactio Database.
 * Every read reuses the fragment from selectApplicationInstances, which joins each instance to its
 * shared cluster and to JSON-aggregated policy and resource rows. The companion's Get instances
 * decode those rows into SelectApplicationResult, which is then turned into ApplicationInstance.
 * Upsert builds one ConnectionIO: it reads the old state, writes the instance row, then replaces
 * resources and topic policies by delete-then-insert. Known constraint violations become domain
 * errors by matching constraint names in the exception message; any other failure dies.
 */
package io.alrelin.admin.repository.postgres

import cats.implicits._
import doobie._
import doobie.implicits._
import doobie.postgres.circe.jsonb.implicits.jsonbGet
import doobie.postgres.implicits._
import doobie.refined.implicits._
import doobie.util.update
import io.circe.Decoder
import io.circe.Json
import io.alrelin.admin.domain.dtos.UpsertApplicationInstanceRequest
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.ApplicationInstanceRepository
import io.alrelin.admin.repository.ApplicationInstanceRepository._
import io.alrelin.admin.repository.postgres.PostgresApplicationInstanceRepository.SelectApplicationResult
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.ApplicationInstance
import io.alrelin.core.domain.selfserve.Resource
import io.alrelin.core.domain.selfserve.ResourcePatternType
import io.alrelin.core.domain.selfserve.ResourceType
import io.alrelin.core.domain.selfserve.ResourceWithOwnership
import io.alrelin.core.domain.selfserve.policy.ApplicationPolicyKind
import io.alrelin.core.domain.selfserve.policy.ApplicationPolicyKind.TopicKind
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.IO
import zio.UIO
import zio.ZLayer

import scala.collection.immutable.SortedSet

/**
 * All queries go through run or runError from the mixed-in DoobieUtils, against the injected
 * database.
 */
class PostgresApplicationInstanceRepository(val database: Database) extends ApplicationInstanceRepository with DoobieUtils {

  override def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[ApplicationInstance]] = {
    val query =
      // The shared fragment already ends in a WHERE clause, so the name filter is appended with
      // AND.
      sql"""${selectApplicationInstances(organizationId)} AND ai.name = $name""".query[SelectApplicationResult]

    run(query.option.map(_.map(_.toApplicationInstance)))
  }

  override def list(organizationId: OrganizationId, forApplication: Option[ResourceName]): UIO[List[ApplicationInstance]] = {

    // With None the fragment stays empty and every instance of the organization is listed; with
    // Some the filter is chained with AND onto the shared WHERE clause.
    val appFilter = forApplication.fold(Fragment.empty)(app => fr"AND ai.application_name = $app")

    val query = sql"""${selectApplicationInstances(organizationId)} $appFilter""".query[SelectApplicationResult]
    run(query.to[List].map(_.map(_.toApplicationInstance)))
  }

  /**
   * Returns true when at least one row was removed and false when nothing matched. Foreign keys
   * from permission or group-permission rows that still point at the instance block the delete,
   * and those violations are mapped to typed errors.
   */
  override def delete(organizationId: OrganizationId, name: ResourceName): IO[ApplicationInstanceHasPermission | ApplicationInstanceHasGroup, Boolean] =
    runError {
      sql"""DELETE FROM cdk_admin.app_instances ai
            WHERE ai.organization_id = $organizationId
            AND ai.name = $name""".update.run.map(_ > 0)
    }.refineOrDie {
      // Either of the two permission constraints means another permission still references this
      // instance.
      case DbException.Wrapped(error)
          if error.getMessage.contains("app_instance_permissions_app_instance_name_application_nam_fkey") ||
            error.getMessage.contains("app_instance_permissions_granted_to_organization_id_fkey") =>
        ApplicationInstanceHasPermission(name)
      case DbException.Wrapped(error) if error.getMessage.contains("app_group_permissions_organization_id_app_name_app_instanc_fkey") =>
        ApplicationInstanceHasGroup(name)
    }

  override def upsert(organizationId: OrganizationId, appInstance: UpsertApplicationInstanceRequest): IO[UpsertException, UpsertResult] =
    runError {
      for {
        // The previous state is read before any write, so the final comparison sees the stored
        // version, not the new one.
        before <- sql"""${selectApplicationInstances(organizationId)} AND ai.name = ${appInstance.name}"""
                    .query[SelectApplicationResult]
                    .option
                    .map(_.map(_.toApplicationInstance))
        // The conflict target is (name, application_name, cluster_id), and only service_account is
        // overwritten on conflict. Clashes on other unique constraints, such as service account
        // per cluster or name per organization, raise errors that are mapped below.
        _ <- sql"""INSERT INTO cdk_admin.app_instances (name, application_name, service_account, cluster_id, organization_id) VALUES (${appInstance.name}, ${appInstance.application}, ${appInstance.serviceAccount}, ${appInstance.cluster}, $organizationId) ON CONFLICT (name, application_name, cluster_id) DO UPDATE SET service_account = ${appInstance.serviceAccount}""".update.run
        // Resources are replaced before topic policies. Each step deletes the old rows and then
        // inserts the request's rows.
        _ <- upsertResources(appInstance)
        _ <- upsertTopicPolicies(organizationId, appInstance)
      } yield before match {
        case None                                                                        => UpsertResult.Created
        // The request holds a cluster id, so it is converted using the stored cluster slug to make
        // the two values comparable. For example, if only the service account differs, the result
        // is Updated; if every field matches, it is NotChanged.
        case Some(before) if before == appInstance.toApplicationInstance(before.cluster) => UpsertResult.NotChanged
        case Some(_)                                                                     => UpsertResult.Updated
      }
    }.refineOrDie {
      case DbException.Wrapped(e) if e.getMessage.contains("app_instances_service_account_cluster_id_key") =>
        // Reports the request's service account, which the unique key on service account and
        // cluster shows is already used by another instance.
        ServiceAccountIsAlreadyLinkedToAnotherApplicationInstance(appInstance.serviceAccount.getOrElse(""), appInstance.name)
      case DbException.Wrapped(e) if e.getMessage.contains("app_instances_policies_organization_id_policy_name_policy__fkey") =>
        PolicyReferenceUnknown(appInstance.topicPoliciesRef)
      case DbException.Wrapped(e) if e.getMessage.contains("app_instances_name_organization_id_key") =>
        ApplicationInstanceNameConflict(appInstance.name)
    }

  /**
   * Lists resources of other instances on the same cluster in the organization, each paired with
   * its instance name. Instances are excluded by name only, so an instance with that name under
   * another application is excluded too.
   */
  override def findResourceOfClusterNotOwnByApp(organizationId: OrganizationId, clusterId: ClusterId, instanceName: ResourceName): UIO[List[(ResourceName, Resource)]] =
    run {
      sql"""SELECT air.app_instance_name, air.type, air.name, air.pattern_type, air.connect_cluster
              FROM cdk_admin.app_instance_resources air
              INNER JOIN cdk_admin.app_instances ai ON air.app_instance_name = ai.name AND air.application_name = ai.application_name AND air.cluster_id = ai.cluster_id
              WHERE air.cluster_id = $clusterId AND ai.organization_id = $organizationId AND air.app_instance_name != $instanceName""".query[(ResourceName, Resource)].to[List]
    }

  /**
   * Replaces all policy references for the instance name within the organization, whatever its
   * application or cluster. Every reference is stored with the topic kind. The returned Int is the
   * insert count because *> discards the delete count. An empty set deletes all references and
   * inserts none.
   */
  private def upsertTopicPolicies(organizationId: OrganizationId, appInstance: UpsertApplicationInstanceRequest): ConnectionIO[Int] = {
    val deletePreviousPolicies =
      sql"""DELETE FROM cdk_admin.app_instances_policies WHERE app_instance_name = ${appInstance.name} AND organization_id = $organizationId""".update.run
    val insertNewPolicies =
      update
        .Update[(OrganizationId, ResourceName, ResourceName, String)]("INSERT INTO cdk_admin.app_instances_policies (organization_id, app_instance_name, policy_name, policy_kind) VALUES (?, ?, ?, ?)")
        .updateMany(appInstance.topicPoliciesRef.map(policyName => (organizationId, appInstance.name, policyName, TopicKind.entryName)).toList)

    deletePreviousPolicies *> insertNewPolicies
  }

  /**
   * Replaces the resources keyed by instance name, application and cluster. The Int result counts
   * only the inserted rows.
   */
  private def upsertResources(appInstance: UpsertApplicationInstanceRequest): ConnectionIO[Int] = {
    val deletePreviousResources =
      sql"""DELETE FROM cdk_admin.app_instance_resources WHERE app_instance_name = ${appInstance.name} AND application_name = ${appInstance.application} AND cluster_id = ${appInstance.cluster}""".update.run

    val insertResourceQuery =
      "INSERT INTO cdk_admin.app_instance_resources (app_instance_name, application_name, cluster_id, name, type, pattern_type, connect_cluster) VALUES (?, ?, ?, ?, ?, ?, ?)"
    val insertNewResources = update
      .Update[(ResourceName, ResourceName, ClusterId, String, ResourceType, ResourcePatternType, Option[KafkaConnectSlug])](insertResourceQuery)
      .updateMany(appInstance.resources.toList.map(r => (appInstance.name, appInstance.application, appInstance.cluster, r.name, r.`type`, r.patternType, r.connectCluster)))

    deletePreviousResources *> insertNewResources
  }

  /**
   * Policies are grouped per instance name within the organization, and resources per
   * (application, instance, cluster) across all organizations. The LEFT JOINs give NULL
   * aggregates, and so None, for instances with no policies or resources. The organization filter
   * applies to the shared cluster's organization.
   */
  private def selectApplicationInstances(organizationId: OrganizationId): Fragment = {
    val PoliciesGroupByInstances =
      sql"""
      SELECT ip.app_instance_name, JSON_AGG(json_build_object('name', ip.policy_name, 'kind', ip.policy_kind)) policies_refs
      FROM cdk_admin.app_instances_policies ip
      WHERE ip.organization_id = $organizationId
      GROUP BY ip.app_instance_name
    """
    val AppResourceByInstances =
      sql"""
      SELECT air.application_name, air.app_instance_name, air.cluster_id, JSON_AGG(json_build_object('name', air.name, 'type', air.type, 'patternType', air.pattern_type, 'connectCluster', air.connect_cluster)) resources
      FROM cdk_admin.app_instance_resources air
      GROUP BY (air.application_name, air.app_instance_name, air.cluster_id)"""

    sql"""SELECT ai.name, ai.application_name, ai.service_account, sc.technical_id, pgi.policies_refs, air.resources
          FROM cdk_admin.app_instances ai
          INNER JOIN cdk_admin.shared_clusters sc ON ai.cluster_id = sc.id
          LEFT JOIN ($PoliciesGroupByInstances) pgi ON ai.name = pgi.app_instance_name
          LEFT JOIN ($AppResourceByInstances) air ON ai.name = air.app_instance_name AND ai.application_name = air.application_name AND ai.cluster_id = air.cluster_id
          WHERE sc.organization_id = $organizationId"""
  }

  /**
   * Counts instances across all organizations.
   */
  override def countAll(): UIO[Int] = run(sql"select count(*) from cdk_admin.app_instances".query[Int].unique)
}

object PostgresApplicationInstanceRepository {

  /**
   * Field order must match the SELECT columns: name, application_name, service_account,
   * technical_id, policies_refs, resources.
   */
  final private[postgres] case class SelectApplicationResult(
      name: ResourceName,
      application: ResourceName,
      serviceAccount: Option[String],
      cluster: ClusterSlug,
      topicPolicyRef: Option[SelectApplicationResult.PolicyRefFromJson],
      resources: Option[SelectApplicationResult.ResourceFromJson]
  ) {

    def toApplicationInstance: ApplicationInstance =
      ApplicationInstance(
        name = name,
        application = application,
        serviceAccount = serviceAccount,
        cluster = cluster,
        // only topic policies are kept
        policies = topicPolicyRef.map(_.values).getOrElse(Set.empty).collect { case (ApplicationPolicyKind.TopicKind, r) =>
          r
        },
        resources = resources.map(c => SortedSet.from(c.values)).getOrElse(SortedSet.empty)
      )
  }

  private[postgres] object SelectApplicationResult {

    final case class PolicyRefFromJson(values: Set[(ApplicationPolicyKind, ResourceName)])
    final case class ResourceFromJson(values: Set[ResourceWithOwnership])

    object PolicyRefFromJson {
      /**
       * Reads the jsonb column as Json and decodes it as a list of kind/name objects. A decoding
       * failure's message becomes the column read error through temap. Duplicate pairs collapse in
       * the Set.
       */
      implicit val policyRefFromJsonGet: Get[PolicyRefFromJson] =
        Get[Json]
          .temap(json => decodePolicies.apply(json.hcursor).left.map(_.message))
          .map(_.toSet)
          .map(PolicyRefFromJson.apply)

      /**
       * Each element must have both a "kind" and a "name" field, or the whole list fails to
       * decode.
       */
      private def decodePolicies: Decoder[List[(ApplicationPolicyKind, ResourceName)]] = Decoder.decodeList(Decoder.instance(c =>
        for {
          kind <- c.get[ApplicationPolicyKind]("kind")
          name <- c.get[ResourceName]("name")
        } yield (kind, name)
      ))
    }

    object ResourceFromJson {
      /**
       * Decodes the aggregated resources array straight into a Set of ResourceWithOwnership, with
       * decoding failures reported as messages through temap.
       */
      implicit val resourceFromJsonGet: Get[ResourceFromJson] =
        Get[Json]
          .temap(json => json.as[Set[ResourceWithOwnership]].left.map(_.message))
          .map(ResourceFromJson.apply)
    }

  }

  /** Construct ZLayer from needed dependencies.
    */
  val layer: ZLayer[AdminDataSource, Nothing, PostgresApplicationInstanceRepository] =
    // Takes the datasource from AdminDataSource and wraps the resulting Database in the
    // repository.
    DoobieUtils.buildLayer((dataSource: AdminDataSource) => dataSource.datasource, database => new PostgresApplicationInstanceRepository(database))

}
