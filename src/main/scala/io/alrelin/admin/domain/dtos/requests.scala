package io.alrelin.admin.domain.dtos

import io.alrelin.admin.domain.models.{AccessLevel, Theme}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.HashedPassword
import io.alrelin.libs.primitives.prelude.types.UserId

import java.time.Instant
import java.util.UUID

/** An admin token to store; `tokenHash` is the hash of its key. */
final case class CreateAdminTokenRequest(
    id: UUID,
    organizationId: OrganizationId,
    name: String,
    tokenHash: String,
    createdBy: Option[UserId]
)

/** A certificate to store, with the raw values read off the X.509 certificate. */
final case class CreateCertificateRequest(
    organizationId: OrganizationId,
    encoded: String,
    version: Int,
    serialNumber: BigInt,
    issuerDn: String,
    subjectDn: String,
    notBefore: Instant,
    notAfter: Instant
)

final case class CreateGroupRequest(
    name: String,
    description: Option[String],
    slug: String,
    organizationId: OrganizationId,
    externalGroups: List[String]
)

final case class CreateOrganizationRequest(slug: String, name: String)

final case class CreateUserGroupRequest(groupId: Int, userId: UserId, externalMapping: Boolean)

/**
 * A membership to create: `externalGroups` are the external groups the user came with, `addedBy`
 * the user who added them.
 */
final case class CreateUserOrganizationRequest(
    organizationId: OrganizationId,
    userId: UserId,
    externalGroups: Option[List[String]],
    addedBy: UserId,
    theme: Option[Theme] = None
)

/** A user to store; `memberOfGroups` names the groups the user is to join, if any. */
final case class CreateUserRequest(
    email: Email,
    password: Option[HashedPassword],
    firstName: Option[String],
    lastName: Option[String],
    fullName: Option[String],
    pictureUrl: Option[String],
    phoneNumber: Option[String],
    country: Option[String],
    marketingOptIn: Boolean,
    roleId: Option[AccessLevel] = None,
    memberOfGroups: Option[List[String]] = None
)
