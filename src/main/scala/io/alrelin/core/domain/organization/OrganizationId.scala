package io.alrelin.core.domain.organization

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

object OrganizationId extends Subtype[Int] with ExtendedSub[Int] {

  /** The organization of an on-premise installation: the first one created. */
  val defaultOrg: OrganizationId = OrganizationId(1)

  extension (id: OrganizationId) {

    /** The permission realm of the organization. */
    def asRealm: io.alrelin.core.v3.domain.Realm = io.alrelin.core.v3.domain.Realm.fromOrganizationId(id)
  }
}
type OrganizationId = OrganizationId.Type
