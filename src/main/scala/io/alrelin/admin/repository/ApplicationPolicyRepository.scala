/*
 * Defines the storage contract for application policies, each scoped by organization and
 * identified by kind and resource name. Every operation returns a ZIO effect. Only delete declares
 * a typed failure, the exception defined in the companion object; the other operations are UIO and
 * so carry no typed error.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.ApplicationPolicyRepository.ApplicationInstanceReferencePolicy
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.policy.{ApplicationPolicy, ApplicationPolicyKind}
import io.alrelin.core.domain.values.ResourceName
import zio.{IO, UIO}

trait ApplicationPolicyRepository {
  def findByName(
      organizationId: OrganizationId,
      kind: ApplicationPolicyKind,
      name: ResourceName
  ): UIO[Option[ApplicationPolicy]]
  /**
   * The Boolean is the success result. Refusal because application instances still reference the
   * policy is reported separately, through the ApplicationInstanceReferencePolicy error channel.
   */
  def delete(
      organizationId: OrganizationId,
      kind: ApplicationPolicyKind,
      policy: ResourceName
  ): IO[ApplicationInstanceReferencePolicy, Boolean]
  def upsert(
      organizationId: OrganizationId,
      policy: ApplicationPolicy
  ): UIO[UpsertResult]
  def list(
      organizationId: OrganizationId,
      applicationInstanceName: Option[ResourceName]
  ): UIO[List[ApplicationPolicy]]
  def countAll(): UIO[Int]
}
object ApplicationPolicyRepository {
  /**
   * This extends Exception so its message, which is built from the policy name, can be used as the
   * typed error of delete.
   */
  final case class ApplicationInstanceReferencePolicy(name: ResourceName)
      extends Exception(s"Cannot delete $name because some application instances reference it.")
}
