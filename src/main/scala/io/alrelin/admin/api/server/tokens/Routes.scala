/*
 * Defines the deprecated HTTP endpoints that create, list and delete an organization's public API
 * tokens, both organization-level admin tokens and tokens tied to a named application instance.
 * Each endpoint extends one shared base that fixes the error outputs, then adds its own method,
 * path, body and status code. A handler receives the value named apiCaller and the decoded inputs,
 * and passes the work to the matching TokenService method. Service failures become ErrorInfo
 * through errorInfo, and results are mapped to response DTOs. The organization id taken from the
 * path is ignored by every handler; only apiCaller and the other inputs reach the service.
 */
package io.alrelin.admin.api.server.tokens

import io.alrelin.admin.api.server.tokens.dto.{
  CreateTokenRequest,
  TokenCreatedResponse,
  TokenResponse
}

import java.util.UUID
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.service.TokenService
import io.alrelin.core.domain.values.ResourceName
import sttp.model.StatusCode
import sttp.tapir.Endpoint
import sttp.tapir.json.circe._
import sttp.tapir.ztapir._
import zio.ZIO
import io.alrelin.admin.api.common.EndPoint
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.Parameters

object Routes extends TapirRoutes("tokens") {

  /**
   * Every ZServerEndpoint here requires this environment, but the handlers below only look up
   * TokenService themselves.
   */
  override type Env =
    AuthenticationChecker & TokenService & SegmentInterceptorService

  /**
   * Its inputs and outputs are Unit, so each endpoint builds on it with its own path and body
   * while sharing these five error variants.
   */
  private val rootTokenEndpoint: Endpoint[Unit, Unit, ErrorInfo, Unit, Any] =
    endpoint.errorOut(
      oneOf[ErrorInfo](
        EndPoint.internalServerError(),
        EndPoint.notAuthenticated(),
        EndPoint.notAllowed(),
        EndPoint.badRequest(),
        EndPoint.notFound()
      )
    )

  val createAdminToken: ZServerEndpoint[Env, Any] =
    EndPoint
      .definition(
        rootTokenEndpoint.post
          .in("organizations" / Parameters.organizationIdInPath / "tokens")
          .name("create-an-admin-token")
          .deprecated()
          .description(
            "Create a new Public API token for the organization (deprecated, use public API instead)"
          )
          .in(jsonBody[CreateTokenRequest])
          .out(jsonBody[TokenCreatedResponse])
          .out(statusCode(StatusCode.Created))
      )
      .withApiCaller() { apiCaller =>
        { case (_, request) =>
          // The tuple is (organization id, request body); the id is dropped. Because errorInfo
          // comes before map, TokenCreatedResponse is built only when the service succeeds.
          ZIO
            .serviceWithZIO[TokenService](
              _.createAdminToken(
                apiCaller,
                request.name
              )
            )
            .errorInfo
            .map(TokenCreatedResponse.from)
        }
      }

  /**
   * Decoded as ResourceName and shared by the create and list application-instance endpoints, so
   * both use the same path parameter name.
   */
  val applicationInstanceInPath = path[ResourceName](
    "applicationInstanceName"
  ).description("The name of an application instance")

  val createApplicationInstanceToken: ZServerEndpoint[Env, Any] =
    EndPoint
      .definition(
        rootTokenEndpoint.post
          .in(
            "organizations" / Parameters.organizationIdInPath / "application_instance_tokens" / applicationInstanceInPath
          )
          .name("create-an-application-instance-token")
          .description(
            "Create a new Public API token for an application instance (deprecated, use public API instead)"
          )
          .deprecated()
          .in(jsonBody[CreateTokenRequest])
          .out(jsonBody[TokenCreatedResponse])
          .out(statusCode(StatusCode.Created))
      )
      .withApiCaller() { apiCaller =>
        { case (_, appInstanceName, request) =>
          // Inputs arrive in declaration order: organization id, then the instance name from the
          // path, then the JSON body.
          ZIO
            .serviceWithZIO[TokenService](
              _.createApplicationInstanceToken(
                apiCaller,
                request.name,
                appInstanceName
              )
            )
            .errorInfo
            .map(TokenCreatedResponse.from)
        }
      }

  val listApplicationInstanceToken: ZServerEndpoint[Env, Any] =
    EndPoint
      .definition(
        rootTokenEndpoint.get
          .name("list-app-instance-token-for-a-given-app-instance")
          .description(
            "List app instance token for a given app instance (deprecated, use public API instead)"
          )
          .in(
            "organizations" / Parameters.organizationIdInPath / "application_instance_tokens" / applicationInstanceInPath
          )
          .out(jsonBody[List[TokenResponse]])
          .out(statusCode(StatusCode.Ok))
          .deprecated()
      )
      .withApiCaller() { apiCaller =>
        { case (_, appInstanceName) =>
          // Each token is mapped to TokenResponse inside the service call, so an instance with no
          // tokens yields an empty JSON array with status 200.
          for {
            tokens <- ZIO
              .serviceWithZIO[TokenService](
                _.listApplicationInstanceToken(
                  apiCaller,
                  appInstanceName
                ).map(tokens => tokens.map(TokenResponse.from))
              )
              .errorInfo
          } yield tokens
        }
      }

  val listAdminToken: ZServerEndpoint[Env, Any] =
    EndPoint
      .definition(
        rootTokenEndpoint.get
          .name("list-admin-tokens")
          .description(
            "List the admin Public API tokens of the organization (without the token value) (deprecated, use public API instead)"
          )
          .deprecated()
          .in("organizations" / Parameters.organizationIdInPath / "tokens")
          .out(jsonBody[List[TokenResponse]])
      )
      .withApiCaller() { apiCaller => _ =>
        // No status code is declared, so Tapir's default 200 applies. The only input is the
        // organization id, which is discarded by the `_ =>` handler. Mapping here happens before
        // errorInfo, which only changes the failure side.
        ZIO
          .serviceWithZIO[TokenService](
            _.listAdminToken(
              apiCaller
            )
          )
          .map(tokens => tokens.map(TokenResponse.from))
          .errorInfo
      }

  val deleteToken: ZServerEndpoint[Env, Any] =
    EndPoint
      .definition(
        rootTokenEndpoint.delete
          .name("delete-a-token")
          .description(
            "Delete a public API token of the organization (deprecated, use public API instead)"
          )
          .deprecated()
          .in(
            "organizations" / Parameters.organizationIdInPath / "tokens" / path[
              UUID
            ]("tokenId")
          )
          .out(statusCode(StatusCode.NoContent))
      )
      .withApiCaller() { apiCaller =>
        { case (_, tokenId) =>
          // tokenId must parse as a UUID, or decoding fails before this handler runs. On success
          // the response is 204 with no body.
          ZIO
            .serviceWithZIO[TokenService](
              _.deleteToken(
                apiCaller,
                tokenId
              )
            )
            .errorInfo
        }
      }

  /**
   * An endpoint defined above is not part of endpoints unless it is also added to this list.
   */
  override val endpoints = List(
    createAdminToken,
    listAdminToken,
    deleteToken,
    createApplicationInstanceToken,
    listApplicationInstanceToken
  )
}
