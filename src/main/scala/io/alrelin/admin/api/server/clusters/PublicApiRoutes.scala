/*
 * Exposes the public cluster API by binding four endpoint definitions from the shared public API
 * module to KafkaClusterService calls. Each handler receives the caller's token through publicApi,
 * calls the service from the ZIO environment and maps failures with errorInfo. Where a result is
 * returned, domain clusters are converted to PublicKafkaClusterResponse. The endpoints list
 * registers the handlers, and Env names the services that must be provided to run them.
 */
package io.alrelin.admin.api.server.clusters

import io.alrelin.api.public.clusters
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.dtos.clusters.PublicKafkaClusterResponse
import sttp.tapir.ztapir.ZServerEndpoint
import zio.ZIO

object PublicApiRoutes extends TapirRoutes:

  /**
   * Optional request collections default to empty sets, and ignoreUntrustedCertificate defaults to
   * false. The two None arguments and the literal true are fixed for every public-API upsert, so
   * callers cannot set them.
   */
  def upsertCluster: ZServerEndpoint[Env, Any] =
    clusters.upsertCluster.publicApi(token =>
      (clusterSlug, request) =>
        ZIO
          .serviceWithZIO[KafkaClusterService](
            _.upsert(
              token,
              clusterSlug,
              request.name,
              request.bootstrapServers,
              request.properties,
              request.color,
              request.icon,
              request.schemaRegistry.map(_.toDomain),
              request.kafkaConnects.map(_.map(_.toKafkaConnectWitoutLabel)).getOrElse(Set.empty),
              request.ignoreUntrustedCertificate.getOrElse(false),
              None,
              None,
              request.amazonSecurity,
              true,
              request.kafkaFlavor,
              request.ksqlDBs.map(_.map(_.toDomain)).getOrElse(Set.empty)
            )
          )
          .errorInfo
          .map(PublicKafkaClusterResponse.fromDomain)
    )

  /**
   * Lookups use only the token's organizationId, while upsert and delete pass the whole token.
   */
  def getCluster: ZServerEndpoint[Env, Any] =
    clusters.getCluster.publicApi(token =>
      clusterSlug =>
        ZIO
          .serviceWithZIO[KafkaClusterService](_.get(clusterSlug, token.organizationId))
          .errorInfo
          .map(PublicKafkaClusterResponse.fromDomain)
    )

  def getClusters: ZServerEndpoint[Env, Any] =
    clusters.getClusters.publicApi(token =>
      _ =>
        ZIO
          .serviceWithZIO[KafkaClusterService](_.listOrganizationClusters(token.organizationId))
          .errorInfo
          .map(clusters => clusters.map(PublicKafkaClusterResponse.fromDomain))
    )

  def deleteCluster: ZServerEndpoint[Env, Any] =
    clusters.deleteCluster.publicApi(token =>
      clusterSlug => ZIO.serviceWithZIO[KafkaClusterService](_.delete(clusterSlug, token)).errorInfo
    )

  /**
   * A handler left out of this list is not served.
   */
  protected override val endpoints = List(upsertCluster, getCluster, getClusters, deleteCluster)

  type Env = AuthenticationChecker & KafkaClusterService & SegmentInterceptorService
