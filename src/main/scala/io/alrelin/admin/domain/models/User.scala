package io.alrelin.admin.domain.models

import doobie.{Meta, Read}
import doobie.postgres.implicits.*
import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.Schema
import io.alrelin.audit.v3.{AuditLogResourceResolver, AuditLogResourceType, ToMetadataAndSpec}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.HashedPassword
import io.alrelin.libs.primitives.prelude.types.UserId
import io.circe.Encoder

import java.time.Instant

/** A row of `cdk_admin.users`; fields in the order of the selected columns. */
final case class User(
    id: UserId,
    firstName: Option[String],
    lastName: Option[String],
    fullName: String,
    email: Email,
    pictureUrl: Option[String],
    created: Instant,
    modified: Instant,
    roleId: Option[AccessLevel],
    phoneNumber: Option[String],
    country: Option[String],
    marketingOptIn: Boolean,
    password: Option[HashedPassword],
    lastLoginDate: Option[Instant]
)

object User {
  // The password column holds the hashed secret as text.
  private implicit val hashedPasswordMeta: Meta[HashedPassword] =
    Meta[String].tiemap(HashedPassword.from)(_.secret.doNotUseDirectly)

  implicit val read: Read[User] = Read.derived

  // In audit logs a user is named by its email; the spec holds the names an upsert can change.
  private final case class UserAuditMetadata(name: Email) derives Encoder.AsObject
  private final case class UserAuditSpec(firstName: Option[String], lastName: Option[String], fullName: String)
      derives Encoder.AsObject

  given ToMetadataAndSpec[User] =
    ToMetadataAndSpec.instance((user: User) => UserAuditMetadata(user.email) -> UserAuditSpec(user.firstName, user.lastName, user.fullName))

  given AuditLogResourceResolver[User] = AuditLogResourceResolver.instance(AuditLogResourceType.User)
}

/** The access level stored in `users.role_id`, by name. */
sealed trait AccessLevel extends EnumEntry

object AccessLevel extends Enum[AccessLevel] with CirceEnum[AccessLevel] {
  override val values: IndexedSeq[AccessLevel] = findValues

  case object Admin  extends AccessLevel
  case object Member extends AccessLevel

  implicit val meta: Meta[AccessLevel] = enumMeta(AccessLevel)
}

/** Counts of users: all of them, and those who signed in within 7 and 30 days. */
final case class UserStats(all: Long, active7Days: Long, active30Days: Long)

object UserStats {
  implicit val read: Read[UserStats] = Read.derived
}

/** The UI theme a member chose in an organization, stored by name. */
sealed trait Theme extends EnumEntry

object Theme extends Enum[Theme] with CirceEnum[Theme] {
  override val values: IndexedSeq[Theme] = findValues

  /** JSON bodies carry it by name. */
  implicit val schema: Schema[Theme] = sttp.tapir.codec.enumeratum.schemaForEnumEntry[Theme](using this)

  case object Light extends Theme
  case object Dark  extends Theme

  implicit val meta: Meta[Theme] = enumMeta(Theme)
}

/** A row of `cdk_admin.users_organizations`: the membership of a user in an organization. */
final case class UserOrganization(
    organizationId: OrganizationId,
    userId: UserId,
    theme: Option[Theme],
    createdAt: Instant,
    updatedAt: Instant
)

object UserOrganization {
  implicit val read: Read[UserOrganization] = Read.derived
}

/** A group member, and whether the membership comes from an external group mapping. */
final case class UserWithExternalMapping(user: User, externalMapping: Boolean)

object UserWithExternalMapping {
  implicit val read: Read[UserWithExternalMapping] = Read.derived
}

/** A text column holding an enumeratum entry name; an unknown name fails the row. */
private[models] def enumMeta[E <: EnumEntry](e: Enum[E]): Meta[E] =
  Meta[String].tiemap(s => e.withNameOption(s).toRight(s"Unknown value '$s', expected one of ${e.values.map(_.entryName).mkString(", ")}"))(_.entryName)
