/*
 * Defines the group HTTP API as Tapir endpoints run with ZIO. It covers creating groups, reading
 * them by id, by slug or by organization, updating, deleting, reading and replacing a group's
 * resource permissions, and adding or removing members. Every endpoint starts from
 * endpointWithToken and hands its handler to requirePermission, together with a function that
 * yields the organization id for the check, the Platform resource and one platform permission.
 * Each handler calls GroupService and maps the result into a public DTO. It then applies errorInfo
 * and catchAndLogDefect with a message naming the group or organization.
 */
package io.alrelin.admin.api.server.groups

import io.circe.generic.auto.*
import sttp.model.StatusCode.Created
import io.alrelin.admin.UpdateResource
import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.common.EndPoint.endpointWithToken
import io.alrelin.admin.api.common.Parameters.{organizationIdInQuery, organizationIdInPath}
import io.alrelin.admin.api.common.ErrorInfoEncoder.*
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.endpoints.SecuredEndpoints.requirePermission
import io.alrelin.admin.api.server.{
  TapirRoutes,
  oldPermissionsMapDecoder,
  oldPermissionsMapEncoder,
  oldPermissionsMapSchema,
  permissionsMapDecoder,
  permissionsMapEncoder,
  permissionsMapSchema,
  updateResourceRequestCodec,
  updateResourceRequestSchema
}
import io.alrelin.admin.service.{CheckAccess, GroupService}
import io.alrelin.admin.users.{OldPermissionsMap, PermissionsMap, toOldPermissionsMap}

import io.alrelin.api.public.dtos
import io.alrelin.api.public.dtos.groups.Slug
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.service.platform.{PlatformPermission, Resource}
import sttp.tapir.generic.auto.*
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.ZIO.serviceWithZIO
import zio.ZIO

/**
 * The string passed to TapirRoutes is the name for this route set; the endpoints list at the
 * bottom supplies what it serves.
 */
object Routes extends TapirRoutes("groups"):

  /**
   * Every handler reaches GroupService through serviceWithZIO, so the environment must provide it
   * alongside the auth and access-check services.
   */
  override type Env = AuthService & CheckAccess & GroupService

  /**
   * The organization id for the permission check is read straight from the request body, so no
   * lookup is needed before the check.
   */
  val createGroup: ZServerEndpoint[Env, Any] = endpointWithToken
    .name("create-a-group")
    .description("Create a group in an organization")
    .post
    .in("groups")
    .in(jsonBody[dtos.groups.CreateGroupRequest])
    .out(statusCode(Created))
    .out(jsonBody[dtos.groups.CreateGroupResponse])
    .requirePermission(
      input => ZIO.succeed(input.organizationId),
      Resource.Platform,
      PlatformPermission.PlatformGroupsCreate
    ) { case (authUser, _, dtos.groups.CreateGroupRequest(organizationId, name, description, slug, externalGroups)) =>
      // An absent externalGroups field is treated as an empty list. The acting User is built from
      // the caller's email and the organization named in the body.
      serviceWithZIO[GroupService](
        _.create(name, description, slug, organizationId, User(authUser.email, organizationId), externalGroups.getOrElse(Nil))
      )
        .map(dtos.groups.CreateGroupResponse.apply)
        .errorInfo
        .catchAndLogDefect(s"Cannot create group $name in organization $organizationId")
    }

  /**
   * Here the organization is not in the request, so requirePermission receives
   * organizationIdByGroupId and the check needs the group id to be resolved first.
   */
  val getGroup: ZServerEndpoint[Env, Any] = endpointWithToken
    .name("get-a-group-by-id")
    .description("Return a group by id with its users")
    .get
    .in("groups" / groupIdInPath)
    .out(jsonBody[dtos.groups.GroupResponse])
    .requirePermission(
      organizationIdByGroupId,
      Resource.Platform,
      PlatformPermission.PlatformGroupsRead
    ) { case (authUser, _, groupId) =>
      // The email is kept both for the service lookup and for the defect log message.
      val email = authUser.email
      // The service returns a pair of group and users with roles, which GroupResponse.from merges
      // into one response body.
      serviceWithZIO[GroupService](_.findById(groupId, email))
        .map { case (group, usersWithRoles) => dtos.groups.GroupResponse.from(group, usersWithRoles) }
        .errorInfo
        .catchAndLogDefect(s"Cannot get group $groupId for user $email")
    }

  /**
   * Declares a path parameter of type Slug, shared by the slug lookup below.
   */
  private val groupSlugInPath = path[Slug]("groupSlug").description("Id of the group")

  /**
   * The input is the tuple (organization id, slug) from the path, so input._1 is the organization
   * used for the permission check.
   */
  val getGroupBySlug: ZServerEndpoint[Env, Any] = endpointWithToken
    .name("get-a-group-by-id")
    .description("Return a group by id with its users")
    .get
    .in("groups" / organizationIdInPath / "bySlug" / groupSlugInPath)
    .out(jsonBody[dtos.groups.GroupResponse])
    .requirePermission(
      input => ZIO.succeed(input._1),
      Resource.Platform,
      PlatformPermission.PlatformGroupsRead
    ) { case (authUser, _, (orgId, groupSlug)) =>
      // The email appears only in the defect message; the lookup itself uses slug and
      // organization.
      val email = authUser.email
      // The slug is looked up within the given organization, so the same slug in another
      // organization is a different lookup.
      serviceWithZIO[GroupService](
        _.findBySlug(groupSlug, orgId)
      )
        .map { case (group, usersWithRoles) => dtos.groups.GroupResponse.from(group, usersWithRoles) }
        .errorInfo
        .catchAndLogDefect(s"Cannot get organization $orgId for user $email")
    }

  /**
   * The organization id arrives as a query parameter and is the whole input, so it is passed
   * unchanged to the permission check.
   */
  val getGroups: ZServerEndpoint[Env, Any] = endpointWithToken
    .name("list-groups")
    .description("Returns the list of groups with their users for a given organization")
    .get
    .in("groups" / organizationIdInQuery)
    .out(jsonBody[List[dtos.groups.GroupResponse]])
    .requirePermission(
      input => ZIO.succeed(input),
      Resource.Platform,
      PlatformPermission.PlatformGroupsRead
    ) { case (_, _, organizationId) =>
      // Each (group, usersWithRoles) pair becomes one GroupResponse, so the output list mirrors
      // the service's list in order.
      serviceWithZIO[GroupService](_.findByOrganizationId(organizationId))
        .map(_.map { case (group, usersWithRoles) => dtos.groups.GroupResponse.from(group, usersWithRoles) })
        .errorInfo
        .catchAndLogDefect(s"Cannot retrieve groups for organization $organizationId")
    }

  /**
   * The input is (groupId, body); the permission check resolves the organization from input._1,
   * the group id.
   */
  val updateGroup: ZServerEndpoint[Env, Any] = endpointWithToken
    .name("update-name-and-description-of-a-group")
    .description("Updates the name and the description of a group")
    .put
    .in("groups" / groupIdInPath)
    .in(jsonBody[dtos.groups.UpdateGroupRequest])
    .out(jsonBody[Unit])
    .requirePermission(
      input => organizationIdByGroupId(input._1),
      Resource.Platform,
      PlatformPermission.PlatformGroupsEdit
    ) { case (authUser, _, (groupId, dtos.groups.UpdateGroupRequest(name, description, externalGroups))) =>
      // The caller's email is passed to the service as the editor of the change.
      val email = authUser.email
      // As in creation, a missing externalGroups list becomes Nil before reaching the service.
      serviceWithZIO[GroupService](
        _.update(groupId, name, description, email, externalGroups.getOrElse(Nil))
      ).errorInfo
        .catchAndLogDefect(s"Cannot update group $groupId for user $email")
    }

  /**
   * This endpoint declares no output body, so a successful delete returns no JSON content.
   */
  val deleteGroup: ZServerEndpoint[Env, Any] = endpointWithToken
    .name("delete-a-group")
    .description("Delete a group and remove all its members")
    .delete
    .in("groups" / groupIdInPath)
    .requirePermission(
      organizationIdByGroupId,
      Resource.Platform,
      PlatformPermission.PlatformGroupsDelete
    ) { case (authUser, _, groupId) =>
      // The organization is resolved again here, after the permission check, because the acting
      // User needs it. A failure in this lookup goes through the same catchAndLogDefect as the
      // delete.
      organizationIdByGroupId(groupId)
        .flatMap(organizationId =>
          serviceWithZIO[GroupService](_.delete(groupId, User(authUser.email, organizationId))).errorInfo
        )
        .catchAndLogDefect(s"Cannot delete group $groupId for user ${authUser.email}")
    }

  // Deprecated version of the resources endpoint, returning the old permissions format
  val getResourcesOfGroup: ZServerEndpoint[Env, Any] = endpointWithToken.get.deprecated()
    .name("get-resources-of-a-group (v-1)")
    .in("groups" / groupIdInPath / "resources" / organizationIdInQuery)
    .out(jsonBody[OldPermissionsMap])
    .requirePermission(
      input => ZIO.succeed(input._2),
      Resource.Platform,
      PlatformPermission.PlatformRolebindingsRead
    ) { case (_, _, (groupId, organizationId)) =>
      // The key ascription widens each map key to Resource. toOldPermissionsMap then reshapes the
      // map into the older response format.
      serviceWithZIO[GroupService](_.resourcesOfGroup(groupId, organizationId))
        .map(permission => toOldPermissionsMap(permission.map { case (k, v) => (k: Resource) -> v }))
        .errorInfo
        .catchAndLogDefect(s"Cannot get resources of group $groupId in organization $organizationId")
    }

  /**
   * Differs from the deprecated route by the "v2" path segment and by returning PermissionsMap
   * directly. The input is (groupId, organizationId), so input._2 feeds the check.
   */
  val getResourcesOfGroupV2: ZServerEndpoint[Env, Any] = endpointWithToken.get
    .name("get-resources-of-a-group")
    .in("groups" / groupIdInPath / "v2" / "resources" / organizationIdInQuery)
    .out(jsonBody[PermissionsMap])
    .requirePermission(
      input => ZIO.succeed(input._2),
      Resource.Platform,
      PlatformPermission.PlatformRolebindingsRead
    ) { case (_, _, (groupId, organizationId)) =>
      // The map is returned as is, apart from ascribing each key to Resource.
      serviceWithZIO[GroupService](_.resourcesOfGroup(groupId, organizationId))
        .map(permission => permission.map { case (k, v) => (k: Resource) -> v })
        .errorInfo
        .catchAndLogDefect(s"Cannot get resources of group $groupId in organization $organizationId")
    }

  /**
   * The input is (groupId, organizationId, updates), and input._2 is still the organization. This
   * endpoint needs the manage permission, unlike the read permission on the two GET routes.
   */
  val updateResourcesOfGroup: ZServerEndpoint[Env, Any] = endpointWithToken.put
    .name("update-resources-of-a-group")
    .in("groups" / groupIdInPath / "resources" / organizationIdInQuery)
    .in(jsonBody[List[UpdateResource]])
    .requirePermission(
      input => ZIO.succeed(input._2),
      Resource.Platform,
      PlatformPermission.PlatformRolebindingsManage
    ) { case (authUser, _, (groupId, organizationId, updateRequests)) =>
      // The whole list of resource updates is sent to the service in one call, along with the
      // caller's email.
      serviceWithZIO[GroupService](_.updateResourcesOfGroup(groupId, organizationId, updateRequests, authUser.email)).errorInfo
        .catchAndLogDefect(s"Cannot update resources of group $groupId in organization $organizationId")
    }

  /**
   * The user to add is taken from the path, not from the body.
   */
  val addUserToGroup: ZServerEndpoint[Env, Any] = endpointWithToken
    .name("add-a-user-to-a-group")
    .description("Add a user to the group")
    .post
    .in("groups" / groupIdInPath / "users" / userIdInPath)
    .requirePermission(
      input => organizationIdByGroupId(input._1), // Checking permission on the organization associated with the group
      Resource.Platform,
      PlatformPermission.PlatformGroupsManage
    ) { case (authUser, _, (groupId, userId)) =>
      // The group's organization is looked up a second time to build the acting User. That lookup
      // runs before the service call, so a failing lookup stops the add.
      organizationIdByGroupId(groupId)
        .flatMap(organizationId =>
          serviceWithZIO[GroupService](_.addUser(groupId, userId, User(authUser.email, organizationId))).errorInfo
        )
        .catchAndLogDefect(s"Cannot add user $userId to the group $groupId")
    }

  /**
   * Uses the same path shape as adding a member but with DELETE and the same manage permission.
   */
  val deleteUserFromGroup: ZServerEndpoint[Env, Any] = endpointWithToken
    .name("remove-a-user-from-group")
    .description("Remove the belonging of a user to the group")
    .delete
    .in("groups" / groupIdInPath / "users" / userIdInPath)
    .requirePermission(
      input => organizationIdByGroupId(input._1), // Checking permission on the organization associated with the group
      Resource.Platform,
      PlatformPermission.PlatformGroupsManage
    ) { case (authUser, _, (groupId, userId)) =>
      // The same two-step pattern as adding: resolve the organization, then call removeUser with a
      // User built from it.
      organizationIdByGroupId(groupId)
        .flatMap(organizationId =>
          serviceWithZIO[GroupService](_.removeUser(groupId, userId, User(authUser.email, organizationId))).errorInfo
        )
        .catchAndLogDefect(s"Cannot remove user $userId from group $groupId")
    }

  /**
   * Lists all eleven endpoints defined above. A new endpoint val must be added here too, or it
   * stays out of this list.
   */
  override val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    createGroup,
    getGroup,
    getGroupBySlug,
    getGroups,
    updateGroup,
    deleteGroup,
    getResourcesOfGroup,
    getResourcesOfGroupV2,
    updateResourcesOfGroup,
    addUserToGroup,
    deleteUserFromGroup
  )
end Routes
