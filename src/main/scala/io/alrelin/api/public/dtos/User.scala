package io.alrelin.api.public.dtos

import io.alrelin.admin.domain.models
import io.alrelin.core.domain.values.Email
import io.alrelin.libs.primitives.prelude.types.UserId
import io.circe.Codec
import sttp.tapir.Schema

import java.time.Instant

/** Users as the organization routes read and show them. */
object User {

  /** A user to create in an organization; the password, when given, is stored hashed. */
  final case class CreateUserRequest(email: Email, firstName: Option[String], lastName: Option[String], password: Option[String])
      derives Codec.AsObject, Schema {
    override def toString: String = s"CreateUserRequest($email, $firstName, $lastName, ${password.map(_ => "****")})"
  }

  final case class GroupOfUser(id: Int, name: String, slug: String) derives Codec.AsObject, Schema

  /** A member with the groups of the organization they belong to. */
  final case class WithAllDetailsAndGroup(
      id: UserId,
      email: Email,
      firstName: Option[String],
      lastName: Option[String],
      fullName: String,
      pictureUrl: Option[String],
      lastLoginDate: Option[Instant],
      groups: List[GroupOfUser]
  ) derives Codec.AsObject, Schema

  def withAllDetailsAndGroupFrom(user: models.User, groups: Set[models.Group]): WithAllDetailsAndGroup =
    WithAllDetailsAndGroup(
      user.id,
      user.email,
      user.firstName,
      user.lastName,
      user.fullName,
      user.pictureUrl,
      user.lastLoginDate,
      groups.toList.sortBy(_.name).map(g => GroupOfUser(g.id, g.name, g.slug))
    )
}
