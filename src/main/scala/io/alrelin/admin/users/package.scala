/*
 * Defines resource-keyed and role-keyed permission map aliases, and inverts the first into the
 * second by flattening each resource's roles and regrouping them by role.
 */
package io.alrelin.admin

import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.service.platform.Resource
import io.alrelin.core.v3.repository.BuiltinRole

package object users {
  type OldPermissionsMap = Map[RoleId, List[Resource]]

  type PermissionsMap = Map[Resource, List[RoleId]]

  def toOldPermissionsMap(map: PermissionsMap): OldPermissionsMap =
    map.toList
      .flatMap { case (resource, roles) =>
        roles.map(roleId => (roleId, resource))
      }
      .groupMap(_._1)(_._2)
      .view
      // keeps only the built-in Editor and Viewer roles
      .filterKeys(roleId => roleId == BuiltinRole.Editor.id || roleId == BuiltinRole.Viewer.id)
      .toMap

}
