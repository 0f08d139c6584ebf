/*
 * Fields for creating a user: only email is required, while names and HashedPassword may be
 * absent.
 */
package io.alrelin.admin.dtos

import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.HashedPassword

final case class CreateUserRequest(
    lastName:  Option[String],
    firstName: Option[String],
    email:     Email,
    password:  Option[HashedPassword]
)
