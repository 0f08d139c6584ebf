/*
 * Serves the public API on users in two forms: three v1 routes that add, replace or remove a
 * member's role bindings, and the v2 User kind with get, list, delete and dry-run or real upsert.
 * Every handler reaches UserService through userService, which turns UserServiceError into
 * ErrorInfo. Role bindings are converted by PublicRbac from the v1 or v2 wire form before the
 * service is called, and back to v2 form when users are read. All three v1 routes are built by one
 * factory that differs only in HTTP method, names and the UserService method it calls.
 */
package io.alrelin.admin.api.server.users

import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.EndPoint.baseEndpoint
import io.alrelin.admin.api.common.ErrorInfoEncoder.*
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{ApiV2Endpoints, EndPoint, ErrorInfo, ResourceKind, SegmentInterceptorService, Version}
import io.alrelin.admin.api.server.{PublicRbac, TapirRoutes}
import io.alrelin.admin.domain.models.{UpsertResult, User}
import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.admin.service.UserService
import io.alrelin.api.public.dtos.users.{UserMetadata, UserSpec}
import io.alrelin.api.public.dtos.{rbac, v2}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.v3.repository.PublicPlatformRoleId
import sttp.model.StatusCode.NoContent
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.ZIO

/**
 * The public API (admin token) over users: the role bindings of a member by email under
 * `/public/v1/users/{email}/permissions` (v1 RBAC form), and the User kind (iam, v2) with the user's
 * own role bindings in the v2 RBAC form. The organization is the caller's.
 */
object PublicApiRoutes extends TapirRoutes("users") {

  /**
   * The services the handlers use; the v2 kind's serverLogic and publicApi are typed with this
   * narrower set.
   */
  type ServiceEnv    = UserService & KafkaClusterRepository
  /**
   * The full environment also adds what authentication and request interception need; every
   * endpoint in the list below is typed with it.
   */
  override type Env = ServiceEnv & AuthenticationChecker & SegmentInterceptorService

  /**
   * Runs f against the UserService in the environment and maps its UserServiceError to ErrorInfo
   * with the console encoder in scope, so every handler below fails with ErrorInfo only.
   */
  private def userService[A](f: UserService => zio.IO[UserService.UserServiceError, A]): ZIO[ServiceEnv, ErrorInfo, A] =
    ZIO.serviceWithZIO[UserService](f).errorInfo

  /**
   * A UserService method in curried form, so each route can pass it as `_.addResourcesOfUser` and
   * the like; it takes the target email, the organization, the caller and the converted bindings.
   */
  private type Change = UserService => (Email, OrganizationId, ApiCaller, PublicRbac.Bindings) => zio.IO[UserService.UserServiceError, Unit]

  /** POST adds the given roles, PUT replaces the user's own role bindings by them, DELETE removes them. */
  private def permissionsEndpoint(
      method: sttp.tapir.PublicEndpoint[Unit, ErrorInfo, Unit, Any],
      name: String,
      description: String
  )(change: Change): ZServerEndpoint[Env, Any] = EndPoint
    .definition(
      method
        .name(name)
        .description(description)
        .in("users" / path[Email]("email").description("Email of a member of the organization") / "permissions")
        .in(jsonBody[List[rbac.ResourcePermissions]])
        .out(statusCode(NoContent))
    )
    .publicApi[ServiceEnv](token => { case (email, permissions) =>
      // The v1 permissions are converted first; if PublicRbac.fromV1 fails, the service is never
      // called. The organization comes from the token, and only the email is taken from the path.
      PublicRbac.fromV1(token, permissions).flatMap(bindings => userService(change(_)(email, token.organizationId, token, bindings)))
    })

  val addPermissions: ZServerEndpoint[Env, Any] =
    permissionsEndpoint(baseEndpoint.post, "add-role-bindings-of-a-user", "Bind roles to the user")(_.addResourcesOfUser)

  val setPermissions: ZServerEndpoint[Env, Any] =
    permissionsEndpoint(baseEndpoint.put, "set-role-bindings-of-a-user", "Replace the role bindings of the user")(_.setResourcesOfUser)

  val deletePermissions: ZServerEndpoint[Env, Any] =
    permissionsEndpoint(baseEndpoint.delete, "delete-role-bindings-of-a-user", "Unbind roles from the user")(_.deleteResourcesOfUser)

  /**
   * PublicRbac.toV2 converts each user's bindings, chosen by `_._2`, into v2 form. Each result
   * becomes a metadata and spec pair whose permissions are always Some, even for a user with no
   * bindings.
   */
  private def withPermissions(users: List[(User, PublicRbac.Bindings)]) =
    PublicRbac.toV2(users)(_._2).map(_.map { case ((user, _), permissions) =>
      UserMetadata(user.email) -> UserSpec(user.firstName, user.lastName, Some(permissions))
    })

  private def get(caller: ApiCaller)(email: Email) =
    // The Option from the lookup becomes a list of zero or one user, so a missing user ends as
    // None from headOption rather than as a failure.
    userService(_.findUserByEmailAndOrganization(email, caller, caller.organizationId)).flatMap(user => withPermissions(user.toList)).map(_.headOption)

  private def list(caller: ApiCaller) =
    // Lists the caller's organization and converts every user's bindings in one toV2 call.
    userService(_.findUsersByOrganization(caller.organizationId, caller)).flatMap(withPermissions)

  private def delete(caller: ApiCaller)(email: Email) =
    // The email in the request picks the user; the organization is the caller's.
    userService(_.deleteUser(email, caller, caller.organizationId))

  private def upsert(dryRun: Boolean)(caller: ApiCaller)(metadata: UserMetadata, spec: UserSpec): ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
    // A spec without permissions is read as an empty list, and fromV2 must succeed before
    // createOrUpdateUser is reached.
    PublicRbac.fromV2(caller, spec.permissions.getOrElse(Nil)).flatMap { bindings =>
      // dryRun is passed through unchanged; the two upsert handlers wired below differ only in
      // this flag.
      userService(_.createOrUpdateUser(metadata.name, spec.firstName, spec.lastName, bindings, caller.organizationId, caller, dryRun))
    }

  private val exampleEmail = Email.unsafe("jane@example.com")

  /**
   * The metadata, spec and name given here are the example values of the kind, with a single
   * Viewer platform role. serverLogic takes get, list, delete, the real upsert and the dry-run
   * upsert, in that order.
   */
  val userKind = ApiV2Endpoints
    .kind(ResourceKind.User)
    .version(Version.V2)
    .metadata(UserMetadata(exampleEmail))
    .spec(UserSpec(Some("Jane"), Some("Doe"), Some(List(v2.rbac.ResourcePermissions.Platform(Set(PublicPlatformRoleId.wrap(RoleId.wrap("Viewer"))))))))
    .name(exampleEmail)
    .serverLogic[ServiceEnv](get, list, delete, upsert(dryRun = false), upsert(dryRun = true))

  /**
   * The three v1 routes followed by the public endpoints the User kind generates.
   */
  override val endpoints: List[ZServerEndpoint[Env, Any]] =
    List(addPermissions, setPermissions, deletePermissions) ++ userKind.getPublicEndpoint[Env]
}
