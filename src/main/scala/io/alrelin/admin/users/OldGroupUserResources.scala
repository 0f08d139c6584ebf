/*
 * Holds a group's id, name and permissions in the old format.
 */
package io.alrelin.admin.users

final case class OldGroupUserResources(groupId: Int, groupName: String, permissions: OldPermissionsMap)
