/*
 * Like CreateUserRequest but with no password field: email is required, both names are optional.
 */
package io.alrelin.admin.dtos

import io.alrelin.core.domain.values.Email

final case class UpdateUserRequest(
    lastName:  Option[String],
    firstName: Option[String],
    email:     Email
)
