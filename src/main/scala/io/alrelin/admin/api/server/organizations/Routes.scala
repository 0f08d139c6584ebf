/*
 * Exposes organization management over HTTP as Tapir endpoints run on ZIO: listing, slug lookup
 * and availability, creation, deletion, joining, bulk user creation, per-user settings, member
 * listing, search and removal. Each handler takes its service from the ZIO environment, maps
 * domain results to response DTOs, turns typed service errors into HTTP errors through the
 * `ErrorInfoEncoder` instances in scope via `.errorInfo`, and logs unexpected defects with
 * `catchAndLogDefect`. Endpoints built on `secureEndpoint` get the authenticated user directly in
 * `serverLogic`. Those built on `endpointWithToken` go through `requirePermission` with a platform
 * permission before their logic runs. All of them are gathered in `endpoints`.
 */
package io.alrelin.admin.api.server.organizations

import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.common.{EndPoint, ErrorInfo, ErrorInfoEncoder, Parameters}
import io.alrelin.admin.api.common.ErrorInfoEncoder.{ZIODefectOps, ZIOErrInfoOps}
import io.alrelin.admin.api.endpoints.SecuredEndpoints
import io.alrelin.admin.api.endpoints.SecuredEndpoints.requirePermission
import io.alrelin.admin.api.server.{deletionServiceErrorInfoEncoder, organizationServiceErrorEncoder, TapirRoutes}
import io.alrelin.admin.api.server.organizations.dtos.{toDomain, MemberSearchView, OrganizationResponse}
import io.alrelin.admin.service.{
  AddUserToOrganizationService, AddUserToOrganizationServiceError, CheckAccess, DeletionService, GroupService,
  OrganizationService, UserOrganizationService
}
import io.alrelin.admin.service.UserOrganizationService.ExpiredInvitationLink
import io.alrelin.admin.service.UserOrganizationService.InvalidInvitationLink
import io.alrelin.api.public.dtos.User.{
  CreateUserRequest, withAllDetailsAndGroupFrom, WithAllDetailsAndGroup
}
import io.alrelin.core.service.platform.PlatformPermission.{
  PlatformOrganizationDelete, PlatformUsersManage, PlatformUsersRead
}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.Resource.Platform
import io.alrelin.core.service.platform.codecs.resourcePlatformCodec
import io.alrelin.core.service.password.PasswordHashingService
import sttp.tapir.json.circe.jsonBody
import sttp.tapir.ztapir.{emptyOutput, query, stringToPath, ZServerEndpoint}
import zio.ZIO

object Routes extends TapirRoutes("organizations") {

  /**
   * Intersection of every service any endpoint here may need; each endpoint is typed with the full
   * `Env` so they can share one list, and an endpoint that needs a new service requires widening
   * this type.
   */
  type Env = AuthService & OrganizationService & DeletionService & UserOrganizationService & AddUserToOrganizationService & CheckAccess & GroupService & PasswordHashingService

  // Endpoints

  val existOrganization: ZServerEndpoint[Env, Any] = SecuredEndpoints.secureEndpoint.get
    .name("Test the availability of the slug")
    .description("Test the availability of the slug")
    .in("organizations" / organizationSlugInPath / "exist")
    .out(jsonBody[ExistOrganizationResponse])
    .serverLogic(_ =>
      slug =>
        ZIO
          .serviceWithZIO[OrganizationService](_.exist(slug))
          .map(ExistOrganizationResponse(_))
          .catchAndLogDefect("Unexpected error in existence checking of a slug")
    )

  /**
   * Passes the caller's email along with the slug, and the service answers with a triple of the
   * organization, its cluster count and its user count; typed errors are mapped by the imported
   * `organizationServiceErrorEncoder`.
   */
  val getOrganizationBySlug: ZServerEndpoint[Env, Any] = SecuredEndpoints.secureEndpoint.get
    .name("Get organization by slug")
    .description("Find an organization by slug")
    .in("organizations" / organizationSlugInPath)
    .out(jsonBody[OrganizationResponse])
    .serverLogic(authUser =>
      slug =>
        ZIO
          .serviceWithZIO[OrganizationService](_.findBySlug(slug, authUser.email))
          .map { case (organization, numberOfClusters, numberOfUsers) =>
            // The triple is unpacked positionally, so its order must match what `findBySlug`
            // returns.
            OrganizationResponse.from(
              organization,
              numberOfClusters,
              numberOfUsers
            )
          }
          .errorInfo
          .catchAndLogDefect(s"Cannot get an organization with the slug $slug")
    )

  /**
   * Looks up organizations by the caller's email rather than by any request input; each triple is
   * converted the same way as in the slug lookup, and an empty result yields an empty JSON array.
   */
  val getOrganizations: ZServerEndpoint[Env, Any] = SecuredEndpoints.secureEndpoint.get
    .name("List users of organization")
    .description("List the current user's organizations")
    .in("organizations")
    .out(jsonBody[Vector[OrganizationResponse]])
    .serverLogic(authUser =>
      _ =>
        ZIO
          .serviceWithZIO[OrganizationService](_.findAll(authUser.email))
          .map(_.map { case (organization, numberOfClusters, numberOfUsers) =>
            OrganizationResponse.from(
              organization,
              numberOfClusters,
              numberOfUsers
            )
          })
          .errorInfo
          .catchAndLogDefect(s"Unexpected error while finding all the organizations")
    )

  /**
   * Lazy implicit so `.errorInfo` can resolve it for `UserOrganizationService` calls below; two
   * cases map to 403 (expired link, not allowed), two to 400 (invalid link, last admin), plus 409
   * for an existing membership and 404 for not found.
   */
  implicit lazy val userOrganizationServiceErrorEncoder: ErrorInfoEncoder[UserOrganizationService.Error] = {
    case UserOrganizationService.AlreadyExists(message)         => ErrorInfo.Conflict(message)
    case ExpiredInvitationLink(message)                         => ErrorInfo.Forbidden(message)
    case InvalidInvitationLink(message)                         => ErrorInfo.BadRequest(message)
    case UserOrganizationService.NotAllowed(message)            => ErrorInfo.Forbidden(message)
    case UserOrganizationService.NotFound(message)              => ErrorInfo.NotFound(message)
    // Only the message reaches the client; the first field of this error is dropped.
    case UserOrganizationService.OrganizationShouldHaveAtLeastOneAdmin(_, message) => ErrorInfo.BadRequest(message)
  }

  /**
   * Same role for `AddUserToOrganizationService`; note that its `InternalError` becomes a server
   * error, unlike any case of the encoder above.
   */
  implicit lazy val addUserToOrganizationServiceErrorEncoder: ErrorInfoEncoder[AddUserToOrganizationServiceError] = {
    case AddUserToOrganizationServiceError.InvalidInputError(message) => ErrorInfo.BadRequest(message)
    case AddUserToOrganizationServiceError.Forbidden(message)         => ErrorInfo.Forbidden(message)
    case AddUserToOrganizationServiceError.InternalError(message)     => ErrorInfo.ServerError(message)
    case AddUserToOrganizationServiceError.NotFound(message)          => ErrorInfo.NotFound(message)
    case AddUserToOrganizationServiceError.AlreadyExists(message)     => ErrorInfo.Conflict(message)
    case AddUserToOrganizationServiceError.OrganizationShouldHaveAtLeastOneAdmin(_, message) => ErrorInfo.BadRequest(message)
  }

  /**
   * Two dependent steps: `create` yields the new id, then `tap` adds the caller as admin using
   * that id while keeping the id as the result. If the second step fails, the request ends with
   * that error even though the organization was already created by the first step.
   */
  val createOrganization: ZServerEndpoint[Env, Any] = SecuredEndpoints.secureEndpoint.post
    .name("Create an organization")
    .description("Create a new organization (with only the current user in it)")
    .in("organizations")
    .in(jsonBody[CreateOrganizationRequest])
    .out(jsonBody[CreateOrganizationResponse])
    .serverLogic(authUser =>
      req =>
        ZIO
          .serviceWithZIO[OrganizationService](_.create(req.slug, req.name))
          .errorInfo
          // The current user joins the new organization as its admin.
          .tap(createdId => ZIO.serviceWithZIO[AddUserToOrganizationService](_.addUserToOrganization(authUser.email, OrganizationId(createdId), isAdmin = true)).errorInfo)
          .map(createdId => CreateOrganizationResponse(createdId))
          .catchAndLogDefect(s"Unexpected error while creating the organization ${req.slug}")
    )

  /**
   * The first argument of `requirePermission` builds, from the endpoint input, the value given to
   * the permission check; the input here is just the id, so it is passed unchanged, while
   * endpoints with more inputs select the id with `_1`.
   */
  val deleteOrganization: ZServerEndpoint[Env, Any] = EndPoint.endpointWithToken.delete
    .name("Delete an organization")
    .description("Delete organization")
    .in("organizations" / Parameters.organizationIdInPath)
    .out(emptyOutput)
    .requirePermission[Platform.type, Env, Env](i => ZIO.succeed(i), Platform, PlatformOrganizationDelete) {
      // The handler receives a triple whose first element is the authenticated user and whose last
      // is the endpoint input; this one uses only the organization id.
      case (_, _, id) =>
        ZIO
          .serviceWithZIO[DeletionService](_.deleteOrganization(id))
          .errorInfo
          .catchAndLogDefect(s"Unexpected error while deleting the organization $id")
    }

  /**
   * Adds the caller as a non-admin member (the `false` is the admin flag), then syncs their
   * external groups from the token roles, using an empty list when none are present.
   * `catchAndLogDefect` covers only the add step; a group-sync failure is turned into a defect by
   * `orDie` outside that handler.
   */
  val addUserToOrganization: ZServerEndpoint[Env, Any] = SecuredEndpoints.secureEndpoint.post
    .name("Add user to organization")
    .description("Adds logged in user to given organization if not already a member")
    .in("organizations" / Parameters.organizationIdInPath / "join")
    .out(emptyOutput)
    .serverLogic(authUser =>
      organizationId =>
        ZIO
          .serviceWithZIO[AddUserToOrganizationService](_.addUserToOrganization(authUser.email, organizationId, false))
          .unit
          .errorInfo
          .catchAndLogDefect(s"Cannot add user with email ${authUser.email} to organization $organizationId")
          .flatMap(_ =>
            ZIO
              .serviceWithZIO[GroupService](_.synchronizeExternalGroups(authUser.email, authUser.roles.getOrElse(List())))
              .orDie
              .map(_ => ())
          )
    )

  /**
   * Requires `PlatformUsersManage` on the platform; the body is a list of user requests, and the
   * permission value is the organization id taken from the first element of the input.
   */
  val createAndAddUsersToOrganization: ZServerEndpoint[Env, Any] = EndPoint.endpointWithToken.post
    .name("Create and add users to an organization")
    .description("create and add users to a specific organization")
    .in("organizations" / Parameters.organizationIdInPath / "users")
    .in(jsonBody[List[CreateUserRequest]])
    .out(emptyOutput)
    .requirePermission[Platform.type, Env, Env](i => ZIO.succeed(i._1), Platform, PlatformUsersManage) {
      case (_, _, (organizationId, request)) =>
        ZIO.foreach(request)(toDomain).flatMap { createUserRequests =>
          ZIO
            .serviceWithZIO[AddUserToOrganizationService](_.createAndAddUsersToOrganization(createUserRequests, organizationId))
            .unit
            .errorInfo
            .catchAndLogDefect(s"Unexpected error while adding users to organization $organizationId")
            .map(_ => ())
        }
    }

  /**
   * The partial function unpacks the path id and the body, whose only field is the theme; the
   * update is keyed by the caller's own email, so it changes only the caller's membership
   * settings.
   */
  val updateUserOrganization: ZServerEndpoint[Env, Any] = SecuredEndpoints.secureEndpoint.put
    .name("Update user details")
    .description("Updates logged in user's details in given organization")
    .in("organizations" / Parameters.organizationIdInPath / "users")
    .in(jsonBody[UpdateUserOrganization])
    .out(emptyOutput)
    .serverLogic(authUser => { case (organizationId, UpdateUserOrganization(theme)) =>
      ZIO
        .serviceWithZIO[UserOrganizationService](_.update(authUser.email, organizationId, theme))
        .unit
        .errorInfo
        .catchAndLogDefect(s"Cannot update user with email ${authUser.email} in organization $organizationId")
    })

  /**
   * The service returns pairs of a user and their groups for the caller's view of the
   * organization; each pair becomes one DTO and the collection is converted to `List` to match the
   * declared output.
   */
  val getUsersInOrganization: ZServerEndpoint[Env, Any] = SecuredEndpoints.secureEndpoint.get
    .name("List users in organization")
    .description("Lists users in given organization")
    .in("organizations" / Parameters.organizationIdInPath / "users")
    .out(jsonBody[List[WithAllDetailsAndGroup]])
    .serverLogic(authUser =>
      organizationId =>
        ZIO
          .serviceWithZIO[UserOrganizationService](_.usersOfOrganizationWithGroup(authUser.email, organizationId))
          .map(_.map { case (user, groups) =>
            withAllDetailsAndGroupFrom(user, groups)
          }.toList)
          .errorInfo
          .catchAndLogDefect(s"Cannot get users in organization $organizationId")
    )

  /**
   * `q` is a required query parameter, so a request without it fails decoding before the
   * permission check or the search runs; reading members needs `PlatformUsersRead`.
   */
  val searchMemberInOrganization: ZServerEndpoint[Env, Any] = EndPoint.endpointWithToken.get
    .name("Search users and group in organization")
    .description("Search users and groups in given organization")
    .in("organizations" / Parameters.organizationIdInPath / "members" / "search" / query[String]("q"))
    .out(jsonBody[MemberSearchView])
    .requirePermission[Platform.type, Env, Env](input => ZIO.succeed(input._1), Platform, PlatformUsersRead) {
      case (_, _, (organizationId, searchInput)) =>
        // The service returns matching users and groups as a pair, combined into one view.
        ZIO
          .serviceWithZIO[UserOrganizationService](_.searchOrganizationMembers(organizationId, searchInput))
          .map { case (users, groups) => MemberSearchView.fromDomain(users, groups) }
          .catchAndLogDefect(s"Cannot search members in organization $organizationId")
    }

  /**
   * No output is declared, so success returns an empty body; needs `PlatformUsersManage`.
   */
  val removeUserFromOrganization: ZServerEndpoint[Env, Any] = EndPoint.endpointWithToken.delete
    .name("Remove user from organization")
    .description("Remove user from organization")
    .in("organizations" / Parameters.organizationIdInPath / "users" / userIdInPath)
    .requirePermission[Platform.type, Env, Env](input => ZIO.succeed(input._1), Platform, PlatformUsersManage) {
      // Unlike the other permission-checked handlers, this one uses the authenticated user,
      // passing the caller's email to the service together with the target user id.
      case (authUser, _, (organizationId, userId)) =>
        ZIO
          .serviceWithZIO[UserOrganizationService](_.removeUserFromOrganization(authUser.email, organizationId, userId))
          .errorInfo
          .catchAndLogDefect(s"Cannot remove user $userId from organization $organizationId")
    }

  /**
   * Only endpoints in this list are served; defining a `val` above without adding it here leaves
   * it unreachable. It currently lists all eleven endpoints defined in this object.
   */
  override val endpoints: List[ZServerEndpoint[Env, Any]] =
    List(
      getOrganizations,
      getOrganizationBySlug,
      existOrganization,
      createOrganization,
      deleteOrganization,
      addUserToOrganization,
      updateUserOrganization,
      getUsersInOrganization,
      createAndAddUsersToOrganization,
      searchMemberInOrganization,
      removeUserFromOrganization
    )
}
