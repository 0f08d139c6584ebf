/*
 * Manages an organization's groups: creating, updating, upserting and deleting them, changing
 * their members, and granting or revoking their roles on platform resources. Groups and
 * memberships are written through the repositories, and memberships and roles are also applied to
 * the permission service under the organization's realm; for memberships and deletion this happens
 * after the database write succeeds. Public methods first resolve the group or user through the
 * getGroup and getUser helpers, which turn a missing row into NotFound. They then hand off to
 * private helpers that do the write, record an audit event and update the permission service.
 * Audit failures are logged and dropped, permission-service failures become defects through orDie,
 * and the role-changing paths first check the license.
 */
package io.alrelin.admin.service

import io.circe.Json
import io.circe.syntax.KeyOps
import io.alrelin.admin.UpdateResource
import io.alrelin.admin.api.logging.logThrowable
import io.alrelin.admin.domain.models.UpsertResult.{Created, NotChanged, Updated}
import io.alrelin.admin.domain.models.{Group, GroupWithMembersAndResources, Organization, UpsertResult, User, UserGroup, UserWithExternalMapping}
import io.alrelin.admin.license.{LicenseStatus, LicenseValid}
import io.alrelin.admin.repository.UserGroupRepository.UserAlreadyInGroup
import io.alrelin.admin.repository.{AuditLogEventRepository, GroupRepository, UserGroupRepository, UserOrganizationRepository, UserRepository}
import io.alrelin.admin.service.GroupService.{AdminGroupCantUpdateField, AdminGroupShouldHaveAtLeastOnMember, AlreadyAMember, Error, Forbidden, GroupAlreadyExists, GroupAuditLogged, GroupLinkToApplication, LicenseDoesNotAllowRbacOnGroup, ManagedByExternalGroup, NotAMember, NotFound}
import io.alrelin.admin.service.UpdatePlans.UpdatePlan
import io.alrelin.audit.service.AuditLogService
import io.alrelin.auditlog.domain
import io.alrelin.auditlog.domain.{CreateEvent, ResourceId}
import io.alrelin.common.utils.Slugify
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.Token
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.{Check, PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.core.service.platform.codecs.{*, given}
import io.alrelin.core.service.platform.Resource.SealedResource
import io.alrelin.libs.primitives.prelude.types.UserId
import io.github.gaelrenoux.tranzactio.DbException
import zio.{IO, Task, UIO, ZIO, ZLayer}

/**
 * The repositories hold group, membership and organization rows, platformPermissions mirrors
 * memberships and role bindings per realm, and licenseStatus is fixed when the instance is built,
 * so every license check made by this instance reads that same value.
 */
final class GroupServiceLive(
    users: UserRepository,
    groups: GroupRepository,
    userGroups: UserGroupRepository,
    userOrganizations: UserOrganizationRepository,
    platformPermissions: PlatformPermissionService,
    auditLogService: AuditLogService,
    auditLogs: AuditLogEventRepository,
    licenseStatus: LicenseStatus
) extends GroupService {

  /**
   * Returns the new group's id. Only an explicitly supplied slug is checked for a clash with the
   * organization's existing slugs; without one, a slug is generated from the name that is unique
   * against that same set.
   */
  override def create(name: String, description: Option[String], slug: Option[String], organizationId: OrganizationId, creator: ApiCaller, externalGroups: List[String]): IO[Error, Int] =
    groups
      .findByOrganizationId(organizationId)
      .map(_.map(_.slug))
      .flatMap(slugs =>
        ZIO
          .when(slug.exists(slugs.contains(_))) {
            // The error message and error value use an empty string only when slug is None, which
            // cannot happen here because ZIO.when runs this block only if the slug exists and
            // clashes, for example Some("ops") when "ops" is already taken.
            val errorMsg = s"Group ${slug.getOrElse("")} already exists"
            ZIO.logError(errorMsg) *> ZIO.fail(GroupAlreadyExists(slug.getOrElse("")))
          }
          .flatMap(_ =>
            groups.create(name, description, slug.getOrElse(Slugify.formatAndGenerateUniqueSlug(name, slugs.toSet)), organizationId, externalGroups).flatMap { createdGroup =>
              // An audit failure is logged and swallowed, so once the row is created the caller
              // always gets the id back, even if no audit event was stored.
              auditLogService
                .create(
                  CreateEvent(
                    eventType = domain.EventType.Admin.Group.Created,
                    message = "Group created",
                    service = domain.Service.AdminPortal,
                    organizationId = organizationId,
                    userEmail = creator.auditLogEmail,
                    resourceId = ResourceId.Admin.Group(createdGroup.id),
                    tags = List.empty,
                    context = Some(Json.obj("name" := name, "description" := description, "slug" := slug))
                  )
                )
                .catchAll(error => ZIO.logThrowable("Unable to register in audit log event about creating group", error))
                .map(_ => createdGroup.id)
            }
          )
      )

  /**
   * Looks up the slug within the organization: an existing group is updated in place and keeps its
   * id, otherwise a group is created with exactly this slug. The create path repeats the clash
   * check, which passes because the lookup just found nothing.
   */
  override def upsert(slug: String, name: String, description: Option[String], organizationId: OrganizationId, creator: ApiCaller, externalGroups: List[String]): IO[Error, Int] = {
    for {
      maybeGroup <- groups.findBySlug(slug, organizationId)
      id <- maybeGroup match {
        case Some(group) => update(group.id, name, description, creator.auditLogEmail, externalGroups).as(group.id)
        case None        => create(name, description, Some(slug), organizationId, creator, externalGroups)
      }
    } yield id
  }

  /**
   * Adds each user as a manual (non-external) member with no acting caller, so each audit event is
   * attributed to the added user's own email. The first failure, such as AlreadyAMember, stops the
   * remaining additions.
   */
  private def addMembership(users: Set[User], group: Group) = {
    ZIO.foreach(users)(u => doAddUser(group, u, None, isExternalMapping = false)).unit
  }

  /**
   * Removes each user as a manual member with no acting caller, so the audit events carry the
   * fixed platform address. The first failure, such as ManagedByExternalGroup, stops the rest.
   */
  private def removeMembership(users: Set[User], group: Group) = {
    ZIO.foreach(users)(u => doRemoveUser(group, u, None, isExternalMapping = false)).unit
  }

  /**
   * Declarative upsert keyed by slug (name) that reconciles display name, description, external
   * groups, manual members and resource roles. It reports Created, Updated or NotChanged, and with
   * dryRun it computes that result without writing.
   */
  override def upsert(name: String,
                      displayName: String,
                      description: Option[String],
                      members: Set[Email],
                      resources: Map[Resource.SealedResource, Set[RoleId]],
                      organizationId: OrganizationId,
                      creator: ApiCaller,
                      externalGroups: List[String],
                      dryRun: Boolean = false
                     ): IO[Error, UpsertResult] =
    for {
      // The license check runs before any lookup, so an unlicensed caller fails even for a group
      // that does not exist.
      _ <- checkRbacGroupDoesNotViolateLicense
      maybeGroup <- groups.findBySlug(name, organizationId)
      // Only manual members are taken into account. Members coming from external group mappings
      // are excluded, so this reconciliation never adds or removes them.
      currentMembers <- ZIO
        .foreach(maybeGroup)(group => userGroups.usersOfGroup(group.id).map(_.filterNot(_.externalMapping).map(_.user).toSet))
        .someOrElse(Set.empty[User])
        .map(_.map(u => u.id -> u).toMap)
      // Every requested email must belong to an existing user. A single unknown email fails the
      // whole upsert with NotFound before anything is written, including on a dry run.
      newMembers <- ZIO.foreach(members)(email => getUser(email)).map(_.map(u => u.id -> u).toMap)
      // The before snapshot is built from the current manual members' emails and the after
      // snapshot from the request. The whole create-or-update effect runs inside logUpsert.
      result <- auditLogs
        .logUpsert(
          creator,
          name,
          maybeGroup.map(group => GroupAuditLogged.fromGroup(group, currentMembers.map(_._2.email).toSet)),
          Some(GroupAuditLogged(name, displayName, description, members, externalGroups))
        ) {
          // Creating and updating need different permission sets: both need Manage on groups and
          // role bindings, plus Create for a new group or Edit for an existing one.
          maybeGroup match {
            case None =>
              for {
                _ <- Check
                  .that(creator)
                  .hasPermissions(
                    Set(
                      PlatformPermission.PlatformGroupsCreate,
                      PlatformPermission.PlatformGroupsManage,
                      PlatformPermission.PlatformRolebindingsManage
                    )
                  )
                  .onResource(Resource.Platform)
                  .hasAllPermissionsOrFail
                  .mapError(_ => Forbidden("Create"))
                  .provideLayer(ZLayer.succeed(platformPermissions))
                // On a dry run idOpt is None, so the membership and resource steps below are
                // skipped and the result is still Created.
                idOpt <- ZIO.when(!dryRun) {
                  create(displayName, description, Some(name), organizationId, creator, externalGroups)
                }
                // The freshly created group is read back by id so that membership and resource
                // calls get the full Group value, including its organization and admin flag.
                _ <- ZIO.foreach(idOpt)(id =>
                  getGroup(id).flatMap(group =>
                    addMembership(newMembers.values.toSet, group) *>
                      _setResourcesOfGroup(group, organizationId, creator, resources)
                  )
                )
              } yield Created
            // Every change to an existing group goes through the Edit permission check first, so a
            // caller lacking it gets Forbidden("Update") even when the request would change
            // nothing.
            case Some(group) =>
              for {
                _ <- Check
                  .that(creator)
                  .hasPermissions(
                    Set(
                      PlatformPermission.PlatformGroupsEdit,
                      PlatformPermission.PlatformGroupsManage,
                      PlatformPermission.PlatformRolebindingsManage
                    )
                  )
                  .onResource(Resource.Platform)
                  .hasAllPermissionsOrFail
                  .mapError(_ => Forbidden("Update"))
                  .provideLayer(ZLayer.succeed(platformPermissions))
                (membersToAdd, membersToDelete) = {
                  // The two differences are keyed by user id. With current {1→a, 2→b} and
                  // requested {2→b, 3→c}, c is added and a is removed, while b is left alone.
                  val membersToAdd = (newMembers -- currentMembers.keys).values.toSet
                  val membersToDelete = (currentMembers -- newMembers.keys).values.toSet
                  (membersToAdd, membersToDelete)
                }
                // With dryRun nothing is written. isUpdated then means the group's current
                // resources differ from the requested map, computed from a read only.
                isUpdated <- ZIO
                  .when(!dryRun) {
                    // The order is update the fields, then add members, then remove members, then
                    // set resources. Any failure stops the later steps, and because this sequence
                    // makes no transaction over the steps, the earlier writes are not undone.
                    update(group.id, displayName, description, creator.auditLogEmail, externalGroups) *>
                      addMembership(membersToAdd, group) *>
                      removeMembership(membersToDelete, group) *>
                      _setResourcesOfGroup(group, organizationId, creator, resources)
                  }
                  .someOrElseZIO(_resourcesOfGroup(group.id, organizationId).map(_ != resources))
              } yield {
                // NotChanged needs no membership change, no resource change and no field change.
                // For example, a request that only reorders the external groups still gives
                // NotChanged, because groupIsUpdated compares them as sets.
                if (membersToAdd.isEmpty && membersToDelete.isEmpty && !isUpdated && !groupIsUpdated(group, displayName, description, externalGroups)) NotChanged else Updated
              }
          }
        }
    } yield result

  /**
   * External groups are compared as sets, so List("x","y") and List("y","x","x") count as equal.
   * The name and description must match exactly.
   */
  private def groupIsUpdated(group: Group, name: String, description: Option[String], externalGroups: List[String]): Boolean = group.name != name || group.description != description || group.externalGroups.toSet != externalGroups.toSet

  /**
   * Needs both group-read and rolebinding-read permissions. Members are split by externalMapping:
   * the first half of the partition holds externally mapped members and the second holds manual
   * ones.
   */
  override def findBySlug(slug: String, caller: ApiCaller, organizationId: OrganizationId): IO[Error, GroupWithMembersAndResources] =
    for {
      _ <- Check
        .that(caller)
        .hasPermissions(Set(PlatformPermission.PlatformGroupsRead, PlatformPermission.PlatformRolebindingsRead))
        .onResource(Resource.Platform)
        .hasAllPermissionsOrFail
        .mapError(_ => Forbidden("Read"))
        .provideLayer(ZLayer.succeed(platformPermissions))
      group <- getGroup(slug, organizationId)
      partition <- userGroups.usersOfGroup(group.id).map(_.partition(_.externalMapping))
      (membersFromExternalGroups, members) = (partition._1, partition._2)
      resources <- _resourcesOfGroup(group.id, organizationId)
    } yield GroupWithMembersAndResources(group, members.map(_.user.email), membersFromExternalGroups.map(_.user.email), resources)

  /**
   * Returns false when no group has the slug instead of failing, and true after a successful
   * deletion. The permission check runs first, so an unauthorized caller gets Forbidden whether or
   * not the group exists.
   */
  override def delete(slug: String, deleter: ApiCaller, organizationId: OrganizationId): IO[Error, Boolean] = {
    val zio = for {
      _ <- Check
        .that(deleter)
        .hasPermissions(Set(PlatformPermission.PlatformGroupsDelete))
        .onResource(Resource.Platform)
        .hasAllPermissionsOrFail
        .mapError(_ => Forbidden("Delete"))
        .provideLayer(ZLayer.succeed(platformPermissions))
      group <- groups.findBySlug(slug, organizationId)
      result <- ZIO
        .foreach(group) { group =>
          doDelete(group, deleter).as(true)
        }
        .someOrElse(false)
    } yield result

    // logDelete wraps the whole check, lookup and delete effect, so the audit record covers this
    // slug-based deletion.
    auditLogs.logDelete[Error, GroupAuditLogged](deleter, slug)(zio)
  }

  /**
   * Needs only group-read permission. Members and role bindings are fetched for all groups in
   * parallel, and any one failure fails the whole list.
   */
  override def findByOrganizationId(caller: ApiCaller, organizationId: OrganizationId): IO[Error, List[GroupWithMembersAndResources]] =
    for {
      _ <- Check
        .that(caller)
        .hasPermissions(Set(PlatformPermission.PlatformGroupsRead))
        .onResource(Resource.Platform)
        .hasAllPermissionsOrFail
        .mapError(_ => Forbidden("Read"))
        .provideLayer(ZLayer.succeed(platformPermissions))
      groupsList <- groups.findByOrganizationId(organizationId)
      result <- ZIO
        .foreachPar(groupsList) { group =>
          for {
            partition <- userGroups.usersOfGroup(group.id).map(_.partition(_.externalMapping))
            (membersFromExternalGroups, members) = (partition._1, partition._2)
            resources <- _resourcesOfGroup(group.id, organizationId)
          } yield GroupWithMembersAndResources(group, members.map(_.user.email), membersFromExternalGroups.map(_.user.email), resources)
        }
    } yield result

  /**
   * The admin group may change its external groups but not its name or description. Passing its
   * current name and description unchanged is allowed, and the comparison is made before any
   * write.
   */
  override def update(groupId: Int, groupName: String, groupDescription: Option[String], updaterEmail: Email, externalGroups: List[String]): IO[Error, Unit] = for {
    group <- getGroup(groupId)
    _ <- ZIO.fail(AdminGroupCantUpdateField("name")).when(group.isAdmin && group.name != groupName)
    _ <- ZIO.fail(AdminGroupCantUpdateField("description")).when(group.isAdmin && group.description != groupDescription)
    _ <- groups.update(groupId, groupName, groupDescription, externalGroups)
    // The audit context records the requested name and description. An audit failure does not fail
    // the update.
    _ <- auditLogService
      .create(
        CreateEvent(
          eventType = domain.EventType.Admin.Group.Updated,
          message = "Group updated",
          service = domain.Service.AdminPortal,
          organizationId = group.organizationId,
          userEmail = updaterEmail,
          resourceId = ResourceId.Admin.Group(groupId),
          tags = List.empty,
          context = Some(Json.obj("name" := groupName, "description" := groupDescription))
        )
      )
      .catchAll(error => ZIO.logThrowable("Unable to register in audit log event about group update", error))
  } yield ()

  override def delete(groupId: Int, deleter: ApiCaller): IO[Error, Unit] = for {
    group <- getGroup(groupId)
    _ <- doDelete(group, deleter)
  } yield ()

  /**
   * Looks the slug up in the token's own organization, so a token from another organization cannot
   * reach this group and gets NotFound.
   */
  override def delete(slug: String, deleter: Token): IO[Error, Unit] = for {
    group <- getGroup(slug, deleter.organizationId)
    _ <- doDelete(group, deleter)
  } yield ()

  /**
   * Shared deletion path. The order matters: the database row is removed first, then the
   * permission-service group, then the audit event is written, so a failed or refused database
   * delete leaves the permission group untouched.
   */
  private def doDelete(group: Group, deleter: ApiCaller): IO[Error, Unit] =
    for {
      // The admin group can never be deleted and is refused before any write.
      _ <- ZIO.fail(Forbidden("Can not remove admin group of the organization")).when(group.isAdmin)
      _ <- groups
        .delete(group.id)
        .flatMap {
          // A false result means no row was removed, which is reported as NotFound.
          case false => ZIO.logError(s"Could not find the group ${group.id} to delete") *> ZIO.fail(NotFound("Group", "id", group.id.toString))
          case true  => ZIO.unit
        }
        // the group is still referenced as owner of an application
        .catchSomeDefect({ case DbException.Wrapped(error) if error.getMessage.contains("applications_owner_id_fkey") => ZIO.fail(GroupLinkToApplication(group.name)) })
      // The realm depends only on the organization, and the permission group is addressed by the
      // numeric id as a string.
      realm = Organization.realm(group.organizationId)
      _ <- platformPermissions
        .deleteGroup(realm, group.id.toString)
        .orDie
      _ <- auditLogService
        .create(
          CreateEvent(
            eventType = domain.EventType.Admin.Group.Deleted,
            message = "Group deleted",
            service = domain.Service.AdminPortal,
            organizationId = group.organizationId,
            userEmail = deleter.auditLogEmail,
            resourceId = ResourceId.Admin.Group(group.id),
            tags = List.empty,
            context = None
          )
        )
        .catchAll(error => ZIO.logThrowable("Unable to register in audit log event about group deletion", error))
    } yield ()

  /**
   * The user is resolved before the group, so when both are missing the caller sees the user
   * NotFound. The caller is passed as creator, so the audit event names them.
   */
  override def addUser(groupId: Int, userId: UserId, adder: ApiCaller): IO[Error, Unit] =
    for {
      userToAdd <- getUser(userId)
      group <- getGroup(groupId)
      _ <- doAddUser(group, userToAdd, Some(adder), isExternalMapping = false)
    } yield ()

  /**
   * The group slug is looked up in the token's own organization.
   */
  override def addUser(slug: String, userId: UserId, adder: Token): IO[Error, Unit] =
    for {
      userToAdd <- getUser(userId)
      group <- getGroup(slug, adder.organizationId)
      _ <- doAddUser(group, userToAdd, Some(adder), isExternalMapping = false)
    } yield ()

  /**
   * Same as the id-based variant, except that the user is found by email, and an unknown email
   * gives NotFound keyed on "email".
   */
  override def addUser(slug: String, userEmail: Email, adder: Token): IO[Error, Unit] =
    for {
      userToAdd <- getUser(userEmail)
      group <- getGroup(slug, adder.organizationId)
      _ <- doAddUser(group, userToAdd, Some(adder), isExternalMapping = false)
    } yield ()

  /**
   * Unlike addUser, the group is resolved before the user, so when both are missing the group
   * NotFound is the one reported.
   */
  override def removeUser(groupId: Int, userId: UserId, deleter: ApiCaller): IO[Error, Unit] =
    for {
      group <- getGroup(groupId)
      userToDelete <- getUser(userId)
      _ <- doRemoveUser(group, userToDelete, Some(deleter), isExternalMapping = false)
    } yield ()

  /**
   * The group slug is resolved in the token's organization, and the removal is a manual one, so
   * externally mapped members are refused.
   */
  override def removeUser(slug: String, userId: UserId, deleter: Token): IO[Error, Unit] =
    for {
      group <- getGroup(slug, deleter.organizationId)
      userToDelete <- getUser(userId)
      _ <- doRemoveUser(group, userToDelete, Some(deleter), isExternalMapping = false)
    } yield ()

  /**
   * Resolves the user by email, and an unknown email fails with NotFound before any membership
   * check.
   */
  override def removeUser(slug: String, userEmail: Email, deleter: Token): IO[Error, Unit] =
    for {
      group <- getGroup(slug, deleter.organizationId)
      userToDelete <- getUser(userEmail)
      _ <- doRemoveUser(group, userToDelete, Some(deleter), isExternalMapping = false)
    } yield ()

  /**
   * Reads the role bindings straight from the permission service. A failure is logged and then
   * turned into a defect, so it never reaches the typed Error channel.
   */
  private def _resourcesOfGroup(groupId: Int, organizationId: OrganizationId): IO[Error, Map[Resource.SealedResource, Set[RoleId]]] = {
    platformPermissions
      .getGroupRoles(Organization.realm(organizationId), groupId.toString)
      .map(_.rolesByResource)
      .tapError(e => ZIO.logThrowable(s"An unexpected error occurred while retrieving the resources of the group $groupId", e))
      .orDie
  }

  /**
   * The group is resolved first, so an unknown slug gives NotFound without contacting the
   * permission service.
   */
  override def resourcesOfGroup(groupSlug: String, organizationId: OrganizationId): IO[Error, Map[SealedResource, List[RoleId]]] =
    for {
      group <- getGroup(groupSlug, organizationId)
      resources <- resourcesOfGroup(group.id, organizationId)
    } yield resources

  /**
   * Only changes each role set into a list and does not check that the group exists or belongs to
   * the organization.
   */
  override def resourcesOfGroup(groupId: Int, organizationId: OrganizationId): IO[Error, Map[SealedResource, List[RoleId]]] =
    _resourcesOfGroup(groupId, organizationId)
      .map(_.view.mapValues(_.toList).toMap)

  /**
   * Fails unless the license is valid and its limits enable RBAC groups. An invalid or missing
   * license fails just as a valid license without the feature does.
   */
  private def checkRbacGroupDoesNotViolateLicense: IO[LicenseDoesNotAllowRbacOnGroup.type, Unit] = ZIO
    .fail(LicenseDoesNotAllowRbacOnGroup)
    .unless(licenseStatus match {
      case LicenseValid(license) => license.limits.rbacGroupEnabled
      case _                     => false
    })
    .map(_ => ())

  /**
   * Applies the plans built by UpdatePlans from the requests. Unlike the slug-based setters, it
   * refuses the admin group and checks that the group belongs to the organization.
   */
  override def updateResourcesOfGroup(groupId: Int, organizationId: OrganizationId, updateRequests: List[UpdateResource], modifierEmail: Email): IO[Error, Unit] = {
    val plans = UpdatePlans.apply(updateRequests)
    val organizationRealm = Organization.realm(organizationId)
    val checkGroupIsEditable = groups.find(groupId).flatMap {
      // A group from another organization is reported as NotFound rather than Forbidden, so its
      // existence is not revealed.
      case Some(group) if group.organizationId != organizationId => ZIO.fail(NotFound("Group", "id", groupId.toString))
      case Some(group) if group.isAdmin                          => ZIO.fail(AdminGroupCantUpdateField("resources"))
      case Some(_)                                               => ZIO.unit
      case None                                                  => ZIO.fail(NotFound("Group", "id", groupId.toString))
    }

    // The editability check, then the license check, run before any permission-service call.
    checkGroupIsEditable *> checkRbacGroupDoesNotViolateLicense *> ZIO
      .foreachDiscard(plans.map) {
        case (resource: Resource.SealedResource, plan) =>
          // For each resource, roles are removed before they are added, and each step is followed
          // by its audit event. Both audit calls and both permission calls run even when the
          // plan's set is empty.
          platformPermissions.removeGroupRoles(organizationRealm, groupId.toString, resource, plan.toRemove) *> auditLogPermissionDeleted(
            organizationId,
            groupId,
            ApiCaller.User(modifierEmail, organizationId),
            resource,
            plan
          ) *> platformPermissions.addGroupRoles(organizationRealm, groupId.toString, resource, plan.toAdd) *> auditLogPermissionAdded(
            organizationId,
            groupId,
            ApiCaller.User(modifierEmail, organizationId),
            resource,
            plan
          )
        case (_, _) => ZIO.unit
      }
      .tapError(err => ZIO.logThrowable("Something wrong happened when calling RBAC system.", err))
      .orDie

  }

  /**
   * Grants roles on top of the existing ones and never removes any. An unknown slug fails before
   * the license check.
   */
  override def addResourcesOfGroup(slug: String,
                                   organizationId: OrganizationId,
                                   token: ApiCaller,
                                   updateRequests: Map[Resource.SealedResource, Set[RoleId]]
                                  ): IO[Error, Unit] =
    for {
      group <- getGroup(slug = slug, organizationId = organizationId)
      _ <- checkRbacGroupDoesNotViolateLicense
      _ <- _addResourcesOfGroup(group, organizationId, token, updateRequests)
    } yield ()

  /**
   * Replaces the group's roles so that they match updateRequests exactly. Resources left out of
   * the map lose all of their roles.
   */
  override def setResourcesOfGroup(slug: String,
                                   organizationId: OrganizationId,
                                   token: ApiCaller,
                                   updateRequests: Map[Resource.SealedResource, Set[RoleId]]
                                  ): IO[Error, Unit] = {
     for {
      group <- getGroup(slug = slug, organizationId = organizationId)
      _ <- checkRbacGroupDoesNotViolateLicense
      _ <- _setResourcesOfGroup(group, organizationId, token, updateRequests)
    } yield ()
  }

  /**
   * Revokes only the listed roles. This path does not call the license check.
   */
  override def deleteResourcesOfGroup(slug: String,
                                      organizationId: OrganizationId,
                                      token: ApiCaller,
                                      updateRequests: Map[Resource.SealedResource, Set[RoleId]]
                                     ): IO[Error, Unit] =
    for {
      group <- getGroup(slug = slug, organizationId = organizationId)
      _ <- _deleteResourcesOfGroup(group, organizationId, token, updateRequests)
    } yield ()

  override def find(groupId: Int): IO[Error, Group] = getGroup(groupId)

  /**
   * The caller identified by email may read the group only if one of their organization
   * memberships matches the group's organization. Otherwise a warning is logged and the call fails
   * with Forbidden.
   */
  override def findById(groupId: Int, email: Email): IO[Error, (Group, List[UserWithExternalMapping])] = for {
    user <- getUser(email)
    userOrganizationsOfUser <- userOrganizations.findByUser(user.id)
    group <- getGroup(groupId)
    _ <- ZIO
      .unless(userOrganizationsOfUser.exists(_.organizationId == group.organizationId)) {
        val message = s"User ${user.id} is not a member of the organization of the group ${group.id}"
        ZIO.logWarning(message) *> ZIO.fail(Forbidden(message))
      }
    // The returned members include both manual and externally mapped ones, each carrying its
    // mapping flag.
    groupWithUsers <- usersWithRoleOfGroup(group)
  } yield groupWithUsers

  /**
   * With no email, every group of the organization is listed. With an email, only that user's
   * groups are listed, and an unknown email gives NotFound.
   */
  override def findBy(organizationId: OrganizationId, email: Option[Email], includeUsers: Boolean): IO[Error, List[(Group, List[UserWithExternalMapping])]] = for {
    groups <- email.fold(getGroupsOfOrganization(organizationId)) { mail =>
      getUser(mail).flatMap(user => getGroupsOfUser(organizationId, user.id))
    }
    groupsWithUsers <-
      if (includeUsers) {
        ZIO.foreachPar(groups) { group =>
          usersWithRoleOfGroup(group)
        }
      } else {
        ZIO.succeed(groups.map(group => (group, List.empty)))
      }

  } yield groupsWithUsers

  /**
   * Does no permission check, unlike the caller-based overload, and returns every group with all
   * of its members.
   */
  override def findByOrganizationId(organizationId: OrganizationId): IO[Error, List[(Group, List[UserWithExternalMapping])]] = for {
    groups <- getGroupsOfOrganization(organizationId)
    groupsWithUsers <- ZIO.foreachPar(groups) { group =>
      for {
        users <- getUsersOfGroup(group.id)
      } yield (group, users)
    }
  } yield groupsWithUsers

  /**
   * Makes the user's externally mapped memberships match the given external group names in every
   * organization the user belongs to. An unknown email quietly does nothing, because maybeUser is
   * None and both foreach calls run over nothing.
   */
  def synchronizeExternalGroups(userMail: Email, externalGroups: List[String]): Task[Unit] = ZIO.logDebug(s"Synchronize group from external ${externalGroups.mkString(",")}") *> {
    for {
      maybeUser <- users.findByEmail(userMail)
      maybeOrganizations <- ZIO.foreach(maybeUser)(user => userOrganizations.findByUser(user.id).map(_.map(_.organizationId)))
      // Zipping the two Options yields a pair only when the user exists, and the organizations
      // were loaded only in that case.
      _ <- ZIO.foreach(maybeUser zip maybeOrganizations) { case (user, orgs) => ZIO.foreach(orgs)(addUserToRelatedGroups(_, user, externalGroups)) }
    } yield ()
  }

  /**
   * Never fails: each add or remove failure is logged as a warning and skipped, so one bad group
   * does not block the rest.
   */
  private def addUserToRelatedGroups(organizationId: OrganizationId, user: User, externalGroups: List[String]): UIO[Unit] = for {
    relatedGroups <- groups.findByExternalGroups(organizationId, externalGroups)
    currentRelatedUserGroups <- userGroups.externalGroupsOfUser(user.id, organizationId)
    _ <- ZIO.logDebug(s"Synchronize group: current related groups ${currentRelatedUserGroups.mkString(",")}")
    // List.diff drops from the current mapped groups those the external names still point to. With
    // related [G1, G2] and current [G2, G3], G3 is removed here and G1 is added below.
    groupsToRemove = currentRelatedUserGroups.diff(relatedGroups)
    _ <- ZIO.logDebug(s"Synchronize group: group to remove ${groupsToRemove.mkString(",")}")
    // Removals run before additions and are passed isExternalMapping = true. That skips the guard
    // on the admin group's last member and the guard on externally managed membership.
    _ <- ZIO.foreachDiscard(groupsToRemove)(group => doRemoveUser(group, user, deleter = None, isExternalMapping = true).catchAllCause(ZIO.logWarningCause(_)))
    groupsToAdd = relatedGroups.diff(currentRelatedUserGroups)
    _ <- ZIO.logDebug(s"Synchronize group: group to add ${groupsToAdd.mkString(",")}")
    // Additions are marked as external mappings. A user who is already a member makes doAddUser
    // fail with AlreadyAMember, which is only logged here.
    _ <- ZIO.foreachDiscard(groupsToAdd)(group => doAddUser(group, user, creator = None, isExternalMapping = true).catchAllCause(ZIO.logWarningCause(_)))
  } yield ()

  /**
   * A missing user is logged as a warning before the typed NotFound, keyed by id.
   */
  private def getUser(id: UserId): IO[Error, User] = users.find(id).someOrElseZIO(ZIO.logWarning(s"User $id is not found") *> ZIO.fail(NotFound("User", "id", id.toString)))

  private def getUser(email: Email): IO[Error, User] =
    users.findByEmail(email).someOrElseZIO(ZIO.logWarning(s"User with email ${email} is not found") *> ZIO.fail(NotFound("User", "email", email.toString)))

  /**
   * Unlike getUser, a missing group fails with NotFound without logging.
   */
  private def getGroup(groupId: Int): IO[Error, Group] = groups.find(groupId).someOrFail(NotFound("Group", "id", groupId.toString))

  /**
   * Slugs are looked up within one organization, so the same slug in another organization is never
   * found.
   */
  private def getGroup(slug: String, organizationId: OrganizationId): IO[Error, Group] = groups.findBySlug(slug, organizationId).someOrFail(NotFound("Group", "slug", slug))

  /**
   * Does no permission check and returns the group with all members, manual and external.
   */
  override def findBySlug(slug: String, organizationId: OrganizationId): IO[Error, (Group, List[UserWithExternalMapping])] = for {
    group <- getGroup(slug, organizationId)
    groupWithUsers <- usersWithRoleOfGroup(group)
  } yield groupWithUsers

  private def getUsersOfGroup(groupId: Int): IO[Error, List[UserWithExternalMapping]] = userGroups.usersOfGroup(groupId)

  private def getGroupsOfOrganization(organizationId: OrganizationId): IO[Error, List[Group]] = groups.findByOrganizationId(organizationId)

  private def getGroupsOfUser(organizationId: OrganizationId, userId: UserId): IO[Error, List[Group]] = userGroups.groupsOfUser(userId, organizationId)

  /**
   * The membership row is created first, then the audit event is written, then the member is added
   * in the permission service. If the permission step fails, the row is already written and the
   * failure surfaces as a defect.
   */
  private def doAddUser(group: Group, user: User, creator: Option[ApiCaller], isExternalMapping: Boolean): IO[Error, UserGroup] =
    userGroups
      .create(group.id, user.id, isExternalMapping)
      .flatMapError {
        // Only the repository's duplicate-membership error is mapped here, to AlreadyAMember,
        // after a warning is logged.
        case UserAlreadyInGroup(_, _) =>
          val message = s"User ${user.email} is already a member of the group ${group.slug}"
          ZIO.logWarning(message).as(AlreadyAMember(user.email.toString, group.slug))
      }
      .map { userGroup =>
        {
          // With no acting caller, as in bulk or external synchronization, the audit event is
          // attributed to the added user's own email.
          val auditLogEmail = creator.fold(user.email) { creator => creator.auditLogEmail }
          (userGroup, auditLogEmail)
        }
      }
      .flatMap { case (userGroup, auditLogEmail) =>
        auditLogService
          .create(
            CreateEvent(
              eventType = domain.EventType.Admin.Group.Member.Added,
              message = "User added to group",
              service = domain.Service.AdminPortal,
              organizationId = group.organizationId,
              userEmail = auditLogEmail,
              resourceId = ResourceId.Admin.Group(group.id),
              tags = List.empty,
              context = Some(Json.obj("userEmail" := user.email, "externalMapping" := isExternalMapping))
            )
          )
          .catchAll(error =>
            ZIO.logThrowable(
              s"Unable to register in audit log event about adding member ${user.email} to group ${group.slug}",
              error
            )
          )
          .flatMap { _ =>
            // The group is read again by id to get its current organization for the realm. A group
            // deleted in the meantime gives NotFound even though the membership row already
            // exists.
            groups
              .find(group.id)
              .someOrFail(NotFound("Group", "id", group.id.toString))
              .map(group => (group, Organization.realm(group.organizationId)))
              .flatMap { case (group, realm) =>
                platformPermissions
                  .addGroupMembers(realm, permissionGroup(group), List(user.email))
                  .orDie
              }
              .map(_ => userGroup)
          }
      }

  /**
   * The admin group is addressed in the permission service by a shared fixed name, and every other
   * group by its numeric id, so group 42 becomes "42".
   */
  private def permissionGroup(group: Group) = {
    if (group.isAdmin) Resource.Group.Admin.name else group.id.toString
  }

  /**
   * Checks the guards against the current member list, deletes the row of the matching kind,
   * records the audit event, and then removes the member in the permission service.
   */
  private def doRemoveUser(group: Group, user: User, deleter: Option[ApiCaller], isExternalMapping: Boolean): IO[Error, Unit] =
    for {
      members <- userGroups.usersOfGroup(group.id)

      // A manual removal from the admin group needs at least two members of any kind. With exactly
      // one member the call fails before anything is deleted.
      _ <- ZIO
        .fail(AdminGroupShouldHaveAtLeastOnMember(group.name))
        .when(group.isAdmin && !isExternalMapping && members.size < 2)

      // A manual removal of a member whose membership comes from an external mapping is refused.
      // Such members are removed only by synchronization.
      _ <- ZIO
        .fail(ManagedByExternalGroup(user.email.toString, group.slug))
        .when(!isExternalMapping && members.find(_.user.id == user.id).exists(_.externalMapping))

      // The flag picks which kind of membership row is deleted. False means no matching row
      // existed and becomes NotAMember, so no audit event or permission call happens in that case.
      reallyDeleted <- userGroups.deleteMembership((group.id, user.id), isExternalMapping)
      _ <-
        if (reallyDeleted) ZIO.unit
        else {
          ZIO.logWarning(s"User ${user.email} is not a member of the group ${group.slug}") *>
            ZIO.fail(NotAMember(user.email.toString, group.slug))
        }

      // With no deleter, as in synchronization or bulk removal, the audit event is attributed to a
      // fixed platform address.
      auditLogEmail = deleter.fold(Email("platform@company.example")) { deleter => deleter.auditLogEmail }
      _ <- auditLogService
        .create(
          CreateEvent(
            eventType = domain.EventType.Admin.Group.Member.Deleted,
            message = "User removed from group",
            service = domain.Service.AdminPortal,
            organizationId = group.organizationId,
            userEmail = auditLogEmail,
            resourceId = ResourceId.Admin.Group(group.id),
            tags = List.empty,
            context = Some(Json.obj("userEmail" := user.email, "externalMapping" := isExternalMapping))
          )
        )
        .catchAll(error =>
          ZIO.logThrowable(
            s"Unable to register in audit log event about deleting member ${user.email} from group ${group.slug}",
            error
          )
        )
      // The permission-service removal comes last, so a failing audit step, which is swallowed
      // anyway, never blocks it, while a permission failure becomes a defect.
      realm = Organization.realm(group.organizationId)
      _ <- platformPermissions
        .removeGroupMembers(realm, permissionGroup(group), List(user.email))
        .orDie
    } yield ()

  private def usersWithRoleOfGroup(group: Group): IO[Error, (Group, List[UserWithExternalMapping])] = getUsersOfGroup(group.id).map(users => (group, users))

  /**
   * Looks for the email among the admin group's members, whether they are manual or externally
   * mapped.
   */
  override def isUserInAdminGroup(organizationId: OrganizationId, email: Email): UIO[Boolean] = userGroups.usersOfAdminGroup(organizationId).map(_.exists(_.user.email == email))

  /**
   * Returns the repository's flag for whether a membership row was actually added. The
   * permission-service add runs in either case.
   */
  override def addUserToAdminGroup(organizationId: OrganizationId, userId: UserId): IO[Error, Boolean] = for {
    user <- getUser(userId)
    reallyAdded <- userGroups.addUserToAdminGroup(organizationId, user.id)
    realm = Organization.realm(organizationId)
    _ <- platformPermissions
      .addGroupMembers(realm, Resource.Group.Admin.name, List(user.email))
      .tapError(e => ZIO.logThrowable(s"Cannot add user $userId to admin group of organization $organizationId in permission system", e))
      .orDie
  } yield reallyAdded

  /**
   * Only registers the user in the organization's realm of the permission service and writes no
   * membership row.
   */
  override def addUserToAllUsersGroup(organizationId: OrganizationId, userId: UserId): IO[Error, Unit] = for {
    user <- getUser(userId)
    realm = Organization.realm(organizationId)
    _ <- platformPermissions
      .createUser(realm, user.email)
      .tapError(e => ZIO.logThrowable(s"Cannot add user $userId to AllUsers group of organization $organizationId in permission system", e))
      .orDie
  } yield ()

  /**
   * Looks for the admin group among the user's groups in the organization. A user who is not in it
   * gets NotFound keyed by organization. Otherwise the removal goes through doRemoveUser, so the
   * last-member guard applies.
   */
  override def removeUserFromAdminGroup(organizationId: OrganizationId, userId: UserId): IO[Error, Unit] = for {
    user <- getUser(userId)
    maybeAdminGroup <- userGroups.groupsOfUser(userId, organizationId).map(_.find(_.isAdmin))
    _ <- maybeAdminGroup match {
      case Some(adminGroup) => doRemoveUser(adminGroup, user, None, isExternalMapping = false)
      case None             => ZIO.fail(NotFound("Admin group", "organizationId", organizationId.toString))
    }
    realm = Organization.realm(organizationId)
    // This removal uses the admin group's fixed name directly, and a failure is logged and then
    // turned into a defect.
    _ <- platformPermissions
      .removeGroupMembers(realm, Resource.Group.Admin.name, List(user.email))
      .tapError(e => ZIO.logThrowable(s"Cannot remove user $userId from admin group of organization $organizationId in permission system", e))
      .orDie
  } yield ()

  /**
   * Returns whether the group's non-empty role sets differed from the requested non-empty ones,
   * which the upsert uses as its resource-changed flag.
   */
  private def _setResourcesOfGroup(group: Group,
                                  organizationId: OrganizationId,
                                  identity: ApiCaller,
                                  updateRequests: Map[SealedResource, Set[RoleId]]
                                 ): IO[Error, Boolean] =
    for {
      currentResources <- resourcesOfGroup(group.id, organizationId)
      organizationRealm = Organization.realm(organizationId)
      // Every resource the group currently holds gets a plan. If it is absent from the request,
      // the new roles are empty, so all of its roles are removed. For example, current R1 [r1, r2]
      // with requested R1 {r2, r3} gives add {r3} and remove {r1}.
      existingResources = currentResources.collect {
        case (resource: SealedResource, currentRoles) =>
          val newRoles = updateRequests.getOrElse(resource, Set.empty)
          resource -> (
            newRoles,
            UpdatePlan(
              toAdd = newRoles.diff(currentRoles.toSet),
              toRemove = currentRoles.toSet.diff(newRoles)
            )
          )
      }
      // Every requested resource also gets an entry here. On a duplicate key, ++ keeps the entry
      // from existingResources, whose plan holds the roles to remove.
      newResources = updateRequests.map { case (r, roles) => r -> (roles, UpdatePlan(toAdd = roles)) }
      // For each resource, the added and removed audit events are written only for non-empty sets,
      // and then setGroupRoles replaces the whole set. A resource that is no longer requested is
      // set to an empty set.
      _ <- ZIO
        .foreach(
          (newResources ++ existingResources).toList
        ) {
          case (resource, (roles, plan)) =>
            auditLogPermissionAdded(organizationId, group.id, identity, resource, plan).when(plan.toAdd.nonEmpty) *>
              auditLogPermissionDeleted(organizationId, group.id, identity, resource, plan).when(plan.toRemove.nonEmpty) *>
              platformPermissions.setGroupRoles(organizationRealm, group.id.toString, resource, roles).map(_ => ())
        }
        .orDie
    } yield currentResources.view.mapValues(_.toSet).filter(_._2.nonEmpty).toMap != updateRequests.filter(_._2.nonEmpty)

  /**
   * For each requested resource, only the roles not already held are granted. With current {r1}
   * and requested {r1, r2}, only r2 is added and audited, and a plan with nothing to add makes no
   * permission call.
   */
  private def _addResourcesOfGroup(group: Group,
                                  organizationId: OrganizationId,
                                  identity: ApiCaller,
                                  updateRequests: Map[SealedResource, Set[RoleId]]
                                 ): IO[Error, Unit] =
    for {
      currentResources <- resourcesOfGroup(group.id, organizationId)
      organizationRealm = Organization.realm(organizationId)
      _ <- ZIO
        .foreach(
          updateRequests.toList
        ) {
          case (resource, rolesIds) =>
            val currentRoleIds: Set[RoleId] = currentResources.getOrElse(resource, Set.empty).toSet
            val plan = UpdatePlan(
              toAdd = rolesIds.diff(currentRoleIds)
            )
            auditLogPermissionAdded(organizationId, group.id, identity, resource, plan).when(plan.toAdd.nonEmpty) *>
              platformPermissions.addGroupRoles(organizationRealm, group.id.toString, resource, plan.toAdd).when(plan.toAdd.nonEmpty).map(_ => ())
        }
        .orDie
    } yield ()

  /**
   * Removes the requested roles from what the group holds. With current {r1, r2} and requested
   * {r2, r9}, the audit records r2 and the set becomes {r1}. A resource the group does not hold is
   * set to an empty set with no audit event.
   */
  private def _deleteResourcesOfGroup(group: Group,
                                     organizationId: OrganizationId,
                                     identity: ApiCaller,
                                     updateRequests: Map[SealedResource, Set[RoleId]]
                                    ): IO[Error, Unit] = for {
    currentResources <- resourcesOfGroup(group.id, organizationId)
    organizationRealm = Organization.realm(organizationId)
    _ <- ZIO
      .foreach(
        updateRequests.toList
      ) {
        case (resource, roleIds) =>
          val currentRoleIds = currentResources.getOrElse(resource, Set.empty).toSet
          val plan = UpdatePlan(
            toRemove = currentRoleIds.intersect(roleIds)
          )
          auditLogPermissionDeleted(organizationId, group.id, identity, resource, plan).when(plan.toRemove.nonEmpty) *>
            platformPermissions.setGroupRoles(organizationRealm, group.id.toString, resource, currentRoleIds -- roleIds).map(_ => ())
      }
      .orDie
  } yield ()

  /**
   * The audit context carries the resource's CRN and the removed role ids. Failures are logged and
   * dropped, so callers never fail because of auditing.
   */
  private def auditLogPermissionDeleted(organizationId: OrganizationId, groupId: Int, identity: ApiCaller, resource: Resource, plan: UpdatePlan): UIO[Unit] = {
    auditLogService
      .create(
        CreateEvent(
          eventType = domain.EventType.Admin.Group.Permission.Deleted,
          message = "Permission remove from group",
          service = domain.Service.AdminPortal,
          organizationId = organizationId,
          userEmail = identity.auditLogEmail,
          resourceId = ResourceId.Admin.Group(groupId),
          tags = List.empty,
          context = Some(Json.obj("resource" := resource.toCRN, "roles" := RoleId.unwrapAll(plan.toRemove)))
        )
      )
      .catchAll(error => ZIO.logThrowable(s"Unable to register in audit log event about deleting permissions from group $groupId", error))
      .map(_ => ())
  }

  /**
   * Same as the deletion event but it records plan.toAdd. Its callers write it only when that set
   * is non-empty, except updateResourcesOfGroup.
   */
  private def auditLogPermissionAdded(organizationId: OrganizationId, groupId: Int, identity: ApiCaller, resource: Resource, plan: UpdatePlan): UIO[Unit] = {
    auditLogService
      .create(
        CreateEvent(
          eventType = domain.EventType.Admin.Group.Permission.Added,
          message = "Permission added to group",
          service = domain.Service.AdminPortal,
          organizationId = organizationId,
          userEmail = identity.auditLogEmail,
          resourceId = ResourceId.Admin.Group(groupId),
          tags = List.empty,
          context = Some(Json.obj("resource" := resource.toCRN, "roles" := RoleId.unwrapAll(plan.toAdd)))
        )
      )
      .catchAll(error => ZIO.logThrowable(s"Unable to register in audit log event about adding permissions to group $groupId", error))
      .map(_ => ())
  }

}
