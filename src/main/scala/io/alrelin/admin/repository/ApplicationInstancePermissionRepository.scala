/*
 * Declares storage for each organization's application instance permissions: lookup by name,
 * filtered listing, deletion, creation, and counting subscriptions to a cluster resource. Reads,
 * deletes and counts return UIO, so they expose no typed error. Only create can fail as a value,
 * with ApplicationInstancePermissionCantBeModified carrying the permission's name. The companion
 * holds that error and the consumer/producer tally that the count returns.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.dtos.UpsertApplicationInstancePermissionRequest
import io.alrelin.admin.repository.ApplicationInstancePermissionRepository.ApplicationInstancePermissionCantBeModified
import io.alrelin.admin.repository.ApplicationInstancePermissionRepository.ResourcePermissionStats
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.ApplicationInstancePermission
import io.alrelin.core.domain.selfserve.ResourceType
import io.alrelin.core.domain.values.ResourceName

import zio.IO
import zio.UIO

// ----------------------------------------------------------------
// Application Instance Permissions
// ----------------------------------------------------------------
trait ApplicationInstancePermissionRepository {
  def findByName(
    organizationId: OrganizationId,
    name: ResourceName
  ): UIO[Option[ApplicationInstancePermission]]

  /**
   * Each filter left as None is not applied.
   */
  def list(
    organizationId: OrganizationId,
    filterByGrantedTo: Option[ResourceName] = None,
    filterByApplicationInstance: Option[ResourceName] = None,
    filterByApplication: Option[ResourceName] = None
  ): UIO[List[ApplicationInstancePermission]]

  /**
   * URIO has no typed error channel, so callers cannot catch a failed delete as a value. True
   * when a permission was deleted.
   */
  def delete(organizationId: OrganizationId, name: ResourceName): UIO[Boolean]

  def create(
    organizationId: OrganizationId,
    applicationPermission: UpsertApplicationInstancePermissionRequest
  ): IO[ApplicationInstancePermissionCantBeModified, Boolean]

  /**
   * Tallies the permissions on one named resource of the given type within a cluster, split into
   * consumers and producers.
   */
  def countSubscribedApplication(
    organizationId: OrganizationId,
    cluster: ClusterSlug,
    resourceName: String,
    resourceType: ResourceType
  ): UIO[ResourcePermissionStats]

}

object ApplicationInstancePermissionRepository {
  final case class ApplicationInstancePermissionCantBeModified(
    appInstancePermissionName: String
  )

  /**
   * Counts of applications consuming and producing the counted resource.
   */
  final case class ResourcePermissionStats(
    consumers: Int,
    producers: Int
  )
}
