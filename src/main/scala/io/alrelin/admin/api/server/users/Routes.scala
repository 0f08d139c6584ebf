/*
 * Internal routes on one user of an organization: reading and changing their role bindings,
 * replacing their profile and removing their membership. Each endpoint starts from
 * endpointWithToken and puts the organization id from the query second among the path and query
 * inputs, so that requirePermission can pick it as `input._2` and check a platform permission
 * there before the handler runs. Three handlers first check membership with memberOf and only then
 * call UserService; deleteUser calls the service directly. Every handler maps service errors to
 * ErrorInfo and wraps the whole effect in catchAndLogDefect with a message naming the user and
 * organization.
 */
package io.alrelin.admin.api.server.users

import io.alrelin.admin.UpdateResource
import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.EndPoint.endpointWithToken
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.ErrorInfoEncoder.*
import io.alrelin.admin.api.common.Parameters.organizationIdInQuery
import io.alrelin.admin.api.endpoints.SecuredEndpoints.requirePermission
import io.alrelin.admin.api.server.{permissionsMapDecoder, permissionsMapEncoder, permissionsMapSchema, updateResourceRequestCodec, updateResourceRequestSchema, TapirRoutes}
import io.alrelin.admin.repository.{UserGroupRepository, UserOrganizationRepository}
import io.alrelin.admin.service.{CheckAccess, UserService}
import io.alrelin.admin.users.{GroupUserResources, UserResources}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.libs.primitives.prelude.types.UserId
import io.circe.Codec
import sttp.model.StatusCode.NoContent
import sttp.tapir.Schema
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.ZIO
import zio.ZIO.serviceWithZIO

/**
 * The internal routes on one user of an organization: the roles bound to them, their profile, their
 * membership. Each checks a platform permission in the organization given in the query, and acts only
 * on a member of that organization.
 */
object Routes extends TapirRoutes("users"):

  /**
   * Every endpoint is typed with this environment, so any service a new handler or permission
   * check needs must be added to this intersection.
   */
  override type Env = AuthService & CheckAccess & UserService & UserOrganizationRepository & UserGroupRepository & PlatformPermissionService

  /** `{"firstName": ..., "marketingOptIn": false}`: the whole profile; a field left out is cleared. */
  final case class UpdateUserRequest(
      firstName: Option[String],
      lastName: Option[String],
      fullName: Option[String],
      pictureUrl: Option[String],
      phoneNumber: Option[String],
      country: Option[String],
      marketingOptIn: Boolean
  ) derives Codec.AsObject, Schema

  /** `{"user": {"<resource>": ["<role id>"]}, "groups": [{"groupId": 1, "groupName": "...", "permissions": {...}}]}` */
  private given Codec[GroupUserResources] = Codec.AsObject.derived
  /**
   * The derived codec and schema of UserResources rely on the GroupUserResources instances for its
   * groups field.
   */
  private given Codec[UserResources]      = Codec.AsObject.derived
  private given Schema[GroupUserResources]  = Schema.derived
  private given Schema[UserResources]       = Schema.derived

  /**
   * Succeeds with Unit only when a membership row exists for the user in the organization; a
   * missing row fails with NotFound and the row itself is discarded.
   */
  private def memberOf(userId: UserId, organizationId: OrganizationId): ZIO[UserOrganizationRepository, ErrorInfo, Unit] =
    // The repository returns an Option, and someOrFail turns None into the ErrorInfo below.
    serviceWithZIO[UserOrganizationRepository](_.find(organizationId, userId))
      .someOrFail(ErrorInfo.NotFound(s"User $userId is not a member of organization $organizationId"))
      .unit

  /**
   * Needs PlatformRolebindingsRead. Because of `*>`, resourcesOfUser runs only after memberOf
   * succeeds, so a non-member gets NotFound rather than an empty result.
   */
  val getResourcesOfUser: ZServerEndpoint[Env, Any] = endpointWithToken.get
    .name("get-resources-of-a-user")
    .description("Return the roles bound to a user in an organization, directly and through their groups")
    .in("users" / userIdInPath / "v2" / "resources" / organizationIdInQuery)
    .out(jsonBody[UserResources])
    .requirePermission(
      input => ZIO.succeed(input._2),
      Resource.Platform,
      PlatformPermission.PlatformRolebindingsRead
    ) { case (_, _, (userId, organizationId)) =>
      (memberOf(userId, organizationId) *> serviceWithZIO[UserService](_.resourcesOfUser(userId, organizationId)).errorInfo)
        .catchAndLogDefect(s"Cannot get resources of user $userId in organization $organizationId")
    }

  /**
   * Needs PlatformRolebindingsManage. The authenticated user's email goes to the service as the
   * one making the change, and the whole list of updates is applied in one service call after the
   * membership check.
   */
  val updateResourcesOfUser: ZServerEndpoint[Env, Any] = endpointWithToken.put
    .name("update-resources-of-a-user")
    .description("Add or remove roles bound to a user on resources of an organization")
    .in("users" / userIdInPath / "resources" / organizationIdInQuery)
    .in(jsonBody[List[UpdateResource]])
    .requirePermission(
      input => ZIO.succeed(input._2),
      Resource.Platform,
      PlatformPermission.PlatformRolebindingsManage
    ) { case (authUser, _, (userId, organizationId, updateRequests)) =>
      (memberOf(userId, organizationId) *>
        serviceWithZIO[UserService](_.updateResourcesOfUser(userId, organizationId, updateRequests, authUser.email)).errorInfo)
        .catchAndLogDefect(s"Cannot update resources of user $userId in organization $organizationId")
    }

  /**
   * Needs PlatformUsersManage. The user is looked up by id to get the email that updateUser is
   * keyed by. Every body field is forwarded as it is, so a field left out reaches the service as
   * None. A failure of updateUser is turned into a defect by orDie, so it reaches
   * catchAndLogDefect instead of being mapped to ErrorInfo.
   */
  val updateUser: ZServerEndpoint[Env, Any] = endpointWithToken.put
    .name("update-a-user")
    .description("Replace the profile (names, picture, phone, country, marketing opt-in) of a member of the organization")
    .in("users" / userIdInPath / organizationIdInQuery)
    .in(jsonBody[UpdateUserRequest])
    .out(statusCode(NoContent))
    .requirePermission(
      input => ZIO.succeed(input._2),
      Resource.Platform,
      PlatformPermission.PlatformUsersManage
    ) { case (_, _, (userId, organizationId, UpdateUserRequest(firstName, lastName, fullName, pictureUrl, phoneNumber, country, optIn))) =>
      (memberOf(userId, organizationId) *>
        serviceWithZIO[UserService](_.findUserById(userId)).errorInfo.flatMap(user =>
          serviceWithZIO[UserService](_.updateUser(user.email, firstName, lastName, fullName, pictureUrl, phoneNumber, country, optIn)).orDie
        ))
        .catchAndLogDefect(s"Cannot update user $userId")
    }

  /**
   * Needs PlatformUsersManage. No memberOf check runs first, so the service receives the user and
   * organization as given.
   */
  val deleteUser: ZServerEndpoint[Env, Any] = endpointWithToken.delete
    .name("remove-a-user")
    .description("Remove a user from the organization; a user left in no organization is deleted")
    .in("users" / userIdInPath / organizationIdInQuery)
    .out(statusCode(NoContent))
    .requirePermission(
      input => ZIO.succeed(input._2),
      Resource.Platform,
      PlatformPermission.PlatformUsersManage
    ) { case (_, _, (userId, organizationId)) =>
      // Whether the user is also deleted outright is decided inside deleteUser; this route sees
      // only success or a mapped error.
      serviceWithZIO[UserService](_.deleteUser(userId, organizationId)).errorInfo
        .catchAndLogDefect(s"Cannot remove user $userId from organization $organizationId")
    }

  /**
   * Only endpoints in this list are served; an endpoint defined above but left out is never
   * routed.
   */
  override val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    getResourcesOfUser,
    updateResourcesOfUser,
    updateUser,
    deleteUser
  )
end Routes
