/*
 * Declares the storage contract for Kafka clusters and the schema registry, Kafka Connect and
 * ksqlDB entries attached to them, all handled in encrypted form. Methods typed UIO cannot fail,
 * while create and update can fail with the sealed Error hierarchy, and the upsert methods only
 * with ClusterNotFound. Cluster reads and deletes are keyed by ClusterId, while Kafka Connect and
 * ksqlDB entries are addressed by cluster slug plus their own slug. All listing goes through one
 * filter type.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.dtos.{CreateKafkaClusterRequest, UpdateKafkaClusterRequest}
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.KafkaClusterRepository.{Error, ListClustersFilter}
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.cluster.KsqlDB.KsqlDBSlug
import io.alrelin.core.domain.cluster._
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import zio.{IO, UIO}

object KafkaClusterRepository {

  /**
   * Extending Throwable gives each case a message and lets it be raised as an exception; being
   * sealed, matches on it can be checked for exhaustiveness.
   */
  sealed abstract class Error(message: String) extends Throwable(message)
  object Error {
    case class ClusterNotFound(clusterSlug: ClusterSlug) extends Error(s"cluster not found for technical id: $clusterSlug")
    case object ClusterSlugAlreadyExists extends Error("cluster slug already exist")
    case object KafkaConnectSlugAlreadyExists extends Error("kafka connect slug already exist")
    case object KafkaConnectIdAlreadyExists extends Error("kafka connect id already exist")
  }

  /**
   * Both criteria are optional; listOrganizationCluster sets only organizationId and leaves
   * isIndexed as None.
   */
  final case class ListClustersFilter(
      organizationId: Option[OrganizationId],
      isIndexed: Option[Boolean]
  )
}

trait KafkaClusterRepository {

  def create(request: CreateKafkaClusterRequest): IO[Error, EncryptedKafkaCluster]

  def find(id: ClusterId): UIO[Option[EncryptedKafkaCluster]]

  def delete(id: ClusterId): UIO[Boolean]

  def update(updateKafkaClusterRequest: UpdateKafkaClusterRequest): IO[Error, Option[EncryptedKafkaCluster]]

  def listClusters(filter: ListClustersFilter): UIO[List[EncryptedKafkaCluster]]

  /**
   * Concrete default that forwards to listClusters, so implementers only need to provide
   * listClusters.
   */
  def listOrganizationCluster(organizationId: OrganizationId): UIO[List[EncryptedKafkaCluster]] =
    listClusters(ListClustersFilter(organizationId = Some(organizationId), isIndexed = None))

  def registryById(id: ClusterId): UIO[Option[EncryptedSchemaRegistryWithId]]

  def kafkaConnectById(id: ClusterId): UIO[Set[EncryptedKafkaConnectWithId]]

  def findByClusterSlug(organizationId: OrganizationId, clusterSlug: ClusterSlug): UIO[Option[EncryptedKafkaCluster]]

  def kafkaConnectBySlug(
      cluster: ClusterSlug,
      slug: KafkaConnectSlug
  ): UIO[Option[EncryptedKafkaConnectWithId]]

  def listKafkaConnectByClusterSlug(cluster: ClusterSlug): UIO[Set[EncryptedKafkaConnectWithId]]

  def deleteKafkaConnectBySlug(cluster: ClusterSlug, slug: KafkaConnectSlug): UIO[Boolean]

  /**
   * The error channel is narrowed to ClusterNotFound, so callers handle only that case, and the
   * UpsertResult reports the outcome.
   */
  def upsertKafkaConnect(cluster: ClusterSlug, kafkaConnect: EncryptedKafkaConnect): IO[Error.ClusterNotFound, UpsertResult]

  def upsertKsqlDBs(clusterSlug: ClusterSlug, ksqlDB: EncryptedKsqlDB): IO[Error.ClusterNotFound, UpsertResult]

  def deleteKsqlDBsBySlug(cluster: ClusterSlug, slug: KsqlDBSlug): UIO[Boolean]

}
