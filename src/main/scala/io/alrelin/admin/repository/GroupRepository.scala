/*
 * Defines the storage contract for groups within an organization. Groups are addressed by numeric
 * id for update, slug change, find and delete, and by slug or external group names for lookups.
 * Creation accepts either separate fields or a CreateGroupRequest, which delegates to the
 * field-based overload.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.dtos._
import io.alrelin.admin.domain.models.{Group, GroupWithDetails}
import io.alrelin.core.domain.organization.OrganizationId
import zio.UIO

trait GroupRepository {
  def update(
      groupId: Int,
      groupName: String,
      groupDescription: Option[String],
      externalGroups: List[String]
  ): UIO[Unit]

  def findByOrganizationId(organizationId: OrganizationId): UIO[List[Group]]

  def findBySlug(
      slug: String,
      organizationId: OrganizationId
  ): UIO[Option[Group]]

  /**
   * This returns a Group, not an Option, so the effect cannot signal an absent admin group through
   * its result type.
   */
  def getAdminGroup(organizationId: OrganizationId): UIO[Group]

  def searchInOrganization(
      organizationId: OrganizationId,
      searchInput: String
  ): UIO[List[GroupWithDetails]]

  def findByExternalGroups(
      organizationId: OrganizationId,
      externalGroups: List[String]
  ): UIO[List[Group]]

  def updateSlug(groupId: Int, slug: String): UIO[Unit]

  def find(id: Int): UIO[Option[Group]]

  def delete(id: Int): UIO[Boolean]

  def create(
      name: String,
      description: Option[String],
      slug: String,
      organizationId: OrganizationId,
      externalGroups: List[String]
  ): UIO[Group]

  /**
   * The request fields are forwarded in the positional order of the field-based create, so name
   * and slug must not be swapped here.
   */
  def create(request: CreateGroupRequest): UIO[Group] = {
    create(request.name, request.description, request.slug, request.organizationId, request.externalGroups)
  }

  def countAll(): UIO[Int]
}

object GroupRepository {
  /**
   * NoAdminGroupForOrganization extends Throwable and records the organization whose admin group
   * is missing.
   */
  final case class NoAdminGroupForOrganization(organizationId: OrganizationId) extends Throwable
}
