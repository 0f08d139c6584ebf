package io.alrelin.api.public.dtos.rbac

import io.alrelin.core.domain.clusters.values.{ClusterSlugOrWildcard, UUIDOrWildcard}
import io.alrelin.core.v3.repository.*
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema

/**
 * Roles bound on one resource, as the public API (v1) reads and writes them. The JSON object names
 * its case in `resourceType` (PLATFORM, CLUSTER, KAFKA_CONNECT, TOPIC, SUBJECT, CONSUMER_GROUP,
 * KSQLDB). A cluster slug of `*` means every cluster; patterns end with `*` to match a prefix.
 */
sealed trait ResourcePermissions

object ResourcePermissions {
  final case class Platform(roleIds: Set[PublicPlatformRoleId]) extends ResourcePermissions
  final case class Cluster(clusterSlugOrWildcard: ClusterSlugOrWildcard, roleIds: Set[PublicClusterRoleId]) extends ResourcePermissions

  /** `kafkaConnectId` is the id of a Kafka Connect server of the cluster, or `*`. */
  final case class KafkaConnect(
      clusterSlugOrWildcard: ClusterSlugOrWildcard,
      kafkaConnectId: UUIDOrWildcard,
      connectorPattern: String,
      roleIds: Set[PublicKafkaConnectRoleId]
  ) extends ResourcePermissions
  final case class Topic(clusterSlugOrWildcard: ClusterSlugOrWildcard, topicPattern: String, roleIds: Set[PublicTopicRoleId])
      extends ResourcePermissions
  final case class Subject(clusterSlugOrWildcard: ClusterSlugOrWildcard, subjectPattern: String, roleIds: Set[PublicSubjectRoleId])
      extends ResourcePermissions
  final case class ConsumerGroup(
      clusterSlugOrWildcard: ClusterSlugOrWildcard,
      consumerGroupPattern: String,
      roleIds: Set[PublicConsumerGroupRoleId]
  ) extends ResourcePermissions
  final case class KsqlDB(clusterSlugOrWildcard: ClusterSlugOrWildcard, ksqlDBServerSlug: String, roleIds: Set[PublicKsqlDBRoleId])
      extends ResourcePermissions

  /** The `resourceType` of each case, shared by the v1 and v2 codecs and schemas. */
  private[dtos] val resourceTypes: Map[String, String] = Map(
    "Platform"      -> "PLATFORM",
    "Cluster"       -> "CLUSTER",
    "KafkaConnect"  -> "KAFKA_CONNECT",
    "Topic"         -> "TOPIC",
    "Subject"       -> "SUBJECT",
    "ConsumerGroup" -> "CONSUMER_GROUP",
    "KsqlDB"        -> "KSQLDB",
    "Ksqldb"        -> "KSQLDB"
  )

  private[dtos] val circeConfiguration: Configuration =
    Configuration.default.withDiscriminator("resourceType").withTransformConstructorNames(resourceTypes)

  private[dtos] val tapirConfiguration: sttp.tapir.generic.Configuration =
    sttp.tapir.generic.Configuration.default.withDiscriminator("resourceType").copy(toDiscriminatorValue = name => resourceTypes(name.fullName.split('.').last))

  given Codec[ResourcePermissions] = ConfiguredCodec.derived(using circeConfiguration)

  given Schema[ResourcePermissions] = {
    given sttp.tapir.generic.Configuration = tapirConfiguration
    Schema.derived[ResourcePermissions]
  }
}
