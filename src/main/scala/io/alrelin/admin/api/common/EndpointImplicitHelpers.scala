/*
 * Turns tapir endpoint definitions into ZIO server endpoints in three flavours: public admin-token
 * endpoints under a public/v1 prefix, endpoints open to any authenticated API caller, and internal
 * user endpoints that can demand platform permissions. Each endpoint starts as an
 * EndpointDefinitionWithCapabilities, built from the definition extension and refined by withCurl
 * and requirePlatformPermission, then is closed by one server method. When a curl payload is set,
 * mkCurl renders a sample request into the OpenAPI docs. Every server method maps defects to
 * ErrorInfo through globalErrorCatcher, and the two caller-facing flavours also fork a Segment
 * event per request.
 */
package io.alrelin.admin.api.common

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.EndPoint.UnsecureApiEndpoint
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.dtos.{AuthToken, PublicApiToken}
import io.alrelin.analytics.ApiClient
import io.alrelin.analytics.ApiClient.headerName
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.Token.AdminToken
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.organization.OrganizationId.defaultOrg
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.Resource.Platform
import io.alrelin.core.service.platform.{Check, PlatformPermission, PlatformPermissionService}
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import org.apache.kafka.common.KafkaException
import sttp.model.{Method, Uri}
import sttp.tapir.*
import sttp.tapir.client.sttp.SttpClientInterpreter
import sttp.tapir.codec.refined.*
import sttp.tapir.docs.apispec.DocsExtensionAttribute.*
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.{RichZEndpoint, ZServerEndpoint}
import zio.{Cause, Fiber, IO, URIO, ZIO}

import scala.util.chaining.scalaUtilChainingOps

trait EndpointImplicitHelpers {
  private val DefaultPrefix: Uri = Uri.unsafeParse("http://localhost:8080/")
  /**
   * Comes from CDK_PLATFORM_EXTERNAL_URL with "/admin/api/" appended, and falls back to
   * DefaultPrefix when the variable is unset or the result does not parse. It is only the base URL
   * shown in curl samples, not a routing prefix.
   */
  private val Prefix: Uri = sys.env
    .get("CDK_PLATFORM_EXTERNAL_URL")
    .map(url => url + "/admin/api/")
    .flatMap(url => Uri.parse(url).toOption)
    .getOrElse(DefaultPrefix)

  /**
   * Endpoints without extra capabilities, such as streaming or websockets, use this alias.
   */
  type EndpointDefinition[I, O] = EndpointDefinitionWithCapabilities[I, O, Any]

  /**
   * Only globalErrorCatcher raises this, for defects that are neither Kafka nor console errors, so
   * clients get a generic message instead of internals.
   */
  case class UnexpectedError()
      extends ConsoleError(
        ConsoleErrorKind.InternalError,
        "Unexpected error",
        "Please contact our support. Check the logs for more details about this error.",
        None
      )

  /**
   * Builder methods return copies, so a definition can be shared and refined. Only internalApi
   * enforces requirePlatformPermissions; the other server methods ignore it.
   */
  case class EndpointDefinitionWithCapabilities[I, O, Capabilities](
      endpoint: UnsecureApiEndpoint[I, O, Capabilities],
      curlPayload: Option[I],
      requirePlatformPermissions: Option[Set[PlatformPermission]] = None
  ) {
    def withCurl(input: I): EndpointDefinitionWithCapabilities[I, O, Capabilities] = copy(curlPayload = Some(input))

    def requirePlatformPermission(
        requirePermission: PlatformPermission*
    ): EndpointDefinitionWithCapabilities[I, O, Capabilities] = {
      // A later call replaces the earlier set instead of merging with it.
      copy(requirePlatformPermissions = Some(requirePermission.toSet))
    }

    /**
     * The security step accepts only callers that resolve to an AdminToken. The body also reads
     * the ApiClient header so that both success and failure, through tapEither, are reported to
     * Segment.
     */
    def publicApi[E](businessLogic: AdminToken => I => ZIO[E, ErrorInfo, O]): ZServerEndpoint[
      AuthenticationChecker & E & SegmentInterceptorService,
      Capabilities
    ] = {
      // The curl sample carries the literal "$BEARER" as its token, so no real credential appears
      // in the docs.
      val publicToken = PublicApiToken(NonEmptyString.unsafeFrom("$BEARER"))
      endpoint
        .securityIn(auth.bearer[PublicApiToken]())
        .pipe(e => e.prependIn("public" / "v1"))
        .pipe(publicEndpoint => curlPayload.fold(publicEndpoint)(mkCurl(publicEndpoint, publicToken)))
        .pipe(publicEndpoint =>
          publicEndpoint.zServerSecurityLogic[AuthenticationChecker, AdminToken](token =>
            ZIO.serviceWithZIO[AuthenticationChecker](_.checkApiCaller(token)).flatMap {
              case adminToken: AdminToken => ZIO.succeed(adminToken)
              // Other caller kinds can hold a valid token but are rejected here, because the
              // public API is admin-only.
              case _                      => ZIO.fail(ErrorInfo.Unauthorized("Not admin token"))
            }
          )
        )
        .pipe(publicEndpoint =>
          publicEndpoint
            .in(extractFromRequest(_.header(headerName)))
            .serverLogic(token =>
              (input, cdkClient) =>
                businessLogic(token)(input)
                  .catchAllDefect(globalErrorCatcher)
                  .tapEither(output =>
                    sendSegmentEvent(publicEndpoint.method, publicEndpoint.showPathTemplate(), token, cdkClient, output)
                  )
            )
        )
    }

    /**
     * Any authenticated caller kind is accepted, and the client IP is attached to it. prependIn is
     * applied before the security input so that extra path segments sit in front of the endpoint's
     * own path.
     */
    def withApiCaller[E](prependIn: Option[EndpointInput[Unit]] = None)(
        businessLogic: ApiCaller => I => ZIO[E, ErrorInfo, O]
    ): ZServerEndpoint[
      AuthenticationChecker & E & SegmentInterceptorService,
      Capabilities
    ] = {
      endpoint
        .pipe(e => prependIn.fold(e)(i => e.prependIn(i)))
        .securityIn(auth.bearer[NonEmptyString]().and(clientIp))
        .pipe(publicEndpoint =>
          curlPayload.fold(publicEndpoint)(mkCurl(publicEndpoint, NonEmptyString.unsafeFrom("$BEARER") -> None))
        )
        .pipe(publicEndpoint =>
          publicEndpoint.zServerSecurityLogic[AuthenticationChecker, ApiCaller] { case (token, ip) =>
            ZIO
              .serviceWithZIO[AuthenticationChecker](_.checkApiCaller(token))
              .map(caller => caller.withIp(ip))
          }
        )
        .pipe(publicEndpoint =>
          publicEndpoint
            .in(extractFromRequest(_.header(headerName)))
            .serverLogic(caller =>
              (input, cdkClient) =>
                businessLogic(caller)(input)
                  .catchAllDefect(globalErrorCatcher)
                  .tapEither(output =>
                    sendSegmentEvent(publicEndpoint.method, publicEndpoint.showPathTemplate(), caller, cdkClient, output)
                  )
            )
        )
    }

    /**
     * The bearer token is resolved to an email through checkUser, and declared permissions are
     * checked before the business logic runs. Unlike the other flavours, no Segment event is sent.
     */
    def internalApi[E](businessLogic: User => I => ZIO[E, ErrorInfo, O]): ZServerEndpoint[
      AuthenticationChecker & PlatformPermissionService & E,
      Capabilities
    ] = {
      val internalToken = AuthToken(NonEmptyString.unsafeFrom("$BEARER"))

      def securityLogic(token: AuthToken) =
        ZIO.serviceWithZIO[AuthenticationChecker](_.checkUser(token))

      // Checks every required platform permission, if any were declared
      def permissionLogic(email: Email) =
        // ZIO.foreach over an Option succeeds at once for None, so endpoints without declared
        // permissions skip the check. A failing check becomes ServerError, and a false result
        // becomes Forbidden listing the required permissions.
        ZIO.foreach(requirePlatformPermissions) { requirePermissions =>
          Check
            .that(defaultOrg, email)
            .hasPermissions(requirePermissions)
            .onResource(Platform)
            .hasAllPermissions
            .mapError(_ => ErrorInfo.ServerError("Could not check permission"))
            .filterOrFail(identity)(
              ErrorInfo.Forbidden(s"Missing platform permission ${requirePermissions.mkString(", ")}")
            )
        }

      endpoint
        .securityIn(auth.bearer[AuthToken]())
        .pipe(internalEndpoint => curlPayload.fold(internalEndpoint)(mkCurl(internalEndpoint, internalToken)))
        .pipe(internalEndpoint =>
          internalEndpoint
            .zServerSecurityLogic[AuthenticationChecker, Email](token => securityLogic(token))
            .serverLogic[PlatformPermissionService & E](email =>
              input =>
                (for {
                  // Runs first so that a forbidden user never triggers the business logic or its
                  // side effects.
                  _      <- permissionLogic(email)
                  output <- businessLogic(User(email))(input)
                } yield output).catchAllDefect(globalErrorCatcher)
            )
        )
    }

    // Adds a curl code sample of the request to the endpoint's documentation
    private def mkCurl[T](endpoint: Endpoint[T, I, ErrorInfo, O, Capabilities], token: T)(
        input: I
    ): Endpoint[T, I, ErrorInfo, O, Capabilities] = {
      // The Content-Length header is dropped from the rendered command, and no headers are
      // redacted because the token is already the literal "$BEARER".
      val curl = SttpClientInterpreter()
        .toSecureRequest(endpoint, Some(Prefix)).apply(token)(input)
        .pipe(request => request.copy(headers = request.headers.filterNot(_.name == "Content-Length")))
        .pipe(_.toCurl(Set.empty))
      // Puts the sample under the x-codeSamples docs extension, labelled "Shell + Curl".
      endpoint.docsExtension("x-codeSamples", List(LangInterpreter("Shell + Curl", curl)))
    }
  }

  extension [I, O, Capabilities](endpoint: Endpoint[Unit, I, ErrorInfo, O, Capabilities]) {
    /**
     * Every definition starts with no curl payload and no permission requirement.
     */
    def definition: EndpointDefinitionWithCapabilities[I, O, Capabilities] =
      EndpointDefinitionWithCapabilities[I, O, Capabilities](endpoint, None)
  }

  /**
   * Kafka exceptions are logged as warnings and mapped by ErrorInfo.fromKafkaException. Console
   * errors log at their own level and are encoded as they are. Anything else is logged as an error
   * and hidden behind UnexpectedError.
   */
  private def globalErrorCatcher(err: Throwable): IO[ErrorInfo, Nothing] = err match {
    case kafkaError: KafkaException =>
      ZIO.logWarningCause(kafkaError.getMessage, Cause.die(kafkaError)) *>
        ZIO.fail(ErrorInfo.fromKafkaException(kafkaError))
    case consoleError: ConsoleError =>
      consoleError.logDefaultLevel() *>
        ZIO.fail(ConsoleErrorInfoEncoder.consoleErrorInfoEncoder.encode(consoleError))
    case error =>
      ZIO.logErrorCause("Unexpected Error. Please contact our support", Cause.fail(error)) *>
        ZIO.fail(ConsoleErrorInfoEncoder.consoleErrorInfoEncoder.encode(UnexpectedError()))
  }

  private def sendSegmentEvent[Capabilities, O, I, E](
      method: Option[Method],
      pathTemplate: String,
      apiCaller: ApiCaller,
      cdkClient: Option[String],
      output: Either[ErrorInfo, O]
  ): URIO[SegmentInterceptorService, Fiber.Runtime[
    Nothing,
    Unit
  ]] =
    // forkDaemon detaches the send from the request fiber, so the response does not wait on
    // Segment and the event is not interrupted when the request finishes.
    ZIO.serviceWithZIO[SegmentInterceptorService] {
      _.sendSegmentEvent(apiCaller, ApiClient.fromCdkClientHeader(cdkClient), output, method, pathTemplate)
    }.forkDaemon
}
