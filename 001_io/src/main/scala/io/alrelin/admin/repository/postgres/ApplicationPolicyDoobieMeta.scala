package io.alrelin.admin.repository.postgres

import doobie.{Get, Put}
import io.alrelin.core.domain.selfserve.policy.ApplicationPolicyKind

object ApplicationPolicyDoobieMeta {
  implicit val putPolicyKind: Put[ApplicationPolicyKind] = Put[String].contramap(_.entryName)

  /**
   * Stored names are matched ignoring case, so any casing reads back; a name matching no kind
   * throws.
   */
  implicit val getPolicyKind: Get[ApplicationPolicyKind] = Get[String].map(ApplicationPolicyKind.withNameInsensitive)
}
