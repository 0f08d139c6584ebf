/*
 * Serves the version-2 HTTP endpoints for Kafka cluster connections as Tapir ZIO server endpoints
 * under the "clusters" route group. Each endpoint except the keystore import goes through
 * SecuredEndpoints.requirePermission. Each of those passes a getOrganizationId that reads the
 * organization id from the first input element, plus the Platform resource and a permission, and
 * then receives the authenticated user and decoded input in its handler. Handlers call
 * KafkaClusterService or ApiLogic, map domain values to V2 response DTOs, and turn failures into
 * error responses with errorInfo.
 */
package io.alrelin.admin.api.server.clusters

import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.api.endpoints.SecuredEndpoints
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.api.server.clusters.ApiLogic.{createClusterLogic, updateClusterLogic}
import io.alrelin.admin.api.server.clusters.ErrorEncoders.importErrorEncoder
import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.admin.service.{CheckAccess, KafkaClusterService, KeyStoreCodec}
import io.alrelin.api.public.dtos.clusters.endpoints.ClusterPartialListFilter
import io.alrelin.api.public.dtos.clusters.endpoints.ClusterPartialListFilter.Accessible
import io.alrelin.api.public.dtos.clusters.{endpoints => clusterEndpoints, _}
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.service.platform.PlatformPermission._
import io.alrelin.core.service.platform.Resource.Platform
import io.alrelin.core.service.platform.codecs.resourcePlatformCodec
import sttp.tapir.ztapir.{ZServerEndpoint, _}
import zio.ZIO

object RoutesV2 extends TapirRoutes("clusters") {

  /**
   * Union of services the endpoints may draw on; handlers reach KafkaClusterService through
   * ZIO.serviceWithZIO.
   */
  type Env = AuthService & KafkaClusterService & CheckAccess

  val createCluster: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(clusterEndpoints.v2.createCluster)(
      getOrganizationId = input => ZIO.succeed(input._1),
      resource = Platform,
      permission = PlatformConnectionsCreate
    ) { case (authUser, _, (organizationId, request)) =>
      // The User pairs the caller's email with the organization id from the request, so the
      // cluster is created within that organization.
      createClusterLogic(User(authUser.email, organizationId), request)
    }

  val updateCluster: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(clusterEndpoints.v2.updateCluster)(
      getOrganizationId = input => ZIO.succeed(input._1),
      resource = Platform,
      permission = PlatformConnectionsEdit
    ) { case (authUser, _, (organizationId, clusterId, request)) =>
      // clusterId comes from the input tuple, and the acting user is built the same way as in
      // createCluster.
      updateClusterLogic(clusterId, User(authUser.email, organizationId), request)
    }

  val deleteCluster: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(clusterEndpoints.v2.deleteCluster)(
      getOrganizationId = input => ZIO.succeed(input._1),
      resource = Platform,
      permission = PlatformConnectionsDelete
    ) { case (authUser, _, (organizationId, clusterId)) =>
      // errorInfo converts a failed deletion into the endpoint's error output using the imported
      // encoder.
      ZIO.serviceWithZIO[KafkaClusterService](_.delete(clusterId, User(authUser.email, organizationId))).errorInfo
    }

  val getCluster: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(clusterEndpoints.v2.getCluster)(
      getOrganizationId = input => ZIO.succeed(input._1),
      resource = Platform,
      permission = PlatformConnectionsRead
    ) { case (authUser, _, (organizationId, clusterId)) =>
      // get takes email and organization as separate arguments; errorInfo is applied before
      // mapping, so only successes reach fromDomain.
      ZIO
        .serviceWithZIO[KafkaClusterService](_.get(clusterId, authUser.email, organizationId))
        .errorInfo
        .map(KafkaClusterResponseV2.fromDomain)
    }

  val getClusters: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(clusterEndpoints.v2.getClusters)(
      getOrganizationId = { case (organizationId, _) => ZIO.succeed(organizationId) },
      resource = Platform,
      permission = PlatformConnectionsRead
    ) { case (authUser, _, (organizationId, clusterSlug)) =>
      // Lists clusters the caller can see, with clusterSlug passed through unchanged to optionally
      // narrow the result.
      ZIO
        .serviceWithZIO[KafkaClusterService](_.listClusterVisibleByUser(authUser.email, organizationId, clusterSlug))
        .map(list => list.map(KafkaClusterResponseV2.fromDomain))
        .errorInfo
    }

  val getPartialClusters: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(clusterEndpoints.v2.getPartialClusters)(
      getOrganizationId = { case (organizationId, _, _) => ZIO.succeed(organizationId) },
      resource = Platform,
      permission = PlatformConnectionsPartialread
    ) { case (authUser, _, (organizationId, clusterSlug, filter)) =>
      (clusterSlug, filter) match {
        // A present slug always takes this branch whatever the filter. For example, (Some(slug),
        // Some(All)) ignores All and returns only user-visible clusters.
        case (Some(_), _) | (None, Some(Accessible)) | (None, None) =>
          ZIO
            .serviceWithZIO[KafkaClusterService](_.listClusterVisibleByUser(authUser.email, organizationId, clusterSlug))
            .map(list => list.map(result => KafkaClusterPartialResponseV2.from(KafkaClusterResponseV2.fromDomain(result))))
            .errorInfo

        // With no slug and filter All, every cluster of the organization is listed regardless of
        // user visibility. Each is reduced to its partial form via the full V2 response.
        case (None, Some(ClusterPartialListFilter.All)) =>
          ZIO
            .serviceWithZIO[KafkaClusterService](_.listClusters(ListClustersFilter(Some(organizationId), None)))
            .map(list => list.map(result => KafkaClusterPartialResponseV2.from(KafkaClusterResponseV2.fromDomain(result))))
            .errorInfo
      }
    }

  /**
   * Only authenticates the caller; no organization or permission check is made.
   */
  val jksImport: ZServerEndpoint[Env, Any] =
    clusterEndpoints.v2.importJks
      .zServerSecurityLogic(SecuredEndpoints.authValidation)
      .serverLogic(_ => {
        case (_, request) =>
          // Decodes the uploaded keystore body using the store and password keys, then wraps the
          // returned key and certificates in ImportJksResponse.
          KeyStoreCodec
            .importJksFile(
              request.jksFile.body,
              request.storeKey,
              request.passwordKey
            )
            .map { case (key, certificates) => ImportJksResponse(key, certificates) }
            .errorInfo
      })

  /**
   * Collects all seven endpoints defined above for TapirRoutes.
   */
  override val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    createCluster,
    updateCluster,
    deleteCluster,
    getCluster,
    getClusters,
    getPartialClusters,
    jksImport
  )
}
