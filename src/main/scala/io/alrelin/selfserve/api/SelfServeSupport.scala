package io.alrelin.selfserve.api

import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.{KafkaCluster, KafkaConnectWithId, KsqlDBWithId}
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.selfserve.{ApplicationInstancePermission, PatternType, ResourceType, ResourceWithOwnership}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.{Check, PlatformPermission, PlatformPermissionService, Resource as PlatformResource}
import io.circe.derivation.Configuration
import sttp.tapir.Schema
import zio.ZIO

/** What the self-serve endpoint objects share: JSON settings, permission checks, upsert results and resource patterns. */
private[api] object SelfServeSupport {

  /** Fields left out of a manifest take their default value. */
  given selfServeJson: Configuration = Configuration.default.withDefaults

  given Schema[ResourceType]                             = sttp.tapir.codec.enumeratum.schemaForEnumEntry(using ResourceType)
  given Schema[PatternType]                              = sttp.tapir.codec.enumeratum.schemaForEnumEntry(using PatternType)
  given Schema[ApplicationInstancePermission.Permission] =
    sttp.tapir.codec.enumeratum.schemaForEnumEntry(using ApplicationInstancePermission.Permission)
  given Schema[ResourceWithOwnership] = Schema.derived

  def allowed(caller: ApiCaller, permission: PlatformPermission, resource: PlatformResource): ZIO[PlatformPermissionService, ErrorInfo, Boolean] =
    Check
      .that(caller)
      .hasPermission(permission)
      .onResource(resource)
      .hasAllPermissions
      .mapError(e => ErrorInfo.ServerError("Could not check permission", Some(e.getMessage)))

  /** Fails with Forbidden unless the caller holds the permission on the resource. */
  def require(caller: ApiCaller, permission: PlatformPermission, resource: PlatformResource): ZIO[PlatformPermissionService, ErrorInfo, Unit] =
    allowed(caller, permission, resource).flatMap(ok =>
      ZIO.fail(ErrorInfo.Forbidden("Forbidden", Some(s"Missing permission ${permission.entryName} on ${resource.toCRN}"))).unless(ok).unit
    )

  def application(name: ResourceName): PlatformResource = PlatformResource.GovernanceApplication(name)

  /** The items of the applications the caller may read. */
  def readable[A](caller: ApiCaller, items: List[A])(app: A => ResourceName): ZIO[PlatformPermissionService, ErrorInfo, List[A]] =
    ZIO
      .foreach(items.map(app).distinct)(a => allowed(caller, PlatformPermission.GovernanceApplicationsRead, application(a)).map(a -> _))
      .map(_.toMap)
      .map(ok => items.filter(i => ok(app(i))))

  /** What an upsert of `after` over `before` does. */
  def upsertResult[A](before: Option[A], after: A): UpsertResult = before match {
    case None                  => UpsertResult.Created
    case Some(b) if b == after => UpsertResult.NotChanged
    case Some(_)               => UpsertResult.Updated
  }

  def badRequest(message: String): ErrorInfo = ErrorInfo.BadRequest("Bad request", Some(message))
  def notFound(message: String): ErrorInfo   = ErrorInfo.NotFound("Not found", Some(message))
  def conflict(message: String): ErrorInfo   = ErrorInfo.Conflict("Conflict", Some(message))

  /** A resource name (literal or prefix) of one kind, in one Kafka Connect server for connectors. */
  final case class Pattern(kind: ResourceType, name: String, patternType: PatternType, connect: Option[String]) {

    /** Whether some resource can match both patterns. */
    def overlaps(other: Pattern): Boolean = covers(other) || other.covers(this)

    /** Whether every resource the other pattern matches is matched by this one. */
    def covers(other: Pattern): Boolean =
      kind == other.kind && connect == other.connect && (patternType match {
        case PatternType.LITERAL  => other.patternType == PatternType.LITERAL && other.name == name
        case PatternType.PREFIXED => other.name.startsWith(name)
      })
  }

  object Pattern {
    def of(r: ResourceWithOwnership): Pattern = Pattern(r.`type`, r.name, r.patternType, r.connectCluster.map(_.value))
  }

  // ---- clusters (console kinds) ----

  def slugOf(name: ResourceName): Either[ErrorInfo, ClusterSlug] =
    ClusterSlug.make(name).toEither.left.map(errors => badRequest(s"Invalid cluster name '$name': ${errors.mkString(", ")}"))

  /** The cluster of this name the caller can see, if any. */
  def visibleCluster(caller: ApiCaller, name: ResourceName): ZIO[KafkaClusterService, ErrorInfo, Option[KafkaCluster]] =
    ZIO
      .serviceWithZIO[KafkaClusterService](_.listClusterVisibleByCaller(caller, caller.organizationId, Some(ClusterSlug.fromResourceName(name))))
      .map(_.headOption)
      .errorInfo

  /** The cluster of this name, or NotFound. */
  def cluster(caller: ApiCaller, name: ResourceName): ZIO[KafkaClusterService, ErrorInfo, KafkaCluster] =
    ZIO.serviceWithZIO[KafkaClusterService](_.get(ClusterSlug.fromResourceName(name), caller.organizationId)).errorInfo

  /** Stores the cluster as it is, with these Kafka Connect and ksqlDB servers. */
  def replaceServers(
      caller: ApiCaller,
      c: KafkaCluster,
      kafkaConnects: Set[KafkaConnectWithId],
      ksqlDBs: Set[KsqlDBWithId]
  ): ZIO[KafkaClusterService, ErrorInfo, Unit] =
    ZIO
      .serviceWithZIO[KafkaClusterService](
        _.update(
          caller,
          c.id,
          c.name,
          c.bootstrapServers,
          c.properties,
          c.color,
          c.icon,
          c.schemaRegistry.map(_.schemaRegistry),
          kafkaConnects,
          c.ignoreUntrustedCertificate,
          c.accessCert,
          c.accessKey,
          c.monitoring,
          c.amazonSecurity,
          c.isIndexingEnabled,
          c.kafkaFlavor,
          ksqlDBs
        )
      )
      .errorInfo
      .unit
}
