/*
 * Holds a user's resource-to-roles permissions and group entries, and converts both into the older
 * role-keyed form.
 */
package io.alrelin.admin.users

final case class UserResources(
    user: PermissionsMap,
    groups: List[GroupUserResources]
) {
  def toOldUserResources: OldUsersResources =
    OldUsersResources(
      toOldPermissionsMap(user),
      groups.map(_.toOldGroupUserResources)
    )
}
