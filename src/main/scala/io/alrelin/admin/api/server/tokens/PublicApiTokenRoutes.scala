/*
 * Serves Public API token management over HTTP: organization-wide admin tokens and tokens scoped
 * to a named application instance. Each endpoint extends a shared base under token/v1 that
 * declares the same five error outputs, is wrapped by EndPoint.definition(...).withApiCaller(),
 * which passes a caller value into the handler, and hands the work to TokenService from the ZIO
 * environment. Service failures go through errorInfo to fit those error outputs, and successes are
 * mapped to response DTOs. The endpoints list gathers all five.
 */
package io.alrelin.admin.api.server.tokens

import io.alrelin.admin.api.common.{EndPoint, SegmentInterceptorService}
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.api.server.tokens.dto.*
import io.alrelin.admin.service.TokenService
import io.alrelin.core.domain.values.ResourceName
import sttp.model.StatusCode
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.ZIO

import java.util.UUID

object PublicApiTokenRoutes extends TapirRoutes("tokens") {

  /**
   * TokenService is the only one of these that the handlers reach directly, through
   * ZIO.serviceWithZIO.
   */
  override type Env = AuthenticationChecker & TokenService & SegmentInterceptorService

  /**   - POST /token/v1/admin_tokens: This creates a Public API token for the organization. The following JSON
    *     body should be sent:
    *
    * {"name": "my-token"}
    *
    * The response is a JSON that contains the newly created token
    *
    *   - GET /token/v1/admin_tokens: This returns a JSON list of the admin tokens in the organization, without
    *     the token value.
    *
    *   - DELETE /token/v1/`<token-id>`: Delete a token of the organization.
    *
    *   - POST /token/v1/application_instance_tokens/`<application-instance-name>`: Creates a token for an
    *     application instance, with the name given in the JSON body.
    *
    *   - GET /token/v1/application_instance_tokens/`<application-instance-name>`: Returns the list of tokens
    *     for a given application instance.
    */

  private val rootTokenEndpoint = endpoint
    .in("token" / "v1")
    .errorOut(
      oneOf(
        EndPoint.internalServerError(),
        EndPoint.notAuthenticated(),
        EndPoint.notAllowed(),
        EndPoint.badRequest(),
        EndPoint.notFound()
      )
    )

  /**
   * Matches POST token/v1/admin_tokens with a CreateTokenRequest body and answers 201 Created.
   * Only the name field of the request is passed on, together with the caller.
   */
  val createAdminToken: ZServerEndpoint[Env, Any] =
    EndPoint
      .definition(
        rootTokenEndpoint.post
          .name("create-an-admin-token")
          .description("Create a new Public API token for the organization")
          .in("admin_tokens")
          .in(jsonBody[CreateTokenRequest])
          .out(jsonBody[TokenCreatedResponse])
          .out(statusCode(StatusCode.Created))
      )
      .withApiCaller() { principal => createTokenRequest =>
        {
          // errorInfo runs before map, so the mapping to TokenCreatedResponse touches only the
          // success value.
          ZIO
            .serviceWithZIO[TokenService](_.createAdminToken(principal, createTokenRequest.name))
            .errorInfo
            .map(TokenCreatedResponse.from)
        }
      }

  val listAdminToken: ZServerEndpoint[Env, Any] = EndPoint
    .definition(
      rootTokenEndpoint.get
        .name("list-admin-tokens")
        .description("List the admin Public API tokens of the organization (without the token value)")
        .in("admin_tokens")
        .out(jsonBody[List[TokenResponse]])
    )
    .withApiCaller()(principal =>
      _ => {
        // Each token in the returned sequence is converted one by one to TokenResponse, and an
        // empty sequence yields an empty JSON array.
        ZIO
          .serviceWithZIO[TokenService](_.listAdminToken(principal))
          .map(seq => seq.map(TokenResponse.from))
          .errorInfo
      }
    )

  /**
   * Path is token/v1/{tokenId} with no extra segment, and tokenId must decode as a UUID. There is
   * no body output, only 204, so the service effect must produce Unit.
   */
  val deleteToken: ZServerEndpoint[Env, Any] = EndPoint
    .definition(
      rootTokenEndpoint.delete
        .name("delete-a-token")
        .description("Delete a public API token of the organization")
        .in(path[UUID]("tokenId"))
        .out(statusCode(StatusCode.NoContent))
    )
    .withApiCaller()(apiCaller =>
      tokenId => {
        ZIO
          .serviceWithZIO[TokenService](_.deleteToken(apiCaller, tokenId))
          .errorInfo
      }
    )

  /**
   * Decodes the segment as ResourceName and documents it, and anAppInstancePath reuses it.
   */
  val applicationInstanceInPath =
    path[ResourceName]("applicationInstanceName").description("The name of an application instance")

  /**
   * Shared by the create and list endpoints for application instances, so both match
   * token/v1/application_instance_tokens/{name}, and only the HTTP method tells them apart.
   */
  private val anAppInstancePath = "application_instance_tokens" / applicationInstanceInPath

  val createApplicationInstanceToken: ZServerEndpoint[Env, Any] =
    EndPoint
      .definition(
        rootTokenEndpoint.post
          .in(anAppInstancePath)
          .name("create-an-application-instance-token")
          .description("Create a new Public API token for an application instance")
          .in(jsonBody[CreateTokenRequest])
          .out(jsonBody[TokenCreatedResponse])
          .out(statusCode(StatusCode.Created))
      )
      .withApiCaller()(apiCaller => { case (appInstanceName, request) =>
        {
          // Tapir joins the path input and the JSON body into one tuple, which the
          // partial-function pattern above splits into appInstanceName and request.
          ZIO
            .serviceWithZIO[TokenService](service =>
              service.createApplicationInstanceToken(apiCaller, request.name, appInstanceName)
            )
            .errorInfo
            .map(TokenCreatedResponse.from)
        }
      })

  val listApplicationInstanceToken: ZServerEndpoint[Env, Any] =
    EndPoint
      .definition(
        rootTokenEndpoint.get
          .name("list-app-instance-token-for-a-given-app-instance")
          .in(anAppInstancePath)
          .out(jsonBody[List[TokenResponse]])
          .out(statusCode(StatusCode.Ok))
      )
      .withApiCaller()(apiCaller =>
        appInstanceName => {
          ZIO
            .serviceWithZIO[TokenService](service => {
              // Mapping to TokenResponse happens inside the service effect, before errorInfo
              // converts any failure.
              service
                .listApplicationInstanceToken(apiCaller, appInstanceName)
                .map(tokens => tokens.map(TokenResponse.from))
            })
            .errorInfo
        }
      )

  /**
   * Overrides the TapirRoutes member with all five endpoints defined above, and an endpoint
   * defined but left out of this list is not in it.
   */
  override val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    createAdminToken,
    listAdminToken,
    deleteToken,
    createApplicationInstanceToken,
    listApplicationInstanceToken
  )
}
