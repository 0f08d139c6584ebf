package io.alrelin.core.domain.auth

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.libs.primitives.prelude.types.UserId

import java.time.Instant
import java.util.UUID

/** Who calls the API: a signed-in user or an API token, always within one organization. */
sealed trait ApiCaller {
  def organizationId: OrganizationId

  /** The email that audit records and events name as the actor. */
  def auditLogEmail: Email

  /** The same caller, seen from the given client address (kept by users only). */
  def withIp(ip: Option[String]): ApiCaller
}

object ApiCaller {

  /** A signed-in user; `ip` is the client address the call came from, when known. */
  final case class User(
      email: Email,
      organizationId: OrganizationId = OrganizationId.defaultOrg,
      ip: Option[String] = None
  ) extends ApiCaller {
    override def auditLogEmail: Email                   = email
    override def withIp(ip: Option[String]): ApiCaller = copy(ip = ip)
  }

  /** An API token, stored in cdk_admin.tokens as the hash of its key. */
  sealed trait Token extends ApiCaller {
    def id: UUID
    def name: String
    def tokenHash: String
    def lastTimeUsed: Option[Instant]
    def createdBy: Option[UserId]
    def createdByEmail: Option[Email]
    def createdAt: Instant

    /**
     * A token acts for the user who made it; when that user is unknown, it is named by the token
     * itself (`token:<name>`).
     */
    override def auditLogEmail: Email = createdByEmail.getOrElse(Email.unsafe(s"token:$name"))

    override def withIp(ip: Option[String]): ApiCaller = this
  }

  object Token {

    /** A token acting for the whole organization (public API). */
    final case class AdminToken(
        id: UUID,
        name: String,
        organizationId: OrganizationId,
        tokenHash: String,
        lastTimeUsed: Option[Instant],
        createdBy: Option[UserId],
        createdByEmail: Option[Email],
        createdAt: Instant
    ) extends Token

    /** A token of one self-serve application instance. */
    final case class ApplicationInstanceToken(
        id: UUID,
        name: String,
        organizationId: OrganizationId,
        applicationInstanceName: ResourceName,
        tokenHash: String,
        lastTimeUsed: Option[Instant],
        createdBy: Option[UserId],
        createdByEmail: Option[Email],
        createdAt: Instant
    ) extends Token
  }
}
