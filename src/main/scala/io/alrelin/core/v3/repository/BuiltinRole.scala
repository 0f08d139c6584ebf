/*
 * Defines the fixed roles as Role values built from literal ids and permission sets, and
 * RoleRepositoryLive returns them for any realm. The read set is the base, and the edit set is a
 * superset of it, so an Editor holds everything a Viewer does. values fixes the order in which
 * callers receive the roles, and byId indexes that same list by id.
 */
package io.alrelin.core.v3.repository

import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.service.platform.PlatformPermission
import io.alrelin.core.service.platform.PlatformPermission.*
import io.alrelin.core.v3.Role

/** The roles every realm has; each grants what its name says. */
object BuiltinRole {

  /**
   * RoleId.unsafe wraps the string without checking it. The id and the display name may differ,
   * for example "ClusterAdmin" and "Cluster admin".
   */
  private def role(id: String, name: String, description: String, permissions: Set[PlatformPermission]): Role =
    Role(RoleId.unsafe(id), name, description, permissions)

  /**
   * Besides the read permissions, this set includes KafkaClustersConnect and PlatformRolebindings,
   * so Viewer and Editor both carry them.
   */
  private val readPermissions: Set[PlatformPermission] = Set(
    GovernanceApplicationsRead,
    KafkaClustersConnect,
    PlatformAuditlogRead,
    PlatformConnectionsPartialread,
    PlatformConnectionsRead,
    PlatformGroupsRead,
    PlatformIntegrationsRead,
    PlatformLicensesRead,
    PlatformRolebindings,
    PlatformRolebindingsRead,
    PlatformRolesRead,
    PlatformSettingsRead,
    PlatformTokenRead,
    PlatformUsersRead
  )

  /** Everything but managing users, groups and role bindings, and deleting the organization. */
  private val editPermissions: Set[PlatformPermission] = readPermissions ++ Set(
    GovernanceApplicationsEdit,
    PlatformConnectionsCreate,
    PlatformConnectionsDelete,
    PlatformConnectionsEdit,
    PlatformGroupsCreate,
    PlatformGroupsDelete,
    PlatformGroupsEdit,
    PlatformIntegrationsDelete,
    PlatformIntegrationsEdit,
    PlatformSettingsEdit,
    PlatformTokenCreate,
    PlatformTokenDelete
  )

  val Viewer: Role = role("Viewer", "Viewer", "Reads and connects to what it is bound on", readPermissions)

  val Editor: Role = role("Editor", "Editor", "Reads, creates, edits and deletes what it is bound on", editPermissions)

  /**
   * ClusterAdmin is not built on readPermissions. It holds only connect and the connection
   * permissions, and none of the other read permissions.
   */
  val ClusterAdmin: Role = role(
    "ClusterAdmin",
    "Cluster admin",
    "Connects to and administers the clusters it is bound on",
    Set(
      KafkaClustersConnect,
      PlatformConnectionsRead,
      PlatformConnectionsPartialread,
      PlatformConnectionsCreate,
      PlatformConnectionsEdit,
      PlatformConnectionsDelete
    )
  )

  /** Viewing data masking grants no permission of PlatformPermission: the policies are read unchecked. */
  val DatamaskingView: Role = role("DatamaskingView", "Data masking viewer", "Views the data masking policies", Set.empty)

  val UserView: Role = role("UserView", "User viewer", "Views the users", Set(PlatformUsersRead))

  val TaasView: Role = role("TaasView", "Self-serve viewer", "Views the self-serve applications", Set(GovernanceApplicationsRead))

  val NotificationChannelView: Role =
    role("NotificationChannelView", "Notification channel viewer", "Views the notification channels", Set(PlatformIntegrationsRead))

  /**
   * This order is the order getRoles returns, with Editor before Viewer.
   */
  val values: List[Role] = List(Editor, Viewer, ClusterAdmin, DatamaskingView, UserView, TaasView, NotificationChannelView)

  /**
   * toMap keeps the last entry for a repeated id. The seven ids here are all distinct, so every
   * role is found by its id.
   */
  val byId: Map[RoleId, Role] = values.map(r => r.id -> r).toMap
}
