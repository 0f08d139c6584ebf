/*
 * Builds tapir server endpoints that authenticate a request token through ZIO services before any
 * handler logic runs. Console endpoints authenticate through AuthService, and requirePermission
 * also resolves an organization from the request input and passes the handler to CheckAccess.
 * Public API endpoints instead validate tokens with TokenService. Each endpoint's security logic
 * produces a user or token value, and that value is what its server logic receives.
 */
package io.alrelin.admin.api.endpoints

import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.auth.AuthService.AuthenticatedUser
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.EndPoint._
import io.alrelin.admin.api.common.dtos.AuthToken.Ops
import io.alrelin.admin.api.common.{dtos, EndPoint, ErrorInfo}
import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.admin.service.{CheckAccess, TokenService}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.{PlatformPermission, Resource}
import io.alrelin.core.v3.request.ResourceCodec
import io.alrelin.core.v3.domain.Realm
import sttp.tapir.Endpoint
import sttp.tapir.ztapir._
import zio.{Tag, ZIO}

object SecuredEndpoints {

  extension [Input, Output: Tag](endpoint: Endpoint[AuthToken, Input, ErrorInfo, Output, Any])

    /**
     * Wraps an action so it runs only after authentication and a permission check on resource
     * within the organization derived from the input. The resulting environment combines the
     * services for auth, access checks, organization lookup and the action.
     */
    def requirePermission[Res <: Resource.SealedResource, LoadOrganizationEnv, ActionEnv](
        getOrganizationId: Input => ZIO[LoadOrganizationEnv, ErrorInfo, OrganizationId],
        resource: Res,
        permission: PlatformPermission
    )(
        action: (AuthService.AuthenticatedUser, Realm, Input) => ZIO[ActionEnv, ErrorInfo, Output]
    )(implicit
        codec: ResourceCodec[Res],
        resTag: Tag[Res],
        loadOrganizationDataEnvTag: zio.EnvironmentTag[LoadOrganizationEnv],
        actionEnvTag: zio.EnvironmentTag[ActionEnv]
    ): ZServerEndpoint[AuthService with CheckAccess with LoadOrganizationEnv with ActionEnv, Any] =
      endpoint.zServerSecurityLogic { token =>
        // Any authentication failure becomes the same fixed Unauthorized message, so the cause is
        // not exposed to the client.
        AuthService
          .auth(token)
          .orElseFail(ErrorInfo.Unauthorized("Invalid auth token"))
      }.serverLogic { user => input =>
        for {
          checkAccess   <- ZIO.service[CheckAccess]
          // The organization lookup runs before the access check; if it fails, its ErrorInfo is
          // returned and neither checkAccess nor the action runs.
          organizationId <- getOrganizationId(input)
          // The action is given to checkAccess as the authorized branch and receives the realm
          // checkAccess supplies; on the forbidden branch the error message becomes Forbidden.
          output        <- checkAccess(
            organizationId = organizationId,
            userEmail = user.email,
            permission = permission,
            resource = resource
          )(
            whenForbidden = err => ErrorInfo.Forbidden(err.getMessage),
            whenAuthorized = realm => action(user, realm, input)
          )
        } yield output
      }

  val secureEndpoint: ZPartialServerEndpoint[AuthService, AuthToken, AuthenticatedUser, Unit, ErrorInfo, Unit, Any] =
    // Unlike requirePermission, this keeps the underlying error message in the Unauthorized
    // response.
    EndPoint.endpointWithToken.zServerSecurityLogic(authValidation)

  def authValidation(token: AuthToken): ZIO[AuthService, ErrorInfo, AuthService.AuthenticatedUser] =
    AuthService.auth(token).mapError(e => ErrorInfo.Unauthorized(e.getMessage))

  /**
   * Only the organization id of the validated token is kept, and every validation error becomes
   * the same decode-failure message.
   */
  def publicApiTokenValidationLogic(token: AuthToken): ZIO[TokenService, ErrorInfo.Unauthorized, AuthService.AuthenticatedToken] =
    ZIO
      .serviceWithZIO[TokenService](_.validateToken(token.show))
      .map(x => AuthService.AuthenticatedToken(x.organizationId))
      .mapError(_ => ErrorInfo.Unauthorized("Fail to decode token."))

  def publicApiEndpoint[Capabilites]: ZPartialServerEndpoint[TokenService, AuthToken, AuthService.AuthenticatedToken, Unit, ErrorInfo, Unit, Capabilites] =
    endpointWithToken.zServerSecurityLogic(publicApiTokenValidationLogic)

  // Only admin tokens are accepted; application instance tokens are rejected.
  extension [Input, Output, Capabilities](endpoint: PublicApiEndpoint[Input, Output, Capabilities])
    def toZIO
        : ZPartialServerEndpoint[TokenService, dtos.PublicApiToken, ApiCaller.Token.AdminToken, Input, ErrorInfo, Output, Capabilities] =
      // Validation errors are encoded with the console error encoder, so their detail reaches the
      // response.
      endpoint.zServerSecurityLogic[TokenService, ApiCaller.Token.AdminToken](token =>
        ZIO
          .serviceWithZIO[TokenService](_.validateToken(token.show))
          .mapError(e => consoleErrorInfoEncoder.encode(e))
          .flatMap[TokenService, ErrorInfo, ApiCaller.Token.AdminToken] {
            case at: ApiCaller.Token.AdminToken               => ZIO.succeed(at)
            // A valid application instance token still fails here.
            case _: ApiCaller.Token.ApplicationInstanceToken => ZIO.fail(ErrorInfo.Unauthorized("Not admin token"))
          }
      )
}
