/*
 * Builds the tapir endpoint descriptions the admin API starts from: each helper pairs one
 * ErrorInfo case with its HTTP status and a JSON body whose documentation and example message both
 * come from the same description text. The default error set is attached once in baseEndpoint, and
 * endpointWithToken builds on baseEndpoint, so token-secured endpoints inherit the same error
 * mapping.
 */
package io.alrelin.admin.api.common

import io.alrelin.admin.api.common.dtos.{AuthToken, PublicApiToken}
import io.alrelin.core.service.platform.PlatformPermission
import sttp.tapir.json.circe.jsonBody
import sttp.tapir.EndpointIO.Example
import sttp.tapir.EndpointOutput.OneOfVariant
import sttp.tapir._
import sttp.tapir.codec.refined._

object EndPoint extends EndpointImplicitHelpers {

  type UnsecureApiEndpoint[In, Out, Capabilities] = PublicEndpoint[In, ErrorInfo, Out, Capabilities]
  type InternalApiEndpoint[In, Out, Capabilities] = Endpoint[AuthToken, In, ErrorInfo, Out, Capabilities]
  type PublicApiEndpoint[In, Out, Capabilities]   = Endpoint[PublicApiToken, In, ErrorInfo, Out, Capabilities]

  val hiddenTag = "cdk_hidden"

  /**
   * When encoding a failure, tapir picks the variant matching the ErrorInfo subtype, so NotFound
   * goes out as 404 and Conflict as 409. tooManyRequest is not in this set, so an endpoint must
   * add that variant itself to document 429.
   */
  private val errorOutputDefault = oneOf[ErrorInfo](
    notFound(),
    badRequest(),
    businessError(),
    notAuthenticated(),
    notAllowed(),
    internalServerError()
  )

  /**
   * The description is reused as the example's message, so the documented example body always
   * repeats the text shown for the response.
   */
  def notFound(
    description: String = "The searched entity was not found"
  ): OneOfVariant[ErrorInfo.NotFound] =
    oneOfVariant(
      sttp.model.StatusCode.NotFound,
      jsonBody[ErrorInfo.NotFound]
        .description(description)
        .example(Example.of(ErrorInfo.NotFound(description)))
    )

  def badRequest(
    description: String = "The request is not valid"
  ): OneOfVariant[ErrorInfo.BadRequest] =
    oneOfVariant(
      sttp.model.StatusCode.BadRequest,
      jsonBody[ErrorInfo.BadRequest]
        .description(description)
        .example(Example.of(ErrorInfo.BadRequest(description)))
    )

  def businessError(
    description: String = "The request does not match one of the business rules"
  ): OneOfVariant[ErrorInfo.Conflict] =
    oneOfVariant(
      sttp.model.StatusCode.Conflict,
      jsonBody[ErrorInfo.Conflict]
        .description(description)
        .example(Example.of(ErrorInfo.Conflict(description)))
    )

  def notAuthenticated(
    description: String = "The user is not authenticated"
  ): OneOfVariant[ErrorInfo.Unauthorized] =
    oneOfVariant(
      sttp.model.StatusCode.Unauthorized,
      jsonBody[ErrorInfo.Unauthorized]
        .description(description)
        .example(Example.of(ErrorInfo.Unauthorized(description)))
    )

  /**
   * Requiring a first permission before the varargs guarantees at least one name in the text; for
   * permissions whose entryName values are "read" and "write", the description contains "read,
   * write".
   */
  def notAllowed(
    permission: PlatformPermission,
    permissions: PlatformPermission*
  ): OneOfVariant[ErrorInfo.Forbidden] =
    // Delegating to the description overload keeps the 403 status and the example identical to the
    // generic case.
    notAllowed(
      description = s"""The user doesn't have the required permission(s) "${(permission +: permissions)
        .map(_.entryName)
        .mkString(", ")}" to do this operation"""
    )

  def notAllowed(
    description: String = "The user doesn't have sufficient privilege to do this operation"
  ): OneOfVariant[ErrorInfo.Forbidden] =
    oneOfVariant(
      sttp.model.StatusCode.Forbidden,
      jsonBody[ErrorInfo.Forbidden]
        .description(description)
        .example(Example.of(ErrorInfo.Forbidden(description)))
    )

  def tooManyRequest(description: String = "Too many request performed"): OneOfVariant[ErrorInfo.TooManyRequest] =
    oneOfVariant(
      sttp.model.StatusCode.TooManyRequests,
      jsonBody[ErrorInfo.TooManyRequest]
        .description(description)
        .example(Example.of(ErrorInfo.TooManyRequest(description)))
    )

  def internalServerError(
    description: String = "An unexpected error occurred in the server"
  ): OneOfVariant[ErrorInfo.ServerError] =
    oneOfVariant(
      sttp.model.StatusCode.InternalServerError,
      jsonBody[ErrorInfo.ServerError]
        .description(description)
        .example(Example.of(ErrorInfo.ServerError(description)))
    )

  def baseEndpoint[Capabilites]: PublicEndpoint[Unit, ErrorInfo, Unit, Capabilites] =
    sttp.tapir
      .endpoint
      .errorOut(errorOutputDefault)

  /**
   * The bearer token is declared as a security input, so it is decoded into AuthToken before the
   * regular inputs.
   */
  def endpointWithToken[Capabilites]: InternalApiEndpoint[Unit, Unit, Capabilites] =
    baseEndpoint
      .securityIn(auth.bearer[AuthToken]())

}
