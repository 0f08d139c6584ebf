/*
 * Carries a Kafka cluster to be written to storage with its secrets already encrypted: a create
 * request with every value, and an update request that differs in having a required id, no slug
 * and four fields (kafkaConnects, isIndexingEnabled, ksqlDBs, labels) wrapped in
 * ModifyOrKeepPrevious. The ForEach instance lets an effectful step run on the new value of such a
 * field while KeepPrevious passes through untouched, so the whole field can be traversed inside
 * any effect that has IdentityBoth and Covariant.
 */
package io.alrelin.admin.domain.dtos

import io.alrelin.common.circe.SubConfiguration
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.{EncryptedAmazonSecurity, EncryptedKafkaCluster, EncryptedKafkaConnectWithId, EncryptedKafkaFlavor, EncryptedKsqlDBWithId, EncryptedSchemaRegistry, Monitoring}
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterId, ClusterName, ClusterSlug, Color, Icon, KafkaAccessCertPem}
import io.alrelin.core.domain.organization.OrganizationId
import zio.prelude.{Covariant, ForEach, IdentityBoth}

/** A cluster to store, its secrets already encrypted. */
final case class CreateKafkaClusterRequest(
    id: Option[ClusterId],
    organizationId: OrganizationId,
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[EncryptedKafkaCluster.EncryptedClusterProperties],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[EncryptedSchemaRegistry],
    kafkaConnects: Set[EncryptedKafkaConnectWithId],
    ignoreUntrustedCertificate: Boolean,
    accessCert: Option[KafkaAccessCertPem],
    accessKey: Option[EncryptedKafkaCluster.EncryptedKafkaAccessKeyPem],
    monitoring: SubConfiguration[Monitoring],
    clusterSlug: ClusterSlug,
    amazonSecurity: Option[EncryptedAmazonSecurity],
    isIndexingEnabled: Boolean,
    kafkaFlavor: Option[EncryptedKafkaFlavor],
    ksqlDBs: Set[EncryptedKsqlDBWithId],
    labels: Map[LabelKey, String]
)

/**
 * New values for a stored cluster, its secrets already encrypted. The fields wrapped in
 * ModifyOrKeepPrevious may leave the stored value as it is.
 */
final case class UpdateKafkaClusterRequest(
    id: ClusterId,
    organizationId: OrganizationId,
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[EncryptedKafkaCluster.EncryptedClusterProperties],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[EncryptedSchemaRegistry],
    kafkaConnects: UpdateKafkaClusterRequest.ModifyOrKeepPrevious[Set[EncryptedKafkaConnectWithId]],
    ignoreUntrustedCertificate: Boolean,
    accessCert: Option[KafkaAccessCertPem],
    accessKey: Option[EncryptedKafkaCluster.EncryptedKafkaAccessKeyPem],
    monitoring: SubConfiguration[Monitoring],
    amazonSecurity: Option[EncryptedAmazonSecurity],
    isIndexingEnabled: UpdateKafkaClusterRequest.ModifyOrKeepPrevious[Boolean],
    kafkaFlavor: Option[EncryptedKafkaFlavor],
    ksqlDBs: UpdateKafkaClusterRequest.ModifyOrKeepPrevious[Set[EncryptedKsqlDBWithId]],
    labels: UpdateKafkaClusterRequest.ModifyOrKeepPrevious[Map[LabelKey, String]]
)

/**
 * Holds the wrapper that the update request uses to tell a new value apart from keeping the stored
 * one.
 */
object UpdateKafkaClusterRequest {

  /** Either a new value, or keep the stored one. */
  sealed trait ModifyOrKeepPrevious[+A]

  /**
   * The trait is sealed, so a match over these two cases is complete.
   */
  object ModifyOrKeepPrevious {
    /**
     * Typed with Nothing so that, with the covariant parameter, the one object fits a field of any
     * element type.
     */
    case object KeepPrevious              extends ModifyOrKeepPrevious[Nothing]
    /**
     * Wraps the new value to store.
     */
    final case class Modify[A](value: A) extends ModifyOrKeepPrevious[A]

    /** Traversal of the new value, if any: KeepPrevious runs nothing. */
    implicit val forEach: ForEach[ModifyOrKeepPrevious] = new ForEach[ModifyOrKeepPrevious] {
      // Maps fa with an effect f while keeping the Modify or KeepPrevious shape, combining both in
      // a single G.
      override def forEach[G[+_]: IdentityBoth: Covariant, A, B](fa: ModifyOrKeepPrevious[A])(
          f: A => G[B]
      ): G[ModifyOrKeepPrevious[B]] =
        fa match {
          // f is never called here. IdentityBoth's unit value is mapped to KeepPrevious, so with G
          // as Option the result is Some(KeepPrevious).
          case KeepPrevious => Covariant[G].map((_: Any) => KeepPrevious)(IdentityBoth[G].any)
          // f runs on the value and its result is wrapped again: with G as Option, Modify(1) and
          // `x => Some(x + 1)` give Some(Modify(2)), and an f that returns None gives None.
          case Modify(a)    => Covariant[G].map((b: B) => Modify(b))(f(a))
        }
    }
  }
}
