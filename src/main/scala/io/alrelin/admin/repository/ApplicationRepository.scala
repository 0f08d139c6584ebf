/*
 * Defines the storage contract for applications within an organization, looked up and deleted by
 * resource name. Upserts take the admin request DTO directly. Deletion is the only operation with
 * a typed failure, ApplicationHasInstance, which is declared in the companion object.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.dtos.UpsertApplicationRequest
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.ApplicationRepository.ApplicationHasInstance
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.Application
import io.alrelin.core.domain.values.ResourceName
import zio.{IO, UIO}

trait ApplicationRepository {
  def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[Application]]
  def list(organizationId: OrganizationId): UIO[List[Application]]
  /**
   * Deletion is refused through the ApplicationHasInstance error rather than the Boolean result.
   */
  def delete(organizationId: OrganizationId, name: ResourceName): IO[ApplicationHasInstance, Boolean]
  def upsert(organizationId: OrganizationId, application: UpsertApplicationRequest): UIO[UpsertResult]
  def countAll(): UIO[Int]
}

object ApplicationRepository {
  final case class ApplicationHasInstance(name: ResourceName) extends Exception(s"Cannot delete $name because it has instances")
}
