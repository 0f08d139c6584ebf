/*
 * Declares the storage contract for application instances, which every method except countAll
 * scopes to an organization, together with the typed errors those operations can raise. Lookups,
 * listing and counting return UIO, so they declare no failure, while delete and upsert expose
 * business refusals in their typed error channel.
 */
package io.alrelin.admin.repository

import io.alrelin.core.domain.organization
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.selfserve.*
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.admin.domain.dtos.UpsertApplicationInstanceRequest
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.ApplicationInstanceRepository.{ApplicationInstanceHasGroup, ApplicationInstanceHasPermission, UpsertException}
import zio.{IO, UIO}

trait ApplicationInstanceRepository:
  def findByName(organizationId: organization.OrganizationId, name: ResourceName)
      : UIO[Option[ApplicationInstance]]
  def list(organizationId: organization.OrganizationId, forApplication: Option[ResourceName])
      : UIO[List[ApplicationInstance]]
  /**
   * A deletion refused because permissions or application groups still point at the instance fails
   * with one of these two typed errors, separately from the Boolean success value.
   */
  def delete(organizationId: organization.OrganizationId, name: ResourceName)
      : IO[ApplicationInstanceHasPermission | ApplicationInstanceHasGroup, Boolean]

  /**
   * Failures are confined to the sealed UpsertException family, so callers can match all its cases
   * exhaustively.
   */
  def upsert(
      organizationId: organization.OrganizationId,
      appInstance: UpsertApplicationInstanceRequest
  ): IO[UpsertException, UpsertResult]

  def findResourceOfClusterNotOwnByApp(
      organizationId: organization.OrganizationId,
      clusterId: ClusterId,
      instanceName: ResourceName
  ): UIO[List[(ResourceName, Resource)]]

  /**
   * Takes no organization id, unlike every other method here.
   */
  def countAll(): UIO[Int]

object ApplicationInstanceRepository:
  final case class ApplicationInstanceHasPermission(name: ResourceName)
      extends Exception(s"Cannot delete $name because it has permissions on it")

  final case class ApplicationInstanceHasGroup(name: ResourceName)
      extends Exception(s"Cannot delete $name because it has configured application groups on it")

  /**
   * Being sealed, all subclasses live in this file, which keeps upsert's error cases closed.
   */
  sealed abstract class UpsertException(msg: String) extends Exception(msg)
  final case class ServiceAccountIsAlreadyLinkedToAnotherApplicationInstance(
      serviceAccount: String,
      appInstance: ResourceName
  ) extends UpsertException(s"Service account $serviceAccount is already linked to another app instance: $appInstance")

  /**
   * The message names none of the unresolved references, so callers must read policiesRef to
   * report them.
   */
  final case class PolicyReferenceUnknown(policiesRef: Set[ResourceName]) extends UpsertException(s"Can't find reference to a policy.")

  final case class ApplicationInstanceNameConflict(name: ResourceName)
    extends UpsertException(s"Application instance with name $name already exists")
