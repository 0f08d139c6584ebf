package io.alrelin.admin.domain.dtos

import doobie.Read
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.selfserve.{ApplicationInstance, ApplicationInstancePermission, Resource, ResourcePatternType, ResourceType, ResourceWithOwnership}
import io.alrelin.core.domain.values.ResourceName

import scala.collection.immutable.SortedSet

/** An application to create or replace; `ownerId` is the id of the owning group. */
final case class UpsertApplicationRequest(name: ResourceName, title: String, description: Option[String], ownerId: Int)

object UpsertApplicationRequest {
  implicit val read: Read[UpsertApplicationRequest] = Read.derived
}

/** An application instance to create or replace, on the cluster with id `cluster`. */
final case class UpsertApplicationInstanceRequest(
    name: ResourceName,
    application: ResourceName,
    serviceAccount: Option[String],
    cluster: ClusterId,
    resources: Set[Resource],
    topicPoliciesRef: Set[ResourceName]
) {

  /** The instance this request describes, on the cluster with the given slug. */
  def toApplicationInstance(cluster: ClusterSlug): ApplicationInstance =
    ApplicationInstance(
      name = name,
      application = application,
      serviceAccount = serviceAccount,
      cluster = cluster,
      policies = topicPoliciesRef,
      resources = SortedSet.from(resources.iterator.map(r => ResourceWithOwnership(r.`type`, r.name, r.patternType, r.connectCluster)))
    )
}

/** A permission that application instance `appInstanceName` grants to `grantedTo`. */
final case class UpsertApplicationInstancePermissionRequest(
    applicationName: ResourceName,
    clusterId: ClusterId,
    appInstanceName: ResourceName,
    name: ResourceName,
    resourceType: ResourceType,
    resourceName: String,
    permission: ApplicationInstancePermission.Permission,
    resourcePatternType: ResourcePatternType,
    resourceConnectCluster: Option[KafkaConnectSlug],
    grantedTo: ResourceName
) {

  /** The permission as stored: the cluster is not part of it. */
  def toApplicationInstancePermission: ApplicationInstancePermission =
    ApplicationInstancePermission(
      applicationName = applicationName,
      appInstanceName = appInstanceName,
      name = name,
      resourceType = resourceType,
      resourceName = resourceName,
      resourcePatternType = resourcePatternType,
      resourceConnectCluster = resourceConnectCluster,
      permission = permission,
      grantedTo = grantedTo
    )
}
