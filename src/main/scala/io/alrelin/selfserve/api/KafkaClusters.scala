/*
 * Serves get, list, delete, apply and dry-run apply for Kafka cluster connections, identified by
 * the cluster slug in metadata.name. Every handler needs a platform-wide connections permission,
 * and KafkaClusterService errors are turned into ErrorInfo with errorInfo. Reads go through
 * visibleCluster or listClusterVisibleByCaller and convert with KafkaClusterForCli.fromKafka.
 * Deleting refuses while application instances are on the cluster, and applying hands the whole
 * cluster to selfServeUpsert, which also handles the dry run.
 */
package io.alrelin.selfserve.api

import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, SegmentInterceptorService, Version}
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.ApplicationInstanceRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterName, ClusterSlug, Color, Icon}
import io.alrelin.core.domain.selfserve.kafkacluster.KafkaClusterForCli
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission.{PlatformConnectionsCreate, PlatformConnectionsDelete, PlatformConnectionsEdit, PlatformConnectionsRead}
import io.alrelin.core.service.platform.{PlatformPermissionService, Resource as PlatformResource}
import io.alrelin.selfserve.api.SelfServeSupport.{*, given}
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema
import sttp.tapir.ztapir.ZServerEndpoint
import zio.ZIO

/**
 * The KafkaCluster kind (console v2): a cluster declared by its slug (`name`), through
 * KafkaClusterService.selfServeUpsert. Its Kafka Connect and ksqlDB servers are kinds of their own.
 */
object KafkaClusters {

  final case class KafkaClusterMetadata(name: ResourceName, labels: Map[LabelKey, String] = Map.empty) derives ConfiguredCodec, Schema
  /**
   * Only displayName and bootstrapServers are required; every other field has a default.
   */
  final case class KafkaClusterSpec(
      displayName: ClusterName,
      bootstrapServers: BootstrapServers,
      properties: Map[String, String] = Map.empty,
      color: Option[Color] = None,
      icon: Option[Icon] = None,
      schemaRegistry: Option[SchemaRegistry] = None,
      ignoreUntrustedCertificate: Boolean = false,
      kafkaFlavor: Option[KafkaFlavor] = None
  ) derives ConfiguredCodec, Schema

  object endpoints {
    type ServiceEnv = KafkaClusterService & ApplicationInstanceRepository & PlatformPermissionService
    type Env        = ServiceEnv & AuthenticationChecker & SegmentInterceptorService

    /**
     * Copies every field of KafkaClusterForCli into metadata and spec, so the output has the same
     * shape as an applied document.
     */
    private def toOutput(c: KafkaClusterForCli) =
      (
        KafkaClusterMetadata(c.name, c.labels),
        KafkaClusterSpec(c.displayName, c.bootstrapServers, c.properties, c.color, c.icon, c.schemaRegistry, c.ignoreUntrustedCertificate, c.kafkaFlavor)
      )

    private def service = ZIO.service[KafkaClusterService]

    /**
     * fromKafka is effectful, so it runs through ZIO.foreach on the Option; a cluster the caller
     * cannot see gives None.
     */
    private def get(caller: ApiCaller)(name: ResourceName) =
      require(caller, PlatformConnectionsRead, PlatformResource.Platform) *>
        visibleCluster(caller, name).flatMap(ZIO.foreach(_)(KafkaClusterForCli.fromKafka)).map(_.map(toOutput))

    /**
     * The None argument goes to listClusterVisibleByCaller as passed; errorInfo maps its failure
     * before each cluster is converted.
     */
    private def list(caller: ApiCaller) =
      require(caller, PlatformConnectionsRead, PlatformResource.Platform) *>
        service
          .flatMap(_.listClusterVisibleByCaller(caller, caller.organizationId, None))
          .errorInfo
          .flatMap(ZIO.foreach(_)(KafkaClusterForCli.fromKafka))
          .map(_.map(toOutput))

    /** A cluster that application instances are on is not deleted. */
    private def delete(caller: ApiCaller)(name: ResourceName): ZIO[ServiceEnv, ErrorInfo, Boolean] =
      // The instance check runs before the service delete, so a cluster in use is never removed,
      // e.g. instances a-dev and b-dev on it give "Cannot delete my-cluster because application
      // instances are on it: a-dev, b-dev". A NotFound from the service answers false instead of
      // failing.
      require(caller, PlatformConnectionsDelete, PlatformResource.Platform) *>
        ZIO
          .serviceWithZIO[ApplicationInstanceRepository](_.list(caller.organizationId, None))
          .map(_.filter(_.cluster == ClusterSlug.fromResourceName(name)).map(_.name))
          .flatMap(names => ZIO.fail(conflict(s"Cannot delete $name because application instances are on it: ${names.mkString(", ")}")).when(names.nonEmpty)) *>
        service
          .flatMap(_.delete(ClusterSlug.fromResourceName(name), caller))
          .as(true)
          .catchSome { case _: KafkaClusterService.NotFound => ZIO.succeed(false) }
          .errorInfo

    private def upsert(dry: Boolean)(caller: ApiCaller)(metadata: KafkaClusterMetadata, spec: KafkaClusterSpec): ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
      for {
        // Fails the request when the name is not a valid slug, and that slug is used for the
        // existence lookup.
        slug    <- ZIO.fromEither(slugOf(metadata.name))
        // Existence decides which permission is needed: a NotFound means false, any other error
        // fails the request, and this runs before the permission check.
        existing <- service.flatMap(_.get(slug, caller.organizationId)).as(true).catchSome { case _: KafkaClusterService.NotFound => ZIO.succeed(false) }.errorInfo
        // Updating a cluster needs PlatformConnectionsEdit, while creating one needs
        // PlatformConnectionsCreate.
        _       <- require(caller, if (existing) PlatformConnectionsEdit else PlatformConnectionsCreate, PlatformResource.Platform)
        cluster  = KafkaClusterForCli(
                     metadata.name,
                     spec.displayName,
                     spec.bootstrapServers,
                     spec.properties,
                     spec.color,
                     spec.icon,
                     spec.schemaRegistry,
                     spec.ignoreUntrustedCertificate,
                     spec.kafkaFlavor,
                     metadata.labels
                   )
        // The dry flag goes through unchanged, so selfServeUpsert alone decides whether to write
        // and what UpsertResult to answer.
        result <- service.flatMap(_.selfServeUpsert(caller, cluster, dry)).errorInfo
      } yield result

    /**
     * Registered under console version V2; the example has only a name, display name and bootstrap
     * servers.
     */
    private val api = ApiV2Endpoints
      .kind(ResourceKind.KafkaCluster)
      .version(Version.V2)
      .metadata(KafkaClusterMetadata(ResourceName.unsafe("my-cluster")))
      .spec(KafkaClusterSpec(ClusterName.unsafe(eu.timepit.refined.types.string.NonEmptyString.unsafeFrom("My cluster")), BootstrapServers.unsafe("kafka:9092")))
      .requirePermissions(Set(PlatformConnectionsEdit))
      .serverLogic[ServiceEnv](get, list, delete, upsert(dry = false), upsert(dry = true))

    /**
     * Only a public endpoint list is exposed for this kind.
     */
    def getPublicEndpoint[R <: Env](): List[ZServerEndpoint[R, Any]] = api.getPublicEndpoint[R]
  }
}
