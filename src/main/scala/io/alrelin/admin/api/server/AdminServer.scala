/*
 * Gathers the admin API's Tapir ZIO server endpoints from many route modules into two flat lists,
 * one internal and one public, all typed against a single caller-chosen environment R. R is
 * bounded by AdminAppEnv, a compound of the modules' Env types, so one environment value has to
 * serve every endpoint in both lists. The public list also depends on the FeatureFlags passed in:
 * the SQL endpoints are appended only when kafkaSql is on.
 */
package io.alrelin.admin.api.server

import io.alrelin.admin.api.server.alerting.{Routes => alerting_routes}
import io.alrelin.admin.api.server.auditlog.{Routes => auditlog_routes}
import io.alrelin.admin.api.server.groups.{PublicApiRoutes => groups_publicApi_routes, Routes => groups_routes}
import io.alrelin.admin.api.server.organizations.{Routes => organizations_routes}
import io.alrelin.admin.api.server.permissions.v4.{Routes => permissions_v4_routes}
import io.alrelin.admin.api.server.roles.{Routes => roles_routes}
import io.alrelin.admin.api.server.users.{Routes => users_routes}
import io.alrelin.admin.api.server.clusters.{PublicApiRoutes => clusters_publicApi_routes, RoutesV2 => clusters_routesV2}
import io.alrelin.admin.api.server.debug.{PublicApiRoutes => debug_publicApi_routes, Routes => debug_routes}
import io.alrelin.admin.api.server.licenses.{Routes => licenses_routes}
import io.alrelin.admin.api.server.technicalids.{Routes => technicalids_routes}
import io.alrelin.admin.api.server.certificates.{PublicApiRoutes => certificates_publicApi_routes, Routes => certificates_routes}
import io.alrelin.admin.api.server.hook.{Routes => hook_routes}
import io.alrelin.admin.api.server.platform.{Routes => platform_routes}
import io.alrelin.admin.api.server.tokens.{PublicApiTokenRoutes => tokens_PublicApiToken_routes, Routes => tokens_routes}
import io.alrelin.admin.api.server.datamasking.{Routes => datamasking_routes}
import io.alrelin.selfserve.api.ApplicationGroups.{endpoints => applicationGroups_endpoints}
import io.alrelin.selfserve.api.Applications.{endpoints => applications_endpoints}
import io.alrelin.selfserve.api.ApplicationInstances.{endpoints => applicationInstances_endpoints}
import io.alrelin.selfserve.api.ApplicationInstancePermissions.{endpoints => applicationInstancePermissions_endpoints}
import io.alrelin.selfserve.api.{Catalogs => selfserve_Catalogs}
import io.alrelin.selfserve.api.Connectors.{endpoints => connectors_endpoints}
import io.alrelin.selfserve.api.KafkaClusters.{endpoints => kafkaClusters_endpoints}
import io.alrelin.selfserve.api.KafkaConnects.{endpoints => kafkaConnects_endpoints}
import io.alrelin.selfserve.api.KsqlDBs.{endpoints => ksqlDBs_endpoints}
import io.alrelin.selfserve.api.Subjects.{endpoints => subjects_endpoints}
import io.alrelin.selfserve.api.TopicPolicies.{endpoints => topicPolicies_endpoints}
import io.alrelin.selfserve.api.{Topics => selfserve_Topics}
import io.alrelin.sql.api.IndexedTopics
import io.alrelin.sql.api.IndexedTopics.{endpoints => sql_IndexedTopics_endpoints}
import io.alrelin.config.FeatureFlags
import io.alrelin.sql.api.RunSql
import sttp.tapir.ztapir.ZServerEndpoint

object AdminServer {

  /**
   * The alias that callers bound R by; with the trailing comment, it is the single place where
   * further route environments get joined in.
   */
  type AdminAppEnv = RoutesEnv // Add your route env here

  // These environments are required by the different routes
  type RoutesEnv =
    // An intersection type: a type satisfies it only if it is a subtype of every Env listed, so
    // whatever layer runs the endpoints must provide all of these services together. It mixes Env
    // members from internal, public and selfserve modules, including users.PublicApiRoutes.Env and
    // debug.PublicApiRoutes.Env, which back public rather than internal endpoints.
    alerting_routes.Env
      with auditlog_routes.Env
      with groups_routes.Env
      with organizations_routes.Env
      with permissions_v4_routes.Env
      with roles_routes.Env
      with users_routes.Env
      with debug_routes.Env
      with users.PublicApiRoutes.Env
      with clusters_routesV2.Env
      with licenses_routes.Env
      with technicalids_routes.Env
      with certificates_routes.Env
      with hook_routes.Env
      with platform_routes.Env
      with tokens_routes.Env
      with datamasking_routes.Env
      with onboarding.Routes.Env
      with applications_endpoints.Env
      with applicationInstances_endpoints.Env
      with applicationInstancePermissions_endpoints.Env
      with topicPolicies_endpoints.Env
      with selfserve_Topics.endpoints.Env
      with subjects_endpoints.Env
      with applicationGroups_endpoints.Env
      with selfserve_Catalogs.Env
      with kafkaClusters_endpoints.Env
      with kafkaConnects_endpoints.Env
      with ksqlDBs_endpoints.Env
      with connectors_endpoints.Env
      with sql_IndexedTopics_endpoints.Env
      with RunSql.Env
      with labels.Routes.Env
      with debug.PublicApiRoutes.Env

  /**
   * Builds the internal endpoint list by concatenating each module's endpoints in the order
   * written, so the result keeps that order. It takes no feature flags, so every module here is
   * always included.
   */
  def internalEndpoints[R <: AdminAppEnv]: List[ZServerEndpoint[R, Any]] =
    // Admin route modules contribute through widenedTo[R], while selfserve and SQL modules use
    // their own internal-endpoint accessors. IndexedTopics.internalEndpoints is appended further
    // down with no kafkaSql check, unlike the IndexedTopics public endpoints.
    alerting_routes.widenedTo[R] // Add your routes here
      ++ auditlog_routes.widenedTo[R]
      ++ groups_routes.widenedTo[R]
      ++ organizations_routes.widenedTo[R]
      ++ permissions_v4_routes.widenedTo[R]
      ++ roles_routes.widenedTo[R]
      ++ users_routes.widenedTo[R]
      ++ clusters_routesV2.widenedTo[R]
      ++ licenses_routes.widenedTo[R]
      ++ technicalids_routes.widenedTo[R]
      ++ certificates_routes.widenedTo[R]
      ++ hook_routes.widenedTo[R]
      ++ platform_routes.widenedTo[R]
      ++ tokens_routes.widenedTo[R]
      ++ datamasking_routes.widenedTo[R]
      ++ onboarding.Routes.widenedTo[R]
      ++ debug_routes.widenedTo[R]
      ++ applications_endpoints.getInternalEndpoint[R]()
      ++ applicationInstances_endpoints.getInternalEndpoint[R]()
      ++ applicationInstancePermissions_endpoints.getInternalEndpoint[R]()
      ++ selfserve_Catalogs.internalEndpoints[R]()
      ++ selfserve_Topics.internalEndpoints[R]()
      ++ IndexedTopics.internalEndpoints[R]()
      ++ labels.Routes.widenedTo[R]

  /**
   * Builds the public endpoint list in the same concatenated way, with the FeatureFlags forwarded
   * only to the SQL helper at the end.
   */
  def publicEndpoints[R <: AdminAppEnv](featureFlags: FeatureFlags): List[ZServerEndpoint[R, Any]] =
    // The PublicApi route objects come first, followed by the selfserve public endpoints; Catalogs
    // contributes through endpoints[R]() rather than a getPublicEndpoint accessor.
    tokens_PublicApiToken_routes.widenedTo[R] ++ groups_publicApi_routes.widenedTo[R] ++ clusters_publicApi_routes.widenedTo[R] ++ certificates_publicApi_routes.widenedTo[
      R
    ] ++ users.PublicApiRoutes.widenedTo[R] ++ debug_publicApi_routes.widenedTo[R] ++
      applications_endpoints.getPublicEndpoint[R]() ++
      applicationInstances_endpoints.getPublicEndpoint[R]() ++
      applicationInstancePermissions_endpoints.getPublicEndpoint[R]() ++
      applicationGroups_endpoints.getPublicEndpoint[R]() ++
      topicPolicies_endpoints.getPublicEndpoint[R]() ++
      selfserve_Topics.endpoints.getPublicEndpoint[R]() ++
      subjects_endpoints.getPublicEndpoint[R]() ++
      connectors_endpoints.getPublicEndpoint[R]() ++
      kafkaClusters_endpoints.getPublicEndpoint[R]() ++
      kafkaConnects_endpoints.getPublicEndpoint[R]() ++
      ksqlDBs_endpoints.getPublicEndpoint[R]() ++
      selfserve_Catalogs.endpoints[R]() ++
      sqlFeatureFlippedRoutes[R](featureFlags)

  /**
   * Picks the SQL public endpoints, RunSql and IndexedTopics, according to one flag, so the public
   * list can change between runs without any change to the route modules themselves.
   */
  private def sqlFeatureFlippedRoutes[R <: AdminAppEnv](featureFlags: FeatureFlags): List[ZServerEndpoint[R, Any]] =
    // When kafkaSql is true, the two SQL modules' public endpoints are appended. When it is false,
    // the public list is just the eighteen contributions above.
    if (featureFlags.kafkaSql) {
      RunSql.getPublicEndpoint[R]() ++
        sql_IndexedTopics_endpoints.getPublicEndpoint[R]()
    } else {
      // Returning an empty list rather than failing means that with the flag off the SQL routes
      // are simply absent from the public list.
      List.empty
    }

}
