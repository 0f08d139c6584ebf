/*
 * Models a Kafka cluster in the shape the self-serve CLI sends, and turns a stored KafkaCluster
 * into that shape so the two can be compared field by field. fromKafka copies most fields as they
 * are, rebuilds the slug as a resource name, keeps only the editable labels and parses the stored
 * properties text back into a map. A cluster with no properties text gets an empty map.
 */
package io.alrelin.core.domain.selfserve.kafkacluster

import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.{KafkaCluster, SchemaRegistry}
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterName, Color, Icon}
import io.alrelin.core.domain.values.ResourceName
import zio.{UIO, ZIO}

import java.io.StringReader
import java.util.Properties
import scala.jdk.CollectionConverters.*

/**
 * A Kafka cluster as the self-serve CLI declares it: `name` is its slug, `properties` its client
 * properties, `labels` only the editable ones.
 */
final case class KafkaClusterForCli(
    name: ResourceName,
    displayName: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Map[String, String],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[SchemaRegistry],
    ignoreUntrustedCertificate: Boolean,
    kafkaFlavor: Option[KafkaFlavor],
    labels: Map[LabelKey, String]
)

object KafkaClusterForCli {

  /** The CLI form of a stored cluster, to compare it with what the CLI sends. */
  def fromKafka(cluster: KafkaCluster): UIO[KafkaClusterForCli] =
    ZIO.succeed(
      KafkaClusterForCli(
        name = ResourceName.unsafe(cluster.clusterSlug),
        displayName = cluster.name,
        bootstrapServers = cluster.bootstrapServers,
        properties = cluster.properties.fold(Map.empty[String, String])(text => parseProperties(text)),
        color = cluster.color,
        icon = cluster.icon,
        schemaRegistry = cluster.schemaRegistry.map(_.schemaRegistry),
        ignoreUntrustedCertificate = cluster.ignoreUntrustedCertificate,
        kafkaFlavor = cluster.kafkaFlavor,
        labels = LabelKey.editableLabels(cluster.labels)
      )
    )

  private def parseProperties(text: String): Map[String, String] = {
    val properties = new Properties()
    // Properties.load reads the Java properties-file text form, the one
    // KafkaClusterProperties.fromMap writes as sorted key=value lines; for example "a=1\nb=2"
    // becomes Map(a -> 1, b -> 2).
    properties.load(new StringReader(text))
    // A key repeated in the text keeps its last value, because load overwrites earlier entries.
    properties.stringPropertyNames().asScala.map(key => key -> properties.getProperty(key)).toMap
  }
}
