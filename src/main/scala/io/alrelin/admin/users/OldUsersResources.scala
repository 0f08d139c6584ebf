/*
 * Holds one user's own and per-group permissions in the old format.
 */
package io.alrelin.admin.users

final case class OldUsersResources(user: OldPermissionsMap, groups: List[OldGroupUserResources])
