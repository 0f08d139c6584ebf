package io.alrelin.admin.api.common.adapters

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.admin.service.TokenService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.values.Email
import zio.{IO, URLayer, ZLayer}

/**
 * A signed-in user's token (a JWT: three dot-separated parts) is checked by AuthService; any other
 * bearer is taken as an API key and checked by TokenService. Every failure is a 401.
 */
final case class AuthenticationCheckerLive(authService: AuthService, tokenService: TokenService)
    extends AuthenticationChecker {

  override def checkUser(token: AuthToken): IO[ErrorInfo, Email] =
    authService
      .auth(token)
      .mapBoth(e => ErrorInfo.Unauthorized("Invalid auth token", Option(e.getMessage)), _.email)

  override def checkApiCaller(token: NonEmptyString): IO[ErrorInfo, ApiCaller] =
    if (token.value.count(_ == '.') == 2) checkUser(AuthToken(token)).map(ApiCaller.User(_))
    else
      tokenService
        .validateToken(token.value)
        .mapError(e => ErrorInfo.Unauthorized("Invalid API token", Option(e.message)))
}

object AuthenticationCheckerLive {
  val layer: URLayer[AuthService & TokenService, AuthenticationChecker] =
    ZLayer.fromFunction(AuthenticationCheckerLive(_, _))
}
