/*
 * Holds a JSON- and schema-ready copy of a domain user with its last login time.
 */
package io.alrelin.api.public_.dtos

import io.alrelin.admin.domain.models
import io.alrelin.core.domain.values.Email
import io.alrelin.libs.primitives.prelude.types.UserId
import io.circe.Codec
import sttp.tapir.Schema

import java.time.Instant

/** A platform user as the alerting routes show it. */
object User {

  final case class WithAllDetails(
      id: UserId,
      email: Email,
      firstName: Option[String],
      lastName: Option[String],
      fullName: String,
      pictureUrl: Option[String],
      lastLoginDate: Option[Instant]
  ) derives Codec.AsObject, Schema

  /**
   * Copies the seven fields one by one, so a field added to WithAllDetails must be added here too.
   */
  def withAllDetailsFrom(user: models.User): WithAllDetails =
    WithAllDetails(user.id, user.email, user.firstName, user.lastName, user.fullName, user.pictureUrl, user.lastLoginDate)
}
