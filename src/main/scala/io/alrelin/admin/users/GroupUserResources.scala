/*
 * Converts a group's permissions to the old permissions map format.
 */
package io.alrelin.admin.users

final case class GroupUserResources(groupId: Int, groupName: String, permissions: PermissionsMap) {
  def toOldGroupUserResources: OldGroupUserResources =
    OldGroupUserResources(groupId, groupName, toOldPermissionsMap(permissions))
}
