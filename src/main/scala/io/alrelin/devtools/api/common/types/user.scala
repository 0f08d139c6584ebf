package io.alrelin.devtools.api.common.types

import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.extensions.Extended
import zio.prelude.Newtype

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID

object user {

  /** A user's id in the developer tools, derived from the email alone (a name-based UUID). */
  object DevtoolsUserId extends Newtype[UUID] with Extended[UUID] {
    def from(email: Email): DevtoolsUserId = wrap(UUID.nameUUIDFromBytes((email: String).getBytes(UTF_8)))
  }
  type DevtoolsUserId = DevtoolsUserId.Type
}
