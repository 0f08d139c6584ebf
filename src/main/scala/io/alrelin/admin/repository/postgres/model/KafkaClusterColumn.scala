/*
 * Holds one Kafka cluster's stored fields as a flat record and turns it into an
 * EncryptedKafkaCluster. The record itself carries no schema registry, Kafka Connect or ksqlDB
 * data, so callers load those separately and pass them to toEncryptedKafkaCluster, which copies
 * every other field across unchanged.
 */
package io.alrelin.admin.repository.postgres.model

import io.alrelin.common.circe.SubConfiguration
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.{EncryptedAmazonSecurity, EncryptedKafkaCluster, EncryptedKafkaConnectWithId, EncryptedKafkaFlavor, EncryptedKsqlDBWithId, EncryptedSchemaRegistryWithId, Monitoring}
import io.alrelin.core.domain.clusters.values.BootstrapServers

import java.time.Instant
import java.util.UUID

/**
 * Field names mirror the named arguments of EncryptedKafkaCluster, so a column added here must
 * also be passed through in toEncryptedKafkaCluster.
 */
case class KafkaClusterColumn(
    id: UUID,
    organizationId: Int,
    name: String,
    bootstrapServers: BootstrapServers,
    properties: Option[String],
    color: Option[String],
    icon: Option[String],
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
    labels: Map[LabelKey, String]
) {
  /**
   * Only copies fields and checks nothing: the three related-component arguments are used as
   * given, so None or an empty set yields a cluster with none of that component attached.
   */
  def toEncryptedKafkaCluster(
      schemaRegistry: Option[EncryptedSchemaRegistryWithId],
      kafkaConnects: Set[EncryptedKafkaConnectWithId],
      ksqlDBs: Set[EncryptedKsqlDBWithId]
  ): EncryptedKafkaCluster = EncryptedKafkaCluster(
    id = id,
    organizationId = organizationId,
    name = name,
    bootstrapServers = bootstrapServers,
    properties = properties,
    color = color,
    icon = icon,
    schemaRegistry = schemaRegistry,
    kafkaConnects = kafkaConnects,
    ignoreUntrustedCertificate = ignoreUntrustedCertificate,
    accessCert = accessCert,
    accessKey = accessKey,
    amazonSecurity = amazonSecurity,
    createdAt = createdAt,
    updatedAt = updatedAt,
    monitoring = monitoring,
    clusterSlug = clusterSlug,
    isIndexingEnabled = isIndexingEnabled,
    kafkaFlavor = kafkaFlavor,
    ksqlDBs = ksqlDBs,
    labels = labels
  )
}
