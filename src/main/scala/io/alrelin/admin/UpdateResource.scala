/*
 * Bundles an update action with the role and resource it applies to.
 */
package io.alrelin.admin

import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.service.platform.Resource

final case class UpdateResource(
    action:   UpdateResourceAction,
    role:     RoleId,
    resource: Resource
)
