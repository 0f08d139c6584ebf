/*
 * Authenticates a bearer JWT and turns its payload into an authenticated user. auth runs
 * validateJwt and then parseUser, and logs any failure at debug level before passing it on.
 * validateJwt reads the key id from the raw header, accepts only the configured id, verifies the
 * signature with the configured public key, and then checks the claims. Each time check uses a
 * Java clock frozen at ZIO's current time, so it follows whatever clock the ZIO runtime provides.
 */
package io.alrelin.admin.api.auth

import io.alrelin.admin.api.auth.AuthService.AuthException
import io.alrelin.admin.api.auth.JwtAuthService.Header
import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.config.admin.configs.OidcConfig
import pdi.jwt.algorithms.JwtRSAAlgorithm
import pdi.jwt.{JwtAlgorithm, JwtBase64, JwtCirce, JwtClaim}
import zio._

final class JwtAuthService(
    oidcConf: OidcConfig
) extends AuthService:
  import io.circe.parser.decode

  private val supportedAlgorithms     = Seq(JwtAlgorithm.RS256, JwtAlgorithm.RS512)
  /**
   * The domain plus a trailing slash, accepted as an issuer alongside oidcConf.issuer.
   */
  private val issuer: String          = s"${oidcConf.domain}/"

  /**
   * A fixed clock: every instant() returns the same moment, and withZone only changes the offset.
   */
  private def clockFromOffset(now: java.time.OffsetDateTime): java.time.Clock = new java.time.Clock {
    override def getZone: java.time.ZoneId                       = now.getOffset
    override def withZone(zone: java.time.ZoneId): java.time.Clock =
      clockFromOffset(now.atZoneSameInstant(zone).toOffsetDateTime)
    override def instant(): java.time.Instant                     = now.toInstant
  }

  /** Java clock derived from ZIO's clock, used with `JwtCirce(javaClock)` */
  private val withJavaClock: Task[java.time.Clock] =
    // The time is read on each evaluation, so each validation sees the current ZIO time.
    for
      now <- ZIO.clock.flatMap(_.currentDateTime)
    yield clockFromOffset(now)

  override def auth(token: AuthToken): Task[AuthService.AuthenticatedUser] =
    (validateJwt(token).flatMap { claims =>
      parseUser(claims)
    }).tapError(e => ZIO.logDebugCause(s"Failed to parse auth token", Cause.fail(e)))

  private def validateJwt(token: AuthToken): Task[JwtClaim] =
    for
      javaClock <- withJavaClock
      kid       <- getKid(token)
      // A wrong kid is rejected before any signature work, so only the one configured key is ever
      // tried.
      _         <- ZIO.fail(AuthException("Invalid token kid")).when(kid != oidcConf.jwkKid)
      jwtCirce   = JwtCirce(javaClock)
      // A bad signature, an algorithm other than RS256 or RS512, or a malformed token becomes a
      // failed Try and fails the Task.
      claims    <- ZIO.fromTry(jwtCirce.decode(token.show, oidcConf.jwkPublicKey, supportedAlgorithms))
      _         <- validateClaims(claims)
    yield claims

  private def getKid(token: AuthToken): Task[String] =
    for
      header    <- extractHeader(token)
      jwtHeader <- ZIO.attempt(JwtCirce.parseHeader(header.value))
      kid       <- ZIO.fromOption(jwtHeader.keyId).orElseFail(AuthException("Unable to retrieve kid"))
    yield kid

  private def extractHeader(jwt: AuthToken): Task[Header] =
    jwt.show match
      // The token must have at least two dots; only the first segment is Base64-decoded.
      case s"$header.$_.$_" =>
        ZIO.attempt(JwtAuthService.Header(JwtBase64.decodeString(header)))
      case _                =>
        ZIO.fail(AuthException("Token does not match the correct pattern"))

  /**
   * Passes if the claims are valid for either issuer form, both checked at the same frozen
   * instant.
   */
  private def validateClaims(claims: JwtClaim) =
    withJavaClock.flatMap { javaClock =>
      ZIO
        .fail(new RuntimeException(s"The JWT did not pass validation for issuer $issuer or ${oidcConf.issuer}"))
        .unless(claims.isValid(issuer)(javaClock) || claims.isValid(oidcConf.issuer)(javaClock))
    }

  private def parseUser(claim: JwtClaim): Task[AuthService.AuthenticatedUser] = {
    // A payload that does not decode to AuthenticatedUser fails with circe's error.
    ZIO.fromEither(decode[AuthService.AuthenticatedUser](claim.content))
  }

object JwtAuthService:
  final case class Header(value: String) extends AnyVal

  val layer: URLayer[OidcConfig, AuthService] = {
    ZLayer(ZIO.service[OidcConfig].map(oidcConfig => JwtAuthService(oidcConfig)))
  }
