/*
 * Defines the contract for managing an organization's groups: creating, upserting and deleting
 * them, managing their members, granting roles on resources, looking groups up, syncing external
 * group names for a user, and handling the admin and all-users groups. Almost every operation
 * fails only with a `GroupService.Error`, which is a `ConsoleError` carrying a fixed kind, title
 * and message. The companion object turns a group into an audit-log record, split into metadata
 * and spec through circe codecs. It also builds a ZIO layer that collects eight services from the
 * environment and passes them to `GroupServiceLive`.
 */
package io.alrelin.admin.service

import io.circe.Codec
import io.alrelin.admin.UpdateResource
import io.alrelin.admin.domain.models.{Group, GroupWithMembersAndResources, UpsertResult, UserWithExternalMapping}
import io.alrelin.admin.license.LicenseStatus
import io.alrelin.admin.repository.{AuditLogEventRepository, GroupRepository, UserGroupRepository, UserOrganizationRepository, UserRepository}
import io.alrelin.audit.service.AuditLogService
import io.alrelin.audit.v3.{AuditLogResourceResolver, AuditLogResourceType, ToMetadataAndSpec}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.{PlatformPermissionService, Resource}
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.libs.primitives.prelude.types.UserId
import zio.{IO, Task, UIO, URLayer, ZIO, ZLayer}

/**
 * Failures use the sealed `GroupService.Error` type, with two exceptions:
 * `synchronizeExternalGroups` returns a `Task`, so it can fail with any `Throwable`, and
 * `isUserInAdminGroup` returns a `UIO`, so it cannot fail.
 */
trait GroupService {

  def create(
      name: String,
      description: Option[String],
      slug: Option[String],
      organizationId: OrganizationId,
      creator: ApiCaller,
      externalGroups: List[String]
  ): IO[GroupService.Error, Int]

  /**
   * This overload identifies the group by a required `currentSlug`, while `create` takes an
   * optional slug. The other `upsert` below is chosen by its different parameter list.
   */
  def upsert(
      currentSlug: String,
      name: String,
      description: Option[String],
      organizationId: OrganizationId,
      creator: ApiCaller,
      externalGroups: List[String]
  ): IO[GroupService.Error, Int]

  def update(
      groupId: Int,
      groupName: String,
      groupDescription: Option[String],
      updaterEmail: Email,
      externalGroups: List[String]
  ): IO[GroupService.Error, Unit]

  /**
   * `dryRun` defaults to false, so callers that leave it out get a real upsert. Members are given
   * as emails and resource grants as a map from resource to role set.
   */
  def upsert(
      name: String,
      displayName: String,
      description: Option[String],
      members: Set[Email],
      resources: Map[Resource.SealedResource, Set[RoleId]],
      organizationId: OrganizationId,
      creator: ApiCaller,
      externalGroups: List[String],
      dryRun: Boolean = false
  ): IO[GroupService.Error, UpsertResult]

  /**
   * The three `delete` overloads differ by caller type: deleting by id accepts any `ApiCaller`,
   * deleting by slug alone requires an `ApiCaller.Token`, and only the variant with an explicit
   * organization returns a `Boolean`.
   */
  def delete(groupId: Int, deleter: ApiCaller): IO[GroupService.Error, Unit]

  def delete(slug: String, deleter: ApiCaller.Token): IO[GroupService.Error, Unit]

  def delete(slug: String, deleter: ApiCaller, organizationId: OrganizationId): IO[GroupService.Error, Boolean]

  /**
   * As with `delete`, the slug-based `addUser` overloads take only an `ApiCaller.Token`, while the
   * id-based one accepts any `ApiCaller`.
   */
  def addUser(groupId: Int, userId: UserId, adder: ApiCaller): IO[GroupService.Error, Unit]

  def addUser(slug: String, userId: UserId, adder: ApiCaller.Token): IO[GroupService.Error, Unit]

  def addUser(slug: String, email: Email, adder: ApiCaller.Token): IO[GroupService.Error, Unit]

  /**
   * Membership removal mirrors `addUser`: by group id with any caller, or by slug with a token and
   * the user given by id or by email.
   */
  def removeUser(groupId: Int, userId: UserId, deleter: ApiCaller): IO[GroupService.Error, Unit]

  def removeUser(slug: String, userId: UserId, deleter: ApiCaller.Token): IO[GroupService.Error, Unit]

  def removeUser(slug: String, userEmail: Email, deleter: ApiCaller.Token): IO[GroupService.Error, Unit]

  /**
   * Roles come back as a `List` per resource, while the add, set and delete methods below take
   * them as a `Set`.
   */
  def resourcesOfGroup(
      groupSlug: String,
      organizationId: OrganizationId
  ): IO[GroupService.Error, Map[Resource.SealedResource, List[RoleId]]]

  def resourcesOfGroup(
      groupId: Int,
      organizationId: OrganizationId
  ): IO[GroupService.Error, Map[Resource.SealedResource, List[RoleId]]]

  /**
   * This method takes a list of `UpdateResource` requests and the modifier's email, unlike the
   * three slug-based variants below, which take a resource-to-roles map and an `ApiCaller`.
   */
  def updateResourcesOfGroup(
      groupId: Int,
      organizationId: OrganizationId,
      updateRequests: List[UpdateResource],
      modifierEmail: Email
  ): IO[GroupService.Error, Unit]

  def addResourcesOfGroup(
      slug: String,
      organizationId: OrganizationId,
      token: ApiCaller,
      updateRequests: Map[Resource.SealedResource, Set[RoleId]]
  ): IO[GroupService.Error, Unit]

  def setResourcesOfGroup(
      slug: String,
      organizationId: OrganizationId,
      token: ApiCaller,
      updateRequests: Map[Resource.SealedResource, Set[RoleId]]
  ): IO[GroupService.Error, Unit]

  def deleteResourcesOfGroup(
      slug: String,
      organizationId: OrganizationId,
      token: ApiCaller,
      updateRequests: Map[Resource.SealedResource, Set[RoleId]]
  ): IO[GroupService.Error, Unit]

  def find(groupId: Int): IO[GroupService.Error, Group]

  /**
   * Besides the group, this returns its members paired with their external mappings. The `email`
   * argument is passed alongside the id.
   */
  def findById(groupId: Int, email: Email): IO[GroupService.Error, (Group, List[UserWithExternalMapping])]

  def findBySlug(slug: String, organizationId: OrganizationId): IO[GroupService.Error, (Group, List[UserWithExternalMapping])]

  def findBySlug(
      slug: String,
      caller: ApiCaller,
      organizationId: OrganizationId
  ): IO[GroupService.Error, GroupWithMembersAndResources]

  def findByOrganizationId(caller: ApiCaller, organizationId: OrganizationId): IO[GroupService.Error, List[GroupWithMembersAndResources]]

  /**
   * `email` is optional and `includeUsers` is a flag. Each result pairs a group with a list of
   * users, which may be empty.
   */
  def findBy(
      organizationId: OrganizationId,
      email: Option[Email],
      includeUsers: Boolean
  ): IO[GroupService.Error, List[(Group, List[UserWithExternalMapping])]]

  def findByOrganizationId(organizationId: OrganizationId): IO[GroupService.Error, List[(Group, List[UserWithExternalMapping])]]

  def synchronizeExternalGroups(userMail: Email, externalGroups: List[String]): Task[Unit]

  def isUserInAdminGroup(organizationId: OrganizationId, email: Email): UIO[Boolean]

  def addUserToAdminGroup(organizationId: OrganizationId, userId: UserId): IO[GroupService.Error, Boolean]

  def removeUserFromAdminGroup(organizationId: OrganizationId, userId: UserId): IO[GroupService.Error, Unit]

  def addUserToAllUsersGroup(organizationId: OrganizationId, userId: UserId): IO[GroupService.Error, Unit]

}

object GroupService {

  /**
   * A flat snapshot of a group as written to the audit log. `name` holds the slug and
   * `displayName` holds the group's display name.
   */
  final case class GroupAuditLogged(
      name: String,
      displayName: String,
      description: Option[String],
      members: Set[Email],
      externalGroups: List[String]
  )

  object GroupAuditLogged {
    /**
     * These codec classes are private, so the JSON shape of audit entries is fixed here.
     * `Codec.AsObject` encodes each one as a JSON object keyed by field name.
     */
    private case class GroupAuditLoggedMetadata(name: String) derives Codec.AsObject
    private case class GroupAuditLoggedSpec(
        displayName: String,
        description: Option[String],
        members: Set[Email],
        externalGroups: List[String]
    ) derives Codec.AsObject

    /**
     * Only the slug goes into the metadata part. The display name, description, members and
     * external groups go into the spec part.
     */
    given ToMetadataAndSpec[GroupAuditLogged] =
      ToMetadataAndSpec.instance { (group: GroupAuditLogged) =>
        GroupAuditLoggedMetadata(group.name) -> GroupAuditLoggedSpec(
          group.displayName,
          group.description,
          group.members,
          group.externalGroups
        )
      }

    /**
     * Every `GroupAuditLogged` entry is filed under the `Group` resource type.
     */
    given AuditLogResourceResolver[GroupAuditLogged] = AuditLogResourceResolver.instance(AuditLogResourceType.Group)

    /**
     * Members are supplied by the caller rather than read from `group`. For example, a group with
     * slug "ops" and name "Operations" becomes name "ops" and displayName "Operations".
     */
    def fromGroup(group: Group, members: Set[Email]): GroupAuditLogged =
      GroupAuditLogged(
        name = group.slug,
        displayName = group.name,
        description = group.description,
        members = members,
        externalGroups = group.externalGroups
      )
  }

  /**
   * Each subclass fixes the console error kind, so HTTP-facing callers can map errors without
   * knowing the specific case.
   */
  sealed abstract class Error(consoleErrorKind: ConsoleErrorKind, title: String, message: String) extends ConsoleError(consoleErrorKind, title, message)

  /**
   * For example, `NotFound("Group", "slug", "ops")` gives the title "Group not found" and the
   * message "Group with slug ops not found".
   */
  final case class NotFound(entity: String, field: String, group: String)
      extends Error(ConsoleErrorKind.NotFound, s"$entity not found", s"$entity with $field $group not found")
  final case class Forbidden(action: String)
      extends Error(ConsoleErrorKind.Forbidden, "Forbidden", s"You don't have enough permissions to $action on group")
  final case class GroupLinkToApplication(group: String)
      extends Error(ConsoleErrorKind.Conflict, "Conflict", s"Can't delete group $group because it is linked to one or more applications")
  final case class AlreadyAMember(user: String, group: String)
      extends Error(ConsoleErrorKind.Conflict, "Conflict", s"User $user is already a member of group $group")
  final case class NotAMember(user: String, group: String)
      extends Error(ConsoleErrorKind.Conflict, "Conflict", s"User $user is not a member of group $group")
  /**
   * This is raised as a `Conflict`, and the message tells the caller to remove the user from the
   * associated external group instead.
   */
  final case class ManagedByExternalGroup(email: String, group: String)
      extends Error(
        ConsoleErrorKind.Conflict,
        "Conflict",
        s"User $email is managed as an external member of the group '$group' and should be removed from the associated external group"
      )
  final case class AdminGroupShouldHaveAtLeastOnMember(group: String)
      extends Error(ConsoleErrorKind.Conflict, "Conflict", s"Admin group $group should have at least one member")
  /**
   * This is the only error reported as `BadRequest`; `Forbidden` and
   * `LicenseDoesNotAllowRbacOnGroup` are `Forbidden`, and the rest are `Conflict`.
   */
  final case class AdminGroupCantUpdateField(field: String)
      extends Error(ConsoleErrorKind.BadRequest, "Bad Request", s"$field can't be updated on admin group")
  final case class GroupAlreadyExists(group: String)
      extends Error(ConsoleErrorKind.Conflict, "Conflict", s"Group $group already exists")
  /**
   * This is a `case object` because it carries no parameters, so every occurrence shares one
   * instance.
   */
  case object LicenseDoesNotAllowRbacOnGroup
      extends Error(ConsoleErrorKind.Forbidden, "Forbidden", s"Group resource cannot be applied on free tier")

  /**
   * The layer's input type is the intersection of all eight services. Each one is read with
   * `ZIO.service` and passed positionally, so the argument order must match the `GroupServiceLive`
   * constructor.
   */
  val live: URLayer[
    UserRepository with GroupRepository with PlatformPermissionService with UserGroupRepository with UserOrganizationRepository with AuditLogService with LicenseStatus with AuditLogEventRepository,
    GroupService
  ] = ZLayer.scoped {
    for {
      users               <- ZIO.service[UserRepository]
      groups              <- ZIO.service[GroupRepository]
      userGroups          <- ZIO.service[UserGroupRepository]
      userOrganizations   <- ZIO.service[UserOrganizationRepository]
      platformPermissions <- ZIO.service[PlatformPermissionService]
      auditLogService     <- ZIO.service[AuditLogService]
      auditLogs           <- ZIO.service[AuditLogEventRepository]
      licenseStatus       <- ZIO.service[LicenseStatus]
    } yield new GroupServiceLive(
      users,
      groups,
      userGroups,
      userOrganizations,
      platformPermissions,
      auditLogService,
      auditLogs,
      licenseStatus
    )
  }
}
