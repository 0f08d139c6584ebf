package io.alrelin.api.public.dtos.v2.rbac

import io.alrelin.api.public.dtos.rbac.ResourcePermissions.{circeConfiguration, tapirConfiguration}
import io.alrelin.core.domain.clusters.values.ClusterSlugOrWildcard
import io.alrelin.core.domain.selfserve.PatternType
import io.alrelin.core.v3.repository.*
import io.circe.Codec
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema
import sttp.tapir.codec.enumeratum.*

/**
 * Roles bound on one resource, as the v2 kinds (Group, User) carry them in their spec. Kafka
 * Connect servers and ksqlDB servers are named by slug, and names come with a pattern type
 * (LITERAL, or PREFIXED to match every name starting with it). `resourceType` names the case, as
 * in v1.
 */
sealed trait ResourcePermissions

object ResourcePermissions {
  final case class Platform(roleIds: Set[PublicPlatformRoleId]) extends ResourcePermissions
  final case class Cluster(clusterSlugOrWildcard: ClusterSlugOrWildcard, roleIds: Set[PublicClusterRoleId]) extends ResourcePermissions

  /** `kafkaConnect` is the slug of a Kafka Connect server of the cluster, or `*`. */
  final case class KafkaConnect(
      clusterSlugOrWildcard: ClusterSlugOrWildcard,
      kafkaConnect: ClusterSlugOrWildcard,
      name: String,
      patternType: PatternType,
      roleIds: Set[PublicKafkaConnectRoleId]
  ) extends ResourcePermissions
  final case class Topic(clusterSlugOrWildcard: ClusterSlugOrWildcard, name: String, patternType: PatternType, roleIds: Set[PublicTopicRoleId])
      extends ResourcePermissions
  final case class Subject(clusterSlugOrWildcard: ClusterSlugOrWildcard, name: String, patternType: PatternType, roleIds: Set[PublicSubjectRoleId])
      extends ResourcePermissions
  final case class ConsumerGroup(
      clusterSlugOrWildcard: ClusterSlugOrWildcard,
      name: String,
      patternType: PatternType,
      roleIds: Set[PublicConsumerGroupRoleId]
  ) extends ResourcePermissions

  /** `ksqlDB` is the slug of a ksqlDB server of the cluster, or `*`. */
  final case class Ksqldb(clusterSlugOrWildcard: ClusterSlugOrWildcard, ksqlDB: ClusterSlugOrWildcard, roleIds: Set[PublicKsqlDBRoleId])
      extends ResourcePermissions

  given Codec[ResourcePermissions] = ConfiguredCodec.derived(using circeConfiguration)

  given Schema[ResourcePermissions] = {
    given sttp.tapir.generic.Configuration = tapirConfiguration
    Schema.derived[ResourcePermissions]
  }
}
