package io.alrelin.admin.http

object Endpoint {
  object Auth {
    object User {
      /** The email of a signed-in user: the core value type. */
      type Email = io.alrelin.core.domain.values.Email
      val Email: io.alrelin.core.domain.values.Email.type = io.alrelin.core.domain.values.Email
    }
  }
}
