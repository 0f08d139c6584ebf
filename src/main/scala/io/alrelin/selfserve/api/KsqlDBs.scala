/*
 * Serves get, list, delete, apply and dry-run apply for the ksqlDB servers of a cluster, each
 * named by its slug within that cluster. Handlers take the cluster from the parent path, and named
 * matches servers by slug. Delete and apply compute the cluster's new set of ksqlDB servers and
 * pass it, with the unchanged Kafka Connect servers, to replaceServers. Apply compares the stored
 * and requested server without ids and writes only when it is not a dry run and something changed.
 */
package io.alrelin.selfserve.api

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, SegmentInterceptorService, Version}
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KsqlDB.{KsqlDBId, KsqlDBSlug}
import io.alrelin.core.domain.cluster.{KsqlDB, KsqlDBSecurity, KsqlDBWithId}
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
 * The KsqlDBCluster kind (console v2): a ksqlDB server of a cluster, named by its slug within
 * the cluster, under `cluster/{cluster}/ksqldb-cluster`. Applying or deleting
 * one stores the cluster again with its new set of servers.
 */
object KsqlDBs {

  final case class KsqlDBMetadata(name: ResourceName, cluster: ResourceName) derives ConfiguredCodec, Schema
  final case class KsqlDBSpec(
      displayName: NonEmptyString,
      url: NonEmptyString,
      security: KsqlDBSecurity = KsqlDBSecurity.KsqlDBNoSecurity,
      headers: Map[String, String] = Map.empty,
      ignoreUntrustedCertificate: Boolean = false
  ) derives ConfiguredCodec, Schema

  object endpoints {
    type ServiceEnv = KafkaClusterService & PlatformPermissionService
    type Env        = ServiceEnv & AuthenticationChecker & SegmentInterceptorService

    /**
     * A ksqlDB server matches when the string value of its slug equals name.
     */
    private def named(name: ResourceName)(k: KsqlDBWithId) = (k.slug: NonEmptyString).value == name

    /**
     * The path's cluster fills metadata.cluster, and the server's name field becomes displayName.
     */
    private def toOutput(cluster: ResourceName)(k: KsqlDBWithId) =
      (KsqlDBMetadata(ResourceName.unsafe((k.slug: NonEmptyString).value), cluster), KsqlDBSpec(k.name, k.url, k.security, k.headers, k.ignoreUntrustedCertificate))

    /**
     * An invisible cluster and an unknown server both give None.
     */
    private def get(caller: ApiCaller)(cluster: ResourceName, name: ResourceName) =
      require(caller, PlatformConnectionsRead, PlatformResource.Platform) *>
        visibleCluster(caller, cluster).map(_.flatMap(_.ksqlDBs.find(named(name))).map(toOutput(cluster)))

    /**
     * An unknown cluster fails with not found, whereas get answers None.
     */
    private def list(caller: ApiCaller)(cluster: ResourceName) =
      require(caller, PlatformConnectionsRead, PlatformResource.Platform) *>
        visibleCluster(caller, cluster)
          .someOrFail(notFound(s"Cluster $cluster not found"))
          .map(_.ksqlDBs.toList.map(toOutput(cluster)))

    /**
     * Only an existing server leads to replaceServers; otherwise false is returned and nothing is
     * stored.
     */
    private def delete(caller: ApiCaller)(cluster: ResourceName, name: ResourceName): ZIO[ServiceEnv, ErrorInfo, Boolean] =
      for {
        _      <- require(caller, PlatformConnectionsEdit, PlatformResource.Platform)
        c      <- SelfServeSupport.cluster(caller, cluster)
        exists  = c.ksqlDBs.exists(named(name))
        _      <- replaceServers(caller, c, c.kafkaConnects, c.ksqlDBs.filterNot(named(name))).when(exists)
      } yield exists

    private def upsert(dry: Boolean)(caller: ApiCaller)(
        cluster: ResourceName,
        metadata: KsqlDBMetadata,
        spec: KsqlDBSpec
    ): ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
      for {
        // A body whose cluster differs from the path is refused before any rights check.
        _    <- ZIO.fail(badRequest(s"metadata.cluster ${metadata.cluster} is not the cluster of the path, $cluster")).when(metadata.cluster != cluster)
        _    <- require(caller, PlatformConnectionsEdit, PlatformResource.Platform)
        slug <- ZIO.fromEither(NonEmptyString.from(metadata.name)).mapBoth(_ => badRequest("The name must not be empty"), KsqlDBSlug.wrap)
        c    <- SelfServeSupport.cluster(caller, cluster)
        before = c.ksqlDBs.find(named(metadata.name))
        // KsqlDB has no labels, so the new value is built from the request alone, with url placed
        // before slug.
        after  = KsqlDB(spec.url, slug, spec.displayName, spec.security, spec.headers, spec.ignoreUntrustedCertificate)
        // Ids are dropped from the stored server before comparing, so an identical re-apply
        // answers NotChanged.
        result = upsertResult(before.map(_.withoutId), after)
        // Runs only on a real apply that changes something; the stored id is reused, or
        // KsqlDBId.random makes one for a new server, after the old entry is removed.
        _ <- (for {
               id <- before.fold(KsqlDBId.random)(b => ZIO.succeed(b.id))
               _  <- replaceServers(caller, c, c.kafkaConnects, c.ksqlDBs.filterNot(named(metadata.name)) + after.withId(id))
             } yield ()).unless(dry || result == UpsertResult.NotChanged)
      } yield result

    /**
     * The parent path is cluster/{cluster}/ followed by this kind's name, with my-cluster as the
     * example cluster.
     */
    private val api = ApiV2Endpoints
      .kind(ResourceKind.KsqlDBCluster)
      .version(Version.V2)
      .metadata(KsqlDBMetadata(ResourceName.unsafe("my-ksqldb"), ResourceName.unsafe("my-cluster")))
      .spec(KsqlDBSpec(NonEmptyString.unsafeFrom("My ksqlDB"), NonEmptyString.unsafeFrom("http://ksqldb:8088")))
      .requirePermissions(Set(PlatformConnectionsEdit))
      .parent(
        endpoint.in("cluster" / path[ResourceName]("cluster") / ResourceKind.KsqlDBCluster.redocResourceName),
        ResourceName.unsafe("my-cluster")
      )
      .serverLogic[ServiceEnv](get, list, delete, upsert(dry = false), upsert(dry = true))

    def getPublicEndpoint[R <: Env](): List[ZServerEndpoint[R, Any]] = api.getPublicEndpoint[R]
  }
}
