/*
 * Lists every permission name as an enumeratum enum, with its JSON form supplied by CirceEnum.
 * Each case object's entryName is its own name as written. Renaming one therefore changes what is
 * encoded and decoded, and what Check's Denied message prints.
 */
package io.alrelin.core.service.platform

import enumeratum.{CirceEnum, Enum, EnumEntry}

/** A permission a caller may hold on a resource; roles bound on resources grant sets of them. */
sealed trait PlatformPermission extends EnumEntry

object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] {
  /**
   * findValues gathers the case objects declared in this object at compile time.
   * PlatformPermissionServiceLive turns the result into the set it grants to admin tokens and
   * admin-group members, so a permission added here is held by them at once.
   */
  override val values: IndexedSeq[PlatformPermission] = findValues

  /**
   * The objects are kept in alphabetical order, and values follows declaration order. Denied sorts
   * the names itself, so its message does not depend on this order.
   */
  case object GovernanceApplicationsEdit     extends PlatformPermission
  case object GovernanceApplicationsRead     extends PlatformPermission
  case object KafkaClustersConnect           extends PlatformPermission
  case object PlatformAuditlogRead           extends PlatformPermission
  case object PlatformConnectionsCreate      extends PlatformPermission
  case object PlatformConnectionsDelete      extends PlatformPermission
  case object PlatformConnectionsEdit        extends PlatformPermission
  case object PlatformConnectionsPartialread extends PlatformPermission
  case object PlatformConnectionsRead        extends PlatformPermission
  case object PlatformGroupsCreate           extends PlatformPermission
  case object PlatformGroupsDelete           extends PlatformPermission
  case object PlatformGroupsEdit             extends PlatformPermission
  case object PlatformGroupsManage           extends PlatformPermission
  case object PlatformGroupsRead             extends PlatformPermission
  case object PlatformIntegrationsDelete     extends PlatformPermission
  case object PlatformIntegrationsEdit       extends PlatformPermission
  case object PlatformIntegrationsRead       extends PlatformPermission
  case object PlatformLicensesRead           extends PlatformPermission
  case object PlatformOrganizationDelete     extends PlatformPermission
  /** Reading the role bindings of users (asked together with PlatformUsersRead). */
  case object PlatformRolebindings           extends PlatformPermission
  case object PlatformRolebindingsManage     extends PlatformPermission
  case object PlatformRolebindingsRead       extends PlatformPermission
  case object PlatformRolesRead              extends PlatformPermission
  case object PlatformSettingsEdit           extends PlatformPermission
  case object PlatformSettingsRead           extends PlatformPermission
  case object PlatformTokenCreate            extends PlatformPermission
  case object PlatformTokenDelete            extends PlatformPermission
  case object PlatformTokenRead              extends PlatformPermission
  case object PlatformUsersManage            extends PlatformPermission
  case object PlatformUsersRead              extends PlatformPermission
}
