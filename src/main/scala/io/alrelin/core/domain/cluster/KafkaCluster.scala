/*
 * Holds a Kafka cluster in two forms. The clear form builds the client settings for its brokers.
 * The stored form gives properties, access key, Amazon security, schema registry, connects,
 * ksqlDBs and flavor encrypted types. toBrokerConnectionParams parses the cluster's properties
 * text, adds a PEM trust store and a PEM key store, and merges the three maps so that the
 * cluster's own keys override the added ones. EncryptedKafkaCluster's companion defines subtypes
 * for the two encrypted texts and an apply overload that wraps raw column values into the typed
 * fields.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

import java.io.StringReader
import java.time.Instant
import java.util.{Properties, UUID}
import scala.jdk.CollectionConverters.*

/** A Kafka cluster with its secrets in clear. */
final case class KafkaCluster(
    id: ClusterId,
    organizationId: OrganizationId,
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[KafkaClusterProperties],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[SchemaRegistryWithId],
    kafkaConnects: Set[KafkaConnectWithId],
    amazonSecurity: Option[AmazonSecurity],
    ignoreUntrustedCertificate: Boolean,
    accessCert: Option[KafkaAccessCertPem],
    accessKey: Option[KafkaAccessKeyPem],
    createdAt: Instant,
    updatedAt: Instant,
    monitoring: SubConfiguration[Monitoring],
    clusterSlug: ClusterSlug,
    isIndexingEnabled: Boolean,
    kafkaFlavor: Option[KafkaFlavor],
    ksqlDBs: Set[KsqlDBWithId],
    labels: Map[LabelKey, String]
) {

  /**
   * The cluster's own properties, completed with a PEM trust store holding the organization's
   * certificates (unless the properties set a trust store) and a PEM key store holding the access
   * certificate and key when both are given. The cluster's own properties win.
   */
  def toBrokerConnectionParams(certificates: List[Certificate]): BrokerConnectionParams = {
    // No properties gives an empty map, so the merge below needs no special case.
    val configured = properties.fold(Map.empty[String, String])(KafkaCluster.parseProperties)
    val trustStore =
      // Any key under ssl.truststore. (for example ssl.truststore.location) suppresses the whole
      // PEM trust store, so the generated entries never mix with a trust store the properties
      // already set up; an empty certificate list also adds nothing.
      if (certificates.isEmpty || configured.keys.exists(_.startsWith("ssl.truststore."))) Map.empty[String, String]
      else
        // Kafka's PEM trust store takes all certificates in one value, so each is PEM-encoded and
        // they are joined with newlines.
        Map(
          "ssl.truststore.type"         -> "PEM",
          "ssl.truststore.certificates" -> certificates.map(KafkaServerCaPem.fromCert(_): String).mkString("\n")
        )
    // Only a complete pair yields key store entries; a certificate without a key, or a key without
    // a certificate, adds nothing.
    val keyStore = (accessCert, accessKey) match {
      case (Some(cert), Some(key)) =>
        Map("ssl.keystore.type" -> "PEM", "ssl.keystore.certificate.chain" -> (cert: String), "ssl.keystore.key" -> (key: String))
      case _ => Map.empty[String, String]
    }
    // Map ++ lets the right-hand map win on equal keys, so configured overrides both generated
    // maps. Example: properties with ssl.keystore.type=JKS plus both PEM parts give
    // ssl.keystore.type JKS next to the PEM chain and key entries.
    BrokerConnectionParams(bootstrapServers, trustStore ++ keyStore ++ configured)
  }
}

object KafkaCluster {
  private def parseProperties(text: KafkaClusterProperties): Map[String, String] = {
    val properties = new Properties()
    properties.load(new StringReader(text))
    properties.stringPropertyNames().asScala.map(key => key -> properties.getProperty(key)).toMap
  }
}

/** A Kafka cluster as stored: its secrets are encrypted (see EncryptionUtils). */
final case class EncryptedKafkaCluster(
    id: ClusterId,
    organizationId: OrganizationId,
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[EncryptedKafkaCluster.EncryptedClusterProperties],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[EncryptedSchemaRegistryWithId],
    kafkaConnects: Set[EncryptedKafkaConnectWithId],
    ignoreUntrustedCertificate: Boolean,
    accessCert: Option[KafkaAccessCertPem],
    accessKey: Option[EncryptedKafkaCluster.EncryptedKafkaAccessKeyPem],
    amazonSecurity: Option[EncryptedAmazonSecurity],
    createdAt: Instant,
    updatedAt: Instant,
    monitoring: SubConfiguration[Monitoring],
    clusterSlug: ClusterSlug,
    isIndexingEnabled: Boolean,
    kafkaFlavor: Option[EncryptedKafkaFlavor],
    ksqlDBs: Set[EncryptedKsqlDBWithId],
    labels: Map[LabelKey, String]
)

object EncryptedKafkaCluster {

  /** The encrypted text of the cluster's properties. */
  object EncryptedClusterProperties extends Subtype[String] with ExtendedSub[String]
  /**
   * At runtime the encrypted texts are plain Strings; as distinct subtypes they cannot be passed
   * where KafkaClusterProperties or KafkaAccessKeyPem is expected.
   */
  type EncryptedClusterProperties = EncryptedClusterProperties.Type

  /** The encrypted text of the access key. */
  object EncryptedKafkaAccessKeyPem extends Subtype[String] with ExtendedSub[String]
  type EncryptedKafkaAccessKeyPem = EncryptedKafkaAccessKeyPem.Type

  /**
   * Builds a cluster from the untyped columns of its row (see KafkaClusterColumn). The
   * DummyImplicit keeps this overload apart from the case-class apply once types are erased.
   */
  def apply(
      id: UUID,
      organizationId: Int,
      name: String,
      bootstrapServers: BootstrapServers,
      properties: Option[String],
      color: Option[String],
      icon: Option[String],
      schemaRegistry: Option[EncryptedSchemaRegistryWithId],
      kafkaConnects: Set[EncryptedKafkaConnectWithId],
      ignoreUntrustedCertificate: Boolean,
      accessCert: Option[String],
      accessKey: Option[String],
      amazonSecurity: Option[EncryptedAmazonSecurity],
      createdAt: Instant,
      updatedAt: Instant,
      monitoring: SubConfiguration[Monitoring],
      clusterSlug: String,
      isIndexingEnabled: Boolean,
      kafkaFlavor: Option[EncryptedKafkaFlavor],
      ksqlDBs: Set[EncryptedKsqlDBWithId],
      labels: Map[LabelKey, String]
  )(using DummyImplicit): EncryptedKafkaCluster =
    // new calls the case-class constructor directly, so this call cannot resolve back to an apply
    // overload. NonEmptyString.unsafeFrom throws on an empty name instead of returning an error.
    // The wrapAll calls lift the subtypes over Option and keep None as None.
    new EncryptedKafkaCluster(
      id = ClusterId.wrap(id),
      organizationId = OrganizationId.wrap(organizationId),
      name = ClusterName.wrap(NonEmptyString.unsafeFrom(name)),
      bootstrapServers = bootstrapServers,
      properties = EncryptedClusterProperties.wrapAll(properties),
      color = Color.wrapAll(color),
      icon = Icon.wrapAll(icon),
      schemaRegistry = schemaRegistry,
      kafkaConnects = kafkaConnects,
      ignoreUntrustedCertificate = ignoreUntrustedCertificate,
      accessCert = KafkaAccessCertPem.wrapAll(accessCert),
      accessKey = EncryptedKafkaAccessKeyPem.wrapAll(accessKey),
      amazonSecurity = amazonSecurity,
      createdAt = createdAt,
      updatedAt = updatedAt,
      monitoring = monitoring,
      clusterSlug = ClusterSlug.wrap(clusterSlug),
      isIndexingEnabled = isIndexingEnabled,
      kafkaFlavor = kafkaFlavor,
      ksqlDBs = ksqlDBs,
      labels = labels
    )
}
