package io.alrelin.config.input

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.config.ConfigJson.given
import io.alrelin.config.admin.configs.{KafkaConnectConfig, KsqlDBConfig}
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.cluster.{AmazonSecurity, SchemaRegistry, SchemaRegistryWithId}
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.clusters.values.NonEmptyStringInstances.given
import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder

import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * The on-premise installation as configured: its organization, its local users (one of them the
 * admin) and its clusters. InitializationService brings the database in line with it at start.
 */
final case class ConsoleConfig(
    organization: String,
    admin: Option[UserConfig] = None,
    auth: Option[ConsoleAuthConfig] = None,
    clusters: List[KafkaClusterConfig] = Nil
)

object ConsoleConfig {
  implicit val decoder: Decoder[ConsoleConfig] = ConfiguredDecoder.derived
}

/** Users signing in with a password kept by the console (rather than through OIDC). */
final case class ConsoleAuthConfig(localUsers: List[UserConfig] = Nil)

object ConsoleAuthConfig {
  implicit val decoder: Decoder[ConsoleAuthConfig] = ConfiguredDecoder.derived
}

/**
 * A configured cluster. `id` names it in the file and fixes its ClusterId, so that the same
 * cluster is updated, not created again, on the next start; it is also its slug when
 * `clusterSlug` is left out and `id` is a valid slug.
 */
final case class KafkaClusterConfig(
    id: NonEmptyString,
    clusterSlug: Option[ClusterSlug] = None,
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[KafkaClusterProperties] = None,
    color: Option[Color] = None,
    icon: Option[Icon] = None,
    schemaRegistry: Option[SchemaRegistryConfig] = None,
    kafkaConnects: Option[Set[KafkaConnectConfig]] = None,
    ksqlDBs: Option[Set[KsqlDBConfig]] = None,
    ignoreUntrustedCertificate: Boolean = false,
    accessCert: Option[KafkaAccessCertPem] = None,
    accessKey: Option[KafkaAccessKeyPem] = None,
    amazonSecurity: Option[AmazonSecurity] = None,
    kafkaFlavor: Option[KafkaFlavor] = None,
    coreMetrics: Boolean = true,
    applicationMetrics: Boolean = true,
    analysisMetrics: Boolean = true
) {
  val clusterId: ClusterId = ClusterId(UUID.nameUUIDFromBytes(id.value.getBytes(StandardCharsets.UTF_8)))
}

object KafkaClusterConfig {
  implicit val decoder: Decoder[KafkaClusterConfig] = ConfiguredDecoder.derived
}

/** The schema registry of a configured cluster, written as a SchemaRegistry. */
final case class SchemaRegistryConfig(schemaRegistry: SchemaRegistry) {

  /** The registry takes the id of its cluster, so that it keeps the same id from start to start. */
  def toCore(clusterId: ClusterId): SchemaRegistryWithId =
    SchemaRegistryWithId(SchemaRegistryWithId.SchemaRegistryId(clusterId), schemaRegistry)
}

object SchemaRegistryConfig {
  implicit val decoder: Decoder[SchemaRegistryConfig] = Decoder[SchemaRegistry].map(SchemaRegistryConfig(_))
}
