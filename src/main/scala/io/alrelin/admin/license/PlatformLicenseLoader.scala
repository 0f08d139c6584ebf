/*
 * Turns a signed license token from the configuration into the License that gates console
 * features. validate checks the token's ES256 signature against a PEM public key and reads the
 * payload's "v" version field. It then decodes the payload into a ParsedLicense and maps that
 * through License.fromLicense into limits, and any failure along the way becomes a LicenseInvalid
 * rather than an error. licenseStatusLayer runs validate when a token is configured and otherwise
 * yields the free license. licenseLayer needs that LicenseStatus, falls back to free on an invalid
 * status, and logs how long the chosen license lasts.
 */
package io.alrelin.admin.license

import io.circe.derivation.{Configuration, ConfiguredDecoder}
import io.circe.parser.decode
import io.circe.syntax.*
import io.circe.{Decoder, Json}
import io.alrelin.admin.license.License.free
import io.alrelin.config.input.{LicenseJwt, MinimalConfiguration}
import io.alrelin.core.domain.license.LicensePlanName
import io.alrelin.core.domain.license.LicensePlanName.{Enterprise, Free, Trial}
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import pdi.jwt.{JwtAlgorithm, JwtCirce, JwtClaim, JwtOptions}
import zio.{Clock, ZIO, ZLayer}

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}
import java.util.Locale

object PlatformLicenseLoader {

  /**
   * Version 1 payload: features holds raw JSON values, and fromLicense reads only the
   * topic.service.enable boolean from them.
   */
  final case class LicenseJsonV1Claim(plan: String, features: Map[String, Json])

  object LicenseJsonV1Claim {
    implicit val decoder: Decoder[LicenseJsonV1Claim] = ConfiguredDecoder.derived(using Configuration.default)
  }

  /**
   * Version 2 payload: deal maps limit keys to counts and may be absent, which leaves License with
   * an empty deal.
   */
  final case class LicenseJsonV2Claim(plan: String, deal: Option[Map[String, Int]])

  object LicenseJsonV2Claim {
    implicit val decoder: Decoder[LicenseJsonV2Claim] = ConfiguredDecoder.derived(using Configuration.default)
  }

  /**
   * PEM key that licenseStatusLayer passes to validate for signature checks; validate itself takes
   * the key as a parameter.
   */
  private[license] val publicKey = """-----BEGIN PUBLIC KEY-----
                                     |MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEMOpFpNv+/ef7vpXFbNUzSVl8KT1Z
                                     |IyvNrKG8+ZN9zib4XaqAeLADdLW2y3jNIYwnGquknEI30pxcz3/LQhwpGg==
                                     |-----END PUBLIC KEY-----""".stripMargin('|')

  /**
   * Never fails: any signature, decoding, version or mapping failure is caught at the end and
   * returned as LicenseInvalid, carrying the token and the cause.
   */
  def validate(token: NonEmptyString, publicKey: String): ZIO[Any, Nothing, LicenseStatus] = {
    val algo    = JwtAlgorithm.ES256
    // Expiration checking is turned off, so an expired token still decodes; expiry is only
    // reported later by printValidity.
    val options = JwtOptions.DEFAULT.copy(expiration = false)

    // Reads the version from the raw JSON first, then decodes the whole payload again with the
    // claim type for that version.
    def parseClaims(claims: JwtClaim): ZIO[Any, Exception, LicenseValid] =
      (for {
        json <- ZIO.fromEither(decode[Json](claims.content))
        v    <- ZIO.fromEither(json.hcursor.get[Int]("v"))
        // A bad v1 or v2 payload (wrong shape, unknown plan, missing subject) is logged and
        // becomes InvalidLicense, which fromLicense turns into a Left, so it still ends as
        // LicenseInvalid; an unknown version fails directly.
        parsed <- v match {
          case 1 =>
            (for {
              parsedClaims <- ZIO.fromEither(decode[LicenseJsonV1Claim](claims.content))
              plan         <- ZIO.fromEither(LicensePlanName.withNameEither(parsedClaims.plan))
              subject      <- ZIO.fromEither(claims.subject.toRight("Missing subject claim in license"))
            } yield ValidLicenseV1(
              plan,
              subject,
              claims.issuedAt.map(Instant.ofEpochSecond),
              claims.expiration.map(Instant.ofEpochSecond),
              parsedClaims.features
            )).catchAll(t => ZIO.logError(s"license invalid because of $t").as(InvalidLicense))
          case 2 =>
            (for {
              json    <- ZIO.fromEither(decode[LicenseJsonV2Claim](claims.content))
              plan    <- ZIO.fromEither(LicensePlanName.withNameEither(json.plan))
              subject <- ZIO.fromEither(claims.subject.toRight("Missing subject claim in license"))
            } yield ValidLicenseV2(
              plan,
              subject,
              claims.issuedAt.map(Instant.ofEpochSecond),
              claims.expiration.map(Instant.ofEpochSecond),
              json.deal
            )).catchAll(t => ZIO.logError(s"license invalid because of $t").as(InvalidLicense))
          case _ => ZIO.fail(new Exception(s"Unsupported license version $v"))
        }
        _    <- ZIO.logDebug(s"License parsed : $parsed")
        parsed <- ZIO.fromEither[Exception, License](License.fromLicense(parsed))
      } yield LicenseValid(parsed))

    ((for {
      javaClock <- Clock.javaClock
      // A bad signature, a different algorithm or a malformed token makes the Try fail here,
      // before any claim is read.
      claims    <- ZIO.fromTry(JwtCirce(javaClock).decode(token, publicKey, Seq(algo), options))
      license   <- parseClaims(claims)
    } yield license)
      .catchAll(t => ZIO.succeed(LicenseInvalid(token, t))))
  }

  val licenseStatusLayer: ZLayer[MinimalConfiguration, Nothing, LicenseStatus] =
    ZLayer(for {
      config <- ZIO.service[MinimalConfiguration]
      // validate cannot fail, so orElse only takes over when config.license is None.
      license <- ZIO
        .fromOption(config.license)
        .flatMap((x: LicenseJwt) => validate(x.value, publicKey))
        .orElse(ZIO.logInfo("No license found, fallback to free").as(LicenseValid(free)))
    } yield license)

  val licenseLayer: ZLayer[LicenseStatus, Nothing, License] =
    ZLayer(
      ZIO
        .service[LicenseStatus]
        .flatMap {
          case LicenseValid(license)    => ZIO.succeed(license)
          // An invalid token does not stop the layer; the free license is used instead and the
          // cause is logged.
          case LicenseInvalid(_, error) =>
            ZIO.logError(s"License invalid.\n\tCause: ${error.getMessage}").as(free)
        }
        .flatMap(license => Clock.instant.flatMap(now => ZIO.logInfo(License.printValidity(license, now)).map(_ =>
          license)))
    )
}

sealed trait ParsedLicense {
  def expiredAt: Option[Instant]
  /**
   * No expiry means valid for any date; otherwise the expiry must be strictly after until, so an
   * expiry equal to until counts as invalid.
   */
  def isValid(until: Instant): Boolean = expiredAt.forall(_.isAfter(until))
}

final case class ValidLicenseV2(
    plan: LicensePlanName,
    organization: String,
    startedAt: Option[Instant],
    expiredAt: Option[Instant],
    deal: Option[Map[String, Int]]
) extends ParsedLicense

final case class ValidLicenseV1(
    plan: LicensePlanName,
    organization: String,
    startedAt: Option[Instant],
    expiredAt: Option[Instant],
    features: Map[String, Json]
) extends ParsedLicense

case object InvalidLicense extends ParsedLicense {
  override val expiredAt: Option[Instant]       = None
  /**
   * Invalid for every date, whatever expiredAt says.
   */
  override def isValid(until: Instant): Boolean = false
}

/**
  * @param plan               name of the plan this license is giving access to.
  * @param organization       name of the organization this license is valid for
  * @param expiredAt          datetime at which this license will be expired
  * @param limits             limits what the user can do with this instance of the console.
  * @param deal               the deal negotiated for this license
  */
final case class License(
    version: Int,
    plan: LicensePlanName,
    organization: String,
    expiredAt: Option[Instant],
    startedAt: Option[Instant],
    limits: LicenseLimitV2,
    deal: Map[String, Int]
) {
  /**
   * True when there is no masking limit or a positive one: free (limit 1) and unlimited (no limit)
   * both enable it, and only a limit of 0 or less disables it.
   */
  lazy val isDataMaskingEnabled: Boolean =
    limits.dataMaskingPoliciesLimit.forall(_ > 0)
}

object License {

  private val humanDateTimeFormatter =
    // Formats in the JVM's default time zone, so logged dates depend on the host's zone setting.
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withLocale(Locale.ENGLISH).withZone(ZoneId.systemDefault());

  val free: License = License(
    version = 2,
    plan = Free,
    organization = "default",
    startedAt = None,
    expiredAt = None,
    limits = LicenseLimitV2.free,
    deal = Map.empty
  )

  /**
   * Enterprise license with groups enabled and every numeric limit set to None, meaning no cap,
   * and no expiry.
   */
  val unlimited: License = License(
    version = 2,
    plan = Enterprise,
    organization = "default",
    startedAt = Some(Instant.EPOCH),
    expiredAt = None,
    limits = LicenseLimitV2(
      usersLimit = None,
      rbacGroupEnabled = true,
      monitoringAlertsCustomLimit = None,
      consoleConnectRestartsLimit = None,
      auditDaysLimit = None,
      dataMaskingPoliciesLimit = None,
      applicationsLimit = None
    ),
    deal = Map.empty
  )

  def fromLicense(license: ParsedLicense): Either[Exception, License] = license match {

    // Only Enterprise and Trial plans get these limits; any other plan falls to the last case and
    // becomes the free license.
    case ValidLicenseV1(plan @ (Enterprise | Trial), organization, startedAt, expiredAt, features) =>
      Right(
        License(
          version = 1,
          plan = plan,
          organization = organization,
          startedAt = startedAt,
          expiredAt = expiredAt,
          limits = LicenseLimitV2(
            usersLimit = None,
            rbacGroupEnabled = true,
            monitoringAlertsCustomLimit = None,
            consoleConnectRestartsLimit = None,
            auditDaysLimit = None,
            dataMaskingPoliciesLimit = None,
            applicationsLimit = features.get("topic.service.enable").flatMap(_.as[Boolean].toOption) match {
              // Example: topic.service.enable set to true gives unlimited applications, while
              // false, a missing key or a non-boolean value gives 2.
              case Some(true) => None
              case _          => Some(2)
            }
          ),
          deal = Map.empty
        )
      )

    // The users limit comes straight from the deal's console.users.limit entry, and no entry means
    // no cap.
    case ValidLicenseV2(plan @ (Enterprise | Trial), organization, startedAt, expiredAt, deal) =>
      Right(
        License(
          version = 2,
          plan = plan,
          organization = organization,
          startedAt = startedAt,
          expiredAt = expiredAt,
          limits = LicenseLimitV2(
            usersLimit = deal.flatMap(_.get("console.users.limit")),
            rbacGroupEnabled = true,
            monitoringAlertsCustomLimit = None,
            consoleConnectRestartsLimit = None,
            auditDaysLimit = None,
            dataMaskingPoliciesLimit = None,
            applicationsLimit = deal.flatMap(_.get("governance.clusters.limit")) match {
              // Example: governance.clusters.limit of 3 gives unlimited applications, while 0, a
              // negative value or no key gives 2; the count itself is not carried into the limit.
              case None                                     => Some(2)
              case Some(clustersLimit) if clustersLimit < 1 => Some(2)
              case _                                        => None
            }
          ),
          deal = deal.getOrElse(Map.empty)
        )
      )

    case InvalidLicense => Left(new Exception("Invalid license"))
    // Reached by V1 or V2 licenses whose plan is neither Enterprise nor Trial, such as Free.
    case _              => Right(free)
  }

  def printValidity(license: License, now: Instant): String = {
    val validity = license.expiredAt match
      // Expired only when strictly before now, so an expiry equal to now is still reported as
      // "valid until".
      case Some(expiredAt) if expiredAt.isBefore(now) => s"expired since ${humanDateTimeFormatter.format(expiredAt)}"
      case Some(expiredAt)                            => s"valid until ${humanDateTimeFormatter.format(expiredAt)}"
      case None                                       => "unlimited"
    // Example: a version 2 license with no expiry produces a line ending in "v2 is unlimited".
    s"License ${license.plan} v${license.version} is $validity"
  }

}

final case class LicenseLimitV2(
    usersLimit: Option[Int],
    // user group feature
    rbacGroupEnabled: Boolean,
    monitoringAlertsCustomLimit: Option[Int],
    consoleConnectRestartsLimit: Option[Int],
    auditDaysLimit: Option[Int],
    // data masking feature
    dataMaskingPoliciesLimit: Option[Int],
    // None for unlimited
    applicationsLimit: Option[Int]
) {
  /**
   * Serialises the limits as JSON values for display, with each None becoming JSON null.
   */
  def toMap =
    Map(
      "userLimit"                   -> usersLimit.asJson,
      "rbacGroupEnabled"            -> Json.fromBoolean(rbacGroupEnabled),
      "monitoringAlertsCustomLimit" -> monitoringAlertsCustomLimit.asJson,
      "consoleConnectRestartsLimit" -> consoleConnectRestartsLimit.asJson,
      "auditDaysLimit"              -> auditDaysLimit.asJson,
      "dataMaskingPoliciesLimit"    -> dataMaskingPoliciesLimit.asJson,
      "applicationsLimit"           -> applicationsLimit.asJson
    )
}

object LicenseLimitV2 {
  /**
   * Limits used without a valid Enterprise or Trial license: groups off, users uncapped, two
   * applications and alerts, and one connect restart, audit day and masking policy.
   */
  val free = LicenseLimitV2(
    usersLimit = None,
    rbacGroupEnabled = false,
    monitoringAlertsCustomLimit = Some(2),
    consoleConnectRestartsLimit = Some(1),
    auditDaysLimit = Some(1),
    dataMaskingPoliciesLimit = Some(1),
    applicationsLimit = Some(2)
  )
}

/**
 * Result of validate; the invalid case keeps the raw token and the cause so that licenseLayer can
 * log it.
 */
sealed trait LicenseStatus

final case class LicenseValid(license: License)                             extends LicenseStatus
final case class LicenseInvalid(token: String, error: Throwable) extends LicenseStatus
