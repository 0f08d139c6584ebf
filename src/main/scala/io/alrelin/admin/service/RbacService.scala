/*
 * Narrows a list of Kafka clusters to those a user (by email) or an API caller may connect to.
 * Both accessibleToUserClusters variants build a permission lookup against the organisation's
 * realm and pass it to allowedClusters. allowedClusters resolves permissions once for the whole
 * batch and keeps the clusters whose permission set contains KafkaClustersConnect.
 * isAccessibleToUser reuses the email variant with a one-element list. A failed permission lookup
 * is logged and turned into a defect, so every method stays a UIO.
 */
package io.alrelin.admin.service

import io.alrelin.admin.domain.models.Organization
import io.alrelin.core.domain.auth.ApiCaller

import zio._
import io.alrelin.core.domain.cluster.EncryptedKafkaCluster
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.codecs.resourceClusterCodec
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import zio.prelude.NonEmptyList

trait RbacService {

  def isAccessibleToUser(organisation: Organization, email: Email)(
      encryptedCluster: EncryptedKafkaCluster
  ): UIO[Boolean]

  def accessibleToUserClusters(
      organisation: Organization,
      email: Email
  )(
      encryptedClusters: List[EncryptedKafkaCluster]
  ): UIO[List[EncryptedKafkaCluster]]

  def accessibleToUserClusters(organisation: OrganizationId, caller: ApiCaller)(
      encryptedClusters: List[EncryptedKafkaCluster]
  ): UIO[List[EncryptedKafkaCluster]]

}

object RbacService {
  val live: URLayer[PlatformPermissionService, RbacService] = ZLayer.fromFunction(
    (
        platformPermissionService: PlatformPermissionService
    ) => new RbacServiceLive(platformPermissionService)
  )
}

final class RbacServiceLive(
    platformPermissions: PlatformPermissionService
) extends RbacService {

  override def isAccessibleToUser(organisation: Organization, email: Email)(
      encryptedCluster: EncryptedKafkaCluster
  ): UIO[Boolean] =
    // The answer is true only if this single cluster survives the filter, so it gets exactly the
    // same rules as a batch.
    accessibleToUserClusters(organisation, email)(NonEmptyList.toCons(NonEmptyList.single(encryptedCluster))).map(_.nonEmpty)

  private def allowedClusters(
      fetchPermissions: List[EncryptedKafkaCluster] => UIO[Map[Resource.Cluster, Set[PlatformPermission]]],
      clusters: List[EncryptedKafkaCluster]
  ): UIO[List[EncryptedKafkaCluster]] =
    // An empty input list returns an empty result without calling the permission service at all.
    NonEmptyList.fromIterableOption(clusters) match {
      case None => ZIO.succeed(List.empty)
      case Some(clusters) =>
        for {
          resourcesPermissions <- fetchPermissions(NonEmptyList.toCons(clusters))
          allowedClusters =
            // An empty permission map allows nothing. Otherwise, a cluster whose id is X is kept
            // only if the map has Resource.Cluster(X) with KafkaClustersConnect in its set; a
            // cluster missing from the map, or mapped only to other permissions, is dropped.
            if (resourcesPermissions.isEmpty) List.empty
            else
              // Kept clusters stay in input order, and the lookup key is the id's string form,
              // matching the keys built in fetchPermissions.
              NonEmptyList
                .toCons(clusters)
                .filter(cluster =>
                  resourcesPermissions.get(Resource.Cluster(cluster.id.toString)) match {
                    case Some(permissions) => permissions.contains(PlatformPermission.KafkaClustersConnect)
                    case None              => false
                  }
                )
        } yield allowedClusters
    }

  override def accessibleToUserClusters(organisation: Organization, email: Email)(
      encryptedClusters: List[EncryptedKafkaCluster]
  ): UIO[List[EncryptedKafkaCluster]] = {
    // Resources go through toSet, so clusters sharing an id are requested once and then all kept
    // or all dropped together.
    def fetchPermissions(
        clusters: List[EncryptedKafkaCluster]
    ): UIO[Map[Resource.Cluster, Set[PlatformPermission]]] =
      platformPermissions
        .resolvePermissions(
          Organization.realm(organisation.id),
          email,
          resources = clusters.map(c => Resource.Cluster(c.id.toString)).toSet
        )
        .logError("Error while resolving permissions for user")
        .orDie

    allowedClusters(fetchPermissions, encryptedClusters)
  }

  override def accessibleToUserClusters(organisation: OrganizationId, caller: ApiCaller)(
      encryptedClusters: List[EncryptedKafkaCluster]
  ): UIO[List[EncryptedKafkaCluster]] = {
    // Same lookup as the email variant, but it resolves by ApiCaller and takes a bare
    // OrganizationId.
    def fetchPermissions(
        clusters: List[EncryptedKafkaCluster]
    ): UIO[Map[Resource.Cluster, Set[PlatformPermission]]] =
      platformPermissions
        .resolvePermissions(
          Organization.realm(organisation),
          caller,
          resources = clusters.map(c => Resource.Cluster(c.id.toString)).toSet
        )
        .logError("Error while resolving permissions for user")
        .orDie

    allowedClusters(fetchPermissions, encryptedClusters)
  }

}
