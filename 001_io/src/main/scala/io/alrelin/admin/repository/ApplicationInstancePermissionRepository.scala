package io.alrelin.admin.repository

import io.alrelin.admin.domain.dtos.UpsertApplicationInstancePermissionRequest
import io.alrelin.admin.repository.ApplicationInstancePermissionRepository.ApplicationInstancePermissionCantBeModified
import io.alrelin.admin.repository.ApplicationInstancePermissionRepository.ResourcePermissionStats
import io.alrelin.core.domain.selfserve.ApplicationInstancePermission
import io.alrelin.core.domain.selfserve.ResourceType

import zio.IO
import zio.URIO

// ----------------------------------------------------------------
// Application Instance Permissions
// ----------------------------------------------------------------
trait ApplicationInstancePermissionRepository {
  def findByName(
    organizationId: Int,
    name: String
  ): URIO[Any, Option[ApplicationInstancePermission]]

  /**
   * Every filter defaults to None, so callers pass only the ones they need.
   */
  def list(
    organizationId: Int,
    name: Option[String] = None,
    application: Option[String] = None,
    kind: Option[String] = None
  ): URIO[Any, List[ApplicationInstancePermission]]

  /**
   * URIO has no typed error channel, so callers cannot catch a failed delete as a value.
   */
  def delete(organizationId: Int, name: String): URIO[Any, Int]

  /**
   * The only typed failure is ApplicationInstancePermissionCantBeModified.
   */
  def create(
    organizationId: Int,
    applicationPermission: UpsertApplicationInstancePermissionRequest
  ): IO[ApplicationInstancePermissionCantBeModified, Int]

  def countSubscribedApplication(
    organizationId: Int,
    name: String,
    applicationName: String,
    resourceType: ResourceType
  ): URIO[Any, ResourcePermissionStats]

}

object ApplicationInstancePermissionRepository {
  /**
   * Holds the name of the permission that create refused to change.
   */
  final case class ApplicationInstancePermissionCantBeModified(
    appInstancePermissionName: String
  )

  /**
   * Result of countSubscribedApplication, with consumers and producers counted separately.
   */
  final case class ResourcePermissionStats(
    consumers: Int,
    producers: Int
  )
}
