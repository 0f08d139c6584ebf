/*
 * Declares the storage contract for organization-scoped API tokens. It covers two creation paths,
 * one for admin tokens and one for tokens bound to a named application instance, plus lookups by
 * organization, id or stored hash, usage stamping and two kinds of delete. Every operation is a
 * UIO, so absence shows up as None, false or an empty list rather than as a failure. The only
 * concrete method unpacks a request into the field-wise admin creator.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.dtos.CreateAdminTokenRequest
import io.alrelin.core.domain
import io.alrelin.core.domain.auth.ApiCaller.Token
import io.alrelin.core.domain.auth.ApiCaller.Token._
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.libs.primitives.prelude.types.UserId
import zio.UIO

import java.util.UUID

trait TokenRepository {

  def findByOrganizationId(organizationId: OrganizationId): UIO[List[Token]]

  def findAdminToken(organizationId: OrganizationId): UIO[List[AdminToken]]

  def findApplicationInstanceToken(
      organizationId: OrganizationId,
      applicationInstanceName: Option[domain.values.ResourceName] = None
  ): UIO[List[ApplicationInstanceToken]]

  /**
   * This overload is scoped by organization and returns an Option[String]; the id-only delete
   * further down returns a Boolean instead.
   */
  def delete(organizationId: OrganizationId, tokenId: UUID): UIO[Option[String]]

  def updateLastTimeUsed(tokenId: UUID): UIO[Unit]

  def findByHash(tokenHash: String): UIO[Option[Token]]

  def createAdminToken(
      id: UUID,
      organizationId: OrganizationId,
      name: String,
      tokenHash: String,
      createdBy: Option[UserId]
  ): UIO[AdminToken]

  def createApplicationInstanceToken(
      id: UUID,
      organizationId: OrganizationId,
      applicationInstanceName: ResourceName,
      name: String,
      tokenHash: String,
      createdBy: Option[UserId]
  ): UIO[ApplicationInstanceToken]

  /**
   * Named arguments copy the request fields one-to-one, so a new request field needs a matching
   * parameter on the abstract method.
   */
  def createAdminToken(request: CreateAdminTokenRequest): UIO[AdminToken] =
    createAdminToken(
      id = request.id,
      organizationId = request.organizationId,
      name = request.name,
      tokenHash = request.tokenHash,
      createdBy = request.createdBy
    )

  def find(id: UUID): UIO[Option[Token]]

  def delete(id: UUID): UIO[Boolean]

}
