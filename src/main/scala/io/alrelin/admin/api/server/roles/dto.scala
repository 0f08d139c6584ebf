package io.alrelin.admin.api.server.roles

import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.service.platform.PlatformPermission
import io.alrelin.core.v3.Role
import io.circe.Codec
import sttp.tapir.Schema
import sttp.tapir.codec.enumeratum.*

/** The roles route's body types. */
object dto {

  /** A role with the permissions it grants, in name order. */
  final case class RoleResponse(id: RoleId, name: String, description: String, permissions: List[PlatformPermission])
      derives Codec.AsObject, Schema

  object RoleResponse {
    def from(role: Role): RoleResponse =
      RoleResponse(role.id, role.name, role.description, role.permissions.toList.sortBy(_.entryName))
  }
}
