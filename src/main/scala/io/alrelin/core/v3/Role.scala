package io.alrelin.core.v3

import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.service.platform.PlatformPermission

/** A named set of permissions; binding it on a resource grants them there. */
final case class Role(id: RoleId, name: String, description: String, permissions: Set[PlatformPermission])
