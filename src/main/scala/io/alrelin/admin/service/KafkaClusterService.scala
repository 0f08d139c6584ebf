/*
 * Defines the contract for managing Kafka cluster records per organization: create, update, upsert
 * by slug, self-serve upsert with a dry-run flag, delete, and lookups. The trait implements
 * several lookup helpers itself. Each one calls an abstract listing method, which fetches every
 * cluster visible to a user, a caller or an organization without a slug filter, and then scans
 * that list in memory for a cluster, Kafka Connect or schema registry. The companion object
 * declares the layer's dependencies and a sealed error family mapped onto console error kinds, and
 * exposes `live` from the implementation.
 */
package io.alrelin.admin.service

import zio._
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository._
import io.alrelin.consoleplus.model._
import io.alrelin.core.domain.auth._
import io.alrelin.core.domain.catalog._
import io.alrelin.core.domain.clusters.values._
import io.alrelin.core.domain.cluster._
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.core.domain.organization._
import io.alrelin.core.domain.selfserve.kafkacluster.KafkaClusterForCli
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.errors._
import io.alrelin.audit.service.AuditLogService
import io.alrelin.devtools.api.common.LanguageExtensions._
import io.alrelin.devtools.api.common.model.BrokerConnectionParams

trait KafkaClusterService {

  /**
   * The cluster id is optional here, unlike in update. `labels` defaults to an empty map, so
   * callers may omit it.
   */
  def create(
      id: Option[ClusterId],
      apiCaller: ApiCaller,
      name: ClusterName,
      bootstrapServers: BootstrapServers,
      properties: Option[KafkaClusterProperties],
      color: Option[Color],
      icon: Option[Icon],
      schemaRegistry: Option[SchemaRegistry],
      kafkaConnects: Set[KafkaConnectWithId],
      ignoreUntrustedCertificate: Boolean,
      accessCert: Option[KafkaAccessCertPem],
      accessKey: Option[KafkaAccessKeyPem],
      monitoring: SubConfiguration[Monitoring],
      clusterSlug: Option[ClusterSlug],
      amazonSecurity: Option[AmazonSecurity],
      isIndexingEnabled: Boolean,
      kafkaFlavor: Option[KafkaFlavor],
      ksqlDBs: Set[KsqlDBWithId],
      labels: Map[LabelKey, String] = Map.empty
  ): IO[KafkaClusterService.Error, KafkaCluster]

  def update(
      apiCaller: ApiCaller,
      id: ClusterId,
      name: ClusterName,
      bootstrapServers: BootstrapServers,
      properties: Option[KafkaClusterProperties],
      color: Option[Color],
      icon: Option[Icon],
      schemaRegistry: Option[SchemaRegistry],
      kafkaConnects: Set[KafkaConnectWithId],
      ignoreUntrustedCertificate: Boolean,
      accessCert: Option[KafkaAccessCertPem],
      accessKey: Option[KafkaAccessKeyPem],
      monitoring: SubConfiguration[Monitoring],
      amazonSecurity: Option[AmazonSecurity],
      isIndexingEnabled: Boolean,
      kafkaFlavor: Option[KafkaFlavor],
      ksqlDBs: Set[KsqlDBWithId]
  ): IO[KafkaClusterService.Error, KafkaCluster]

  /**
   * Keyed by ClusterSlug rather than ClusterId. Unlike create and update, it takes Kafka Connects
   * without labels and KsqlDBs without ids, and it has no monitoring argument.
   */
  def upsert(
      apiCaller: ApiCaller,
      clusterSlug: ClusterSlug,
      name: ClusterName,
      bootstrapServers: BootstrapServers,
      properties: Option[KafkaClusterProperties],
      color: Option[Color],
      icon: Option[Icon],
      schemaRegistry: Option[SchemaRegistry],
      kafkaConnects: Set[KafkaConnectWithoutLabel],
      ignoreUntrustedCertificate: Boolean,
      accessCert: Option[KafkaAccessCertPem],
      accessKey: Option[KafkaAccessKeyPem],
      amazonSecurity: Option[AmazonSecurity],
      isIndexingEnabled: Boolean,
      kafkaFlavor: Option[KafkaFlavor],
      ksqlDBs: Set[KsqlDB]
  ): IO[KafkaClusterService.Error, KafkaCluster]

  /**
   * With `dryMode` set, the caller still receives an UpsertResult describing the outcome.
   */
  def selfServeUpsert(
      apiCaller: ApiCaller,
      kafkaCluster: KafkaClusterForCli,
      dryMode: Boolean
  ): IO[KafkaClusterService.Error, UpsertResult]

  /**
   * Overloaded with the slug-based delete below, so callers can remove a cluster by either key.
   */
  def delete(id: ClusterId, apiCaller: ApiCaller): IO[KafkaClusterService.Error, Unit]

  def delete(id: ClusterSlug, apiCaller: ApiCaller): IO[KafkaClusterService.Error, Unit]

  def get(id: ClusterId, organizationId: OrganizationId): IO[KafkaClusterService.Error, KafkaCluster]

  def getById(id: ClusterId): IO[KafkaClusterService.Error, KafkaCluster]

  def get(id: ClusterSlug, organizationId: OrganizationId): IO[KafkaClusterService.Error, KafkaCluster]

  def get(id: ClusterId, email: Email, organizationId: OrganizationId): IO[KafkaClusterService.Error, KafkaCluster]

  def getConnectionParams(id: ClusterId, organizationId: OrganizationId): IO[KafkaClusterService.Error, BrokerConnectionParams]

  def listClusters(filter: KafkaClusterRepository.ListClustersFilter): IO[KafkaClusterService.Error, List[KafkaCluster]]

  /**
   * byId yields an Option, so a cluster that is absent or not visible to the user gives an empty
   * set instead of a failure.
   */
  def kafkaConnectsByClusterId(
      organizationId: OrganizationId,
      id: ClusterId,
      userEmail: Email
  ): Task[Set[KafkaConnectWithId]] =
    byId(id, organizationId, userEmail)
      .mapC(_.kafkaConnects)
      .someOrElse(Set.empty)

  def listClusterVisibleByUser(
      email: Email,
      organizationId: OrganizationId,
      clusterSlug: Option[ClusterSlug]
  ): IO[KafkaClusterService.Error, List[KafkaCluster]]

  def listClusterVisibleByCaller(
      caller: ApiCaller,
      organizationId: OrganizationId,
      clusterSlug: Option[ClusterSlug]
  ): IO[KafkaClusterService.Error, List[KafkaCluster]]

  def listOrganizationClusters(organizationId: OrganizationId): IO[KafkaClusterService.Error, List[KafkaCluster]]

  /**
   * Fetches every cluster the user can see (slug filter None) and scans for the id. A cluster that
   * exists but is hidden from this user gives None, just as a missing one does.
   */
  def byId(id: ClusterId, organizationId: OrganizationId, userEmail: Email): IO[KafkaClusterService.Error, Option[KafkaCluster]] =
    listClusterVisibleByUser(userEmail, organizationId, None).map(_.find(_.id == id))

  def kafkaConnectById(
      id: KafkaConnectId,
      organizationId: OrganizationId,
      caller: ApiCaller
  ): IO[KafkaClusterService.Error, Option[KafkaConnectWithId]] =
    // Flattens the Kafka Connects of all clusters visible to the caller and returns the first one
    // whose id matches. Visibility is decided by the ApiCaller here, not by an email.
    listClusterVisibleByCaller(caller, organizationId, None).map(_.flatMap(_.kafkaConnects)).map(_.find(_.id == id))

  /**
   * This overload applies no user or caller visibility check. It lists the whole organization's
   * clusters through the repository filter and searches their Kafka Connects.
   */
  def kafkaConnectById(id: KafkaConnectId, organizationId: OrganizationId): Task[Option[KafkaConnectWithId]] = {
    listClusters(KafkaClusterRepository.ListClustersFilter(Some(organizationId), None))
      .map(_.flatMap(_.kafkaConnects).find(_.id == id))
  }

  def registryByClusterId(
      organizationId: OrganizationId,
      id: ClusterId,
      userEmail: Email
  ): Task[Option[SchemaRegistryWithId]] = {
    // Gives None in two cases: the cluster is not visible, or it is visible but has no schema
    // registry.
    byId(id, organizationId, userEmail)
      .map(_.flatMap(_.schemaRegistry))
  }

  def registryById(
      id: SchemaRegistryId,
      organizationId: OrganizationId,
      userEmail: Email
  ): Task[Option[SchemaRegistryWithId]] = {
    // Collects the optional registry of each visible cluster, dropping those without one, then
    // matches by registry id.
    listClusterVisibleByUser(userEmail, organizationId, None)
      .map(_.flatMap(_.schemaRegistry))
      .map(_.find(_.id == id))
  }

  def clusterIdOfSchemaRegistry(
      id: SchemaRegistryId,
      organizationId: OrganizationId,
      userEmail: Email
  ): Task[ClusterId] = {
    // Returns the id of the first visible cluster whose registry has this id. If none matches, the
    // Option is None and the effect fails with SchemaRegistryNotFound rather than returning an
    // empty value.
    listClusterVisibleByUser(userEmail, organizationId, None)
      .map(_.find(_.schemaRegistry.exists(_.id == id)).map(_.id))
      .someOrFail(KafkaClusterService.SchemaRegistryNotFound(id))
  }

  def clusterIdOfKafkaConnect(
      organizationId: OrganizationId,
      userEmail: Email,
      kafkaConnectId: KafkaConnectId
  ): Task[ClusterId] = {
    // Same approach as clusterIdOfSchemaRegistry, but the argument order differs: organization
    // first, Kafka Connect id last. A connect that is not visible to the user fails with
    // KafkaConnectNotFound.
    listClusterVisibleByUser(userEmail, organizationId, None)
      .map(_.find(_.kafkaConnects.exists(_.id == kafkaConnectId)).map(_.id))
      .someOrFail(KafkaClusterService.KafkaConnectNotFound(kafkaConnectId))
  }

}

object KafkaClusterService {
  /**
   * URLayer means building the service cannot fail. The intersection lists every service the
   * implementation requires from the environment.
   */
  type Layer = URLayer[
    UserRepository & OrganizationRepository & UserOrganizationRepository & KafkaClusterRepository & EncryptionClient & PlatformPermissionService & PlatformLicenseService & AuditLogService & RbacService & CertificateRepository,
    KafkaClusterService
  ]

  /**
   * Each variant fixes a ConsoleErrorKind and a title, and only the message varies. Because the
   * class is sealed, matches over these errors can be checked for exhaustiveness.
   */
  sealed abstract class Error(kind: ConsoleErrorKind, title: String, message: String)
      extends ConsoleError(kind, title, message, None)

  final case class NotFound(msg: String) extends Error(ConsoleErrorKind.NotFound, "Not found", msg)
  /**
   * Maps to the Forbidden kind, so permission failures are reported separately from NotFound.
   */
  final case class NotAllowed(msg: String) extends Error(ConsoleErrorKind.Forbidden, "Forbidden", msg)

  /**
   * Both slug errors map to BadRequest and differ only in their titles.
   */
  final case class KafkaConnectSlugUnique(msg: String)
      extends Error(ConsoleErrorKind.BadRequest, "Slug must be unique", msg)
  final case class DuplicateKafkaConnectSlugsInRequest(msg: String)
      extends Error(ConsoleErrorKind.BadRequest, "Kafka Connect slug must be unique", msg)

  /**
   * The message embeds the id inside double quotes. For example, an id rendering as abc gives:
   * Schema registry with ID "abc" not found.
   */
  final case class SchemaRegistryNotFound(id: SchemaRegistryId)
      extends Error(
        ConsoleErrorKind.NotFound,
        "Schema Registry not found",
        s"""Schema registry with ID "$id" not found"""
      )

  /**
   * Unlike the registry error, this message quotes the id with single quotes.
   */
  final case class KafkaConnectNotFound(id: KafkaConnectId)
    extends Error(
      ConsoleErrorKind.NotFound,
      "Kafka Connect not found",
      s"Kafka Connect with id '$id' not found"
    )

  /**
   * Delegates to the implementation's layer, so callers depend only on this trait and its Layer
   * type.
   */
  val live: KafkaClusterService.Layer = KafkaClusterServiceLive.privateLayer
}
