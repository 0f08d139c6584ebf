package io.alrelin.core.v3.domain

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.extensions.Extended
import zio.prelude.Newtype

/** The permission space of one organization: role bindings, groups and members are kept per realm. */
object Realm extends Newtype[String] with Extended[String] {
  def fromOrganizationId(id: OrganizationId): Realm = wrap(s"organization-$id")
}
type Realm = Realm.Type
