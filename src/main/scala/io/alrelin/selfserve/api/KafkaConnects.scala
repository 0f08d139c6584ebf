/*
 * Serves get, list, delete, apply and dry-run apply for the Kafka Connect servers of a cluster,
 * each named by its slug within that cluster. Every handler gets the cluster name from the parent
 * path and finds servers by comparing slugs through named. Changes never touch a server on its
 * own: delete and apply build the cluster's new set of Connect servers and pass it, with the
 * unchanged ksqlDB servers, to replaceServers. Apply compares the stored and requested server
 * without ids and writes only on a real, changed apply.
 */
package io.alrelin.selfserve.api

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, SegmentInterceptorService, Version}
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.cluster.{KafkaConnect, KafkaConnectSecurity, KafkaConnectWithId}
import io.alrelin.core.domain.clusters.values.NonEmptyStringInstances.given
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission.{PlatformConnectionsEdit, PlatformConnectionsRead}
import io.alrelin.core.service.platform.{PlatformPermissionService, Resource as PlatformResource}
import io.alrelin.selfserve.api.SelfServeSupport.{*, given}
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema
import sttp.tapir.ztapir.{ZServerEndpoint, *}
import zio.ZIO

/**
 * The KafkaConnectCluster kind (console v2): a Kafka Connect server of a cluster, named by its
 * slug within the cluster, under `cluster/{cluster}/kafka-connect-cluster`. Applying or deleting
 * one stores the cluster again with its new set of servers.
 */
object KafkaConnects {

  final case class KafkaConnectMetadata(name: ResourceName, cluster: ResourceName) derives ConfiguredCodec, Schema
  /**
   * displayName and url must be non-empty, security defaults to no security, and headers to empty.
   */
  final case class KafkaConnectSpec(
      displayName: NonEmptyString,
      url: NonEmptyString,
      security: KafkaConnectSecurity = KafkaConnectSecurity.KafkaConnectNoSecurity,
      headers: Map[String, String] = Map.empty,
      ignoreUntrustedCertificate: Boolean = false
  ) derives ConfiguredCodec, Schema

  object endpoints {
    type ServiceEnv = KafkaClusterService & PlatformPermissionService
    type Env        = ServiceEnv & AuthenticationChecker & SegmentInterceptorService

    /**
     * A server matches when the string value of its slug equals name.
     */
    private def named(name: ResourceName)(k: KafkaConnectWithId) = (k.slug: NonEmptyString).value == name

    /**
     * The cluster name from the path goes into metadata, and the server's name field becomes
     * displayName.
     */
    private def toOutput(cluster: ResourceName)(k: KafkaConnectWithId) =
      (KafkaConnectMetadata(ResourceName.unsafe((k.slug: NonEmptyString).value), cluster), KafkaConnectSpec(k.name, k.url, k.security, k.headers, k.ignoreUntrustedCertificate))

    /**
     * Gives None both for a cluster the caller cannot see and for an unknown server.
     */
    private def get(caller: ApiCaller)(cluster: ResourceName, name: ResourceName) =
      require(caller, PlatformConnectionsRead, PlatformResource.Platform) *>
        visibleCluster(caller, cluster).map(_.flatMap(_.kafkaConnects.find(named(name))).map(toOutput(cluster)))

    /**
     * Unlike get, an unknown cluster fails with not found rather than giving an empty answer.
     */
    private def list(caller: ApiCaller)(cluster: ResourceName) =
      require(caller, PlatformConnectionsRead, PlatformResource.Platform) *>
        visibleCluster(caller, cluster)
          .someOrFail(notFound(s"Cluster $cluster not found"))
          .map(_.kafkaConnects.toList.map(toOutput(cluster)))

    /**
     * Returns whether the server existed; when it did not, e.g. name x on a cluster without x,
     * nothing is written and false is returned.
     */
    private def delete(caller: ApiCaller)(cluster: ResourceName, name: ResourceName): ZIO[ServiceEnv, ErrorInfo, Boolean] =
      for {
        _      <- require(caller, PlatformConnectionsEdit, PlatformResource.Platform)
        c      <- SelfServeSupport.cluster(caller, cluster)
        exists  = c.kafkaConnects.exists(named(name))
        _      <- replaceServers(caller, c, c.kafkaConnects.filterNot(named(name)), c.ksqlDBs).when(exists)
      } yield exists

    private def upsert(dry: Boolean)(caller: ApiCaller)(
        cluster: ResourceName,
        metadata: KafkaConnectMetadata,
        spec: KafkaConnectSpec
    ): ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
      for {
        // Rejected before the permission check when the body names another cluster than the path.
        _    <- ZIO.fail(badRequest(s"metadata.cluster ${metadata.cluster} is not the cluster of the path, $cluster")).when(metadata.cluster != cluster)
        _    <- require(caller, PlatformConnectionsEdit, PlatformResource.Platform)
        // An empty name is a bad request; a non-empty one is wrapped as the new slug.
        slug <- ZIO.fromEither(NonEmptyString.from(metadata.name)).mapBoth(_ => badRequest("The name must not be empty"), KafkaConnectSlug.wrap)
        c    <- SelfServeSupport.cluster(caller, cluster)
        before = c.kafkaConnects.find(named(metadata.name))
        // Labels are not in the spec, so an existing server keeps its labels and a new one starts
        // with none.
        after  = KafkaConnect(slug, spec.url, spec.displayName, spec.security, spec.headers, spec.ignoreUntrustedCertificate, before.fold(Map.empty)(_.labels))
        // Both sides are compared without ids, so re-applying an identical spec answers
        // NotChanged.
        result = upsertResult(before.map(_.withoutId), after)
        // Skipped on a dry run or when nothing changed; an existing server keeps its id and a new
        // one gets KafkaConnectId.random, and the old entry is filtered out before the new one is
        // added.
        _ <- (for {
               id <- before.fold(KafkaConnectId.random)(b => ZIO.succeed(b.id))
               _  <- replaceServers(caller, c, c.kafkaConnects.filterNot(named(metadata.name)) + after.withId(id), c.ksqlDBs)
             } yield ()).unless(dry || result == UpsertResult.NotChanged)
      } yield result

    /**
     * The parent adds cluster/{cluster}/ before this kind's path, which is why every handler takes
     * the cluster as its first argument.
     */
    private val api = ApiV2Endpoints
      .kind(ResourceKind.KafkaConnectCluster)
      .version(Version.V2)
      .metadata(KafkaConnectMetadata(ResourceName.unsafe("my-connect"), ResourceName.unsafe("my-cluster")))
      .spec(KafkaConnectSpec(NonEmptyString.unsafeFrom("My Kafka Connect"), NonEmptyString.unsafeFrom("http://connect:8083")))
      .requirePermissions(Set(PlatformConnectionsEdit))
      .parent(
        endpoint.in("cluster" / path[ResourceName]("cluster") / ResourceKind.KafkaConnectCluster.redocResourceName),
        ResourceName.unsafe("my-cluster")
      )
      .serverLogic[ServiceEnv](get, list, delete, upsert(dry = false), upsert(dry = true))

    def getPublicEndpoint[R <: Env](): List[ZServerEndpoint[R, Any]] = api.getPublicEndpoint[R]
  }
}
