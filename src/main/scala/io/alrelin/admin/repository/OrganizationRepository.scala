/*
 * Declares storage for organizations: existence checks, lookups by numeric id or slug, cluster and
 * user counts, listing, creation and deletion. Several lookup and listing methods come in pairs,
 * with and without a UserId argument. Only creation can fail, with OrganizationSlugAlreadyExist,
 * and every other method returns a UIO.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.dtos.CreateOrganizationRequest
import io.alrelin.admin.domain.models.NumberOfClusters.NumberOfClusters
import io.alrelin.admin.domain.models.NumberOfUsers.NumberOfUsers
import io.alrelin.admin.domain.models.Organization
import io.alrelin.admin.repository.OrganizationRepository.OrganizationSlugAlreadyExist
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.libs.primitives.prelude.types.UserId
import zio.{IO, UIO}

object OrganizationRepository {

  final case class OrganizationSlugAlreadyExist(slug: String)
      extends Throwable(s"Organization with slug $slug already exist")

}

trait OrganizationRepository {

  def exist(slug: String): UIO[Boolean]

  def findById(id: Int, userId: UserId): UIO[Option[Organization]]

  def findBySlug(slug: String): UIO[Option[Organization]]

  def findBySlug(slug: String, userId: UserId): UIO[Option[Organization]]

  def numberOfClusters(organizationId: OrganizationId): UIO[NumberOfClusters]

  def numberOfUsers(organizationId: OrganizationId): UIO[NumberOfUsers]

  def findAll(userId: UserId): UIO[Vector[Organization]]

  def findAll(): UIO[Vector[Organization]]

  def create(slug: String, name: String): IO[OrganizationSlugAlreadyExist, Organization]

  /**
   * Convenience overload that passes the request's slug and name to the two-argument create, so
   * implementers only need to provide that one.
   */
  def create(request: CreateOrganizationRequest): IO[OrganizationSlugAlreadyExist, Organization] =
    create(request.slug, request.name)

  def find(id: Int): UIO[Option[Organization]]

  def delete(id: Int): UIO[Boolean]

}
