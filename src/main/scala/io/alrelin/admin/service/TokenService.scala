/*
 * Issues, lists, deletes and validates API tokens of two kinds: organization-wide admin tokens and
 * tokens bound to one application instance. Each create, list or delete first checks the caller's
 * platform permissions through PlatformPermissionService, then works through TokenRepository.
 * Create and delete also record an audit event, and a failure to record it is ignored. The
 * repository receives only the key's hash, while the caller gets the public part back in
 * GeneratedToken. Validation rebuilds a SHA-256 hash from the presented "salt.key" string, looks
 * the token up by that hash and stamps its last-used time.
 */
package io.alrelin.admin.service

import io.circe.Json
import io.circe.syntax._
import io.alrelin.admin.domain.models.{ApiKey, GeneratedToken}
import io.alrelin.admin.service.TokenService._
import io.alrelin.admin.service.crypto.ApiKeyGenerator
import io.alrelin.audit.service.AuditLogService
import io.alrelin.auditlog.domain.{CreateEvent, EventType, ResourceId, Service}
import io.alrelin.admin.repository.{ApplicationInstanceRepository, KafkaClusterRepository, TokenRepository}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.Token.{AdminToken, ApplicationInstanceToken}
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.Check.that
import io.alrelin.core.service.platform.Resource.GovernanceApplication
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.core.v3.domain.Realm
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.libs.primitives.prelude.types.UserId
import zio.{Clock, IO, Random, URLayer, ZEnvironment, ZIO, ZLayer}

import java.security.MessageDigest
import java.util.{Base64, UUID}

trait TokenService {

  def createAdminToken(apiCaller: ApiCaller, name: String): zio.IO[TokenService.Forbidden, GeneratedToken]

  def createApplicationInstanceToken(
      apiCaller: ApiCaller,
      name: String,
      applicationInstanceName: ResourceName
  ): zio.IO[TokenServiceError, GeneratedToken]

  def listAdminToken(apiCaller: ApiCaller): ZIO[Any, TokenService.Forbidden, List[AdminToken]]

  def deleteToken(apiCaller: ApiCaller, tokenId: UUID): zio.IO[TokenServiceError, Unit]

  def validateToken(token: String): zio.IO[TokenServiceError, ApiCaller.Token]

  def listApplicationInstanceToken(
      apiCaller: ApiCaller,
      applicationInstanceName: ResourceName
  ): zio.IO[TokenServiceError, List[ApplicationInstanceToken]]

}

object TokenService {

  /**
   * Each subclass fixes the ConsoleErrorKind and title, and only the message varies per failure;
   * NotFound and ApplicationInstanceNotFound share the NotFound kind but differ in title.
   */
  sealed abstract class TokenServiceError(consoleErrorKind: ConsoleErrorKind, title: String, message: String)
      extends ConsoleError(consoleErrorKind, title, message)
  final case class NotFound(msg: String) extends TokenServiceError(ConsoleErrorKind.NotFound, "Not found", msg)
  final case class Malformed(msg: String)
      extends TokenServiceError(ConsoleErrorKind.BadRequest, "Invalid token", msg)
  final case class ApplicationInstanceNotFound(msg: String)
      extends TokenServiceError(ConsoleErrorKind.NotFound, "Application instance not found", msg)
  final case class Forbidden(msg: String) extends TokenServiceError(ConsoleErrorKind.Forbidden, "Forbidden", msg)

  /**
   * Resolves the collaborators from the environment and builds one TokenServiceLive from them; the
   * layer acquires no scoped resources of its own.
   */
  val live: URLayer[
    ApiKeyGenerator & TokenRepository & AuditLogService & ApplicationInstanceRepository & PlatformPermissionService &
      KafkaClusterRepository & UserService,
    TokenService
  ] =
    ZLayer.scoped {
      for {
        apiTokenGenerator             <- ZIO.service[ApiKeyGenerator]
        tokenRepository               <- ZIO.service[TokenRepository]
        auditLogService               <- ZIO.service[AuditLogService]
        applicationInstanceRepository <- ZIO.service[ApplicationInstanceRepository]
        platformPermissionService     <- ZIO.service[PlatformPermissionService]
        userService                   <- ZIO.service[UserService]
      } yield new TokenServiceLive(
        apiTokenGenerator,
        tokenRepository,
        auditLogService,
        applicationInstanceRepository,
        platformPermissionService,
        userService
      )
    }
}

final class TokenServiceLive(
    apiTokenGenerator: ApiKeyGenerator,
    tokenRepository: TokenRepository,
    auditLogService: AuditLogService,
    applicationInstanceRepository: ApplicationInstanceRepository,
    platformPermissionService: PlatformPermissionService,
    userService: UserService
) extends TokenService {

  /**
   * Algorithm name handed to MessageDigest.getInstance each time hash runs.
   */
  private val algorithm = "SHA-256"

  /**
   * The UUID, timestamp and key are drawn before the permission check, so a forbidden call still
   * consumes them without storing anything. The returned creation time is this early `now`, not a
   * value read back from the repository.
   */
  override def createAdminToken(apiCaller: ApiCaller, name: String): IO[Forbidden, GeneratedToken] =
    for {
      uuid   <- Random.nextUUID
      now    <- Clock.instant
      apiKey <- apiTokenGenerator.apiKey
      // unlessZIO fails with Forbidden only when hasAllPermissions yields false; errors raised by
      // the permission service itself become defects through orDie rather than typed failures.
      _ <- ZIO
        .fail(Forbidden("User does not have the required permissions to create a token"))
        .unlessZIO(
          that(apiCaller)
            .hasPermission(PlatformPermission.PlatformTokenCreate)
            .onResource(Resource.Platform)
            .hasAllPermissions()
            .orDie
            .provideEnvironment(ZEnvironment(platformPermissionService))
        )
      // May be None for non-user callers (see userIdFromApiCaller), and the token is then stored
      // without an owning user.
      userId <- userIdFromApiCaller(apiCaller)
      _      <- createAdminToken(apiCaller.organizationId, name, uuid, apiKey, userId)
      // The audit write runs after the token is persisted, and ignore drops its failure so token
      // creation still succeeds.
      _ <- auditLogService
        .create(
          CreateEvent(
            EventType.Admin.Token.Created,
            s"token $name created",
            Service.AdminPortal,
            apiCaller.organizationId,
            apiCaller.auditLogEmail,
            ResourceId.Admin.Token(uuid),
            List.empty,
            Some(Json.obj("name" -> name.asJson))
          )
        )
        .ignore
    } yield GeneratedToken(uuid, name, apiKey.publicPart, now)

  /**
   * Both branches look the caller up by auditLogEmail. For a User caller a missing user is treated
   * as impossible and becomes a defect. For any other caller, such as a token, the lookup error is
   * logged at debug level and turned into None.
   */
  private def userIdFromApiCaller(apiCaller: ApiCaller): ZIO[Any, Nothing, Option[UserId]] =
    apiCaller match {
      case _: User =>
        userService
          .findUserByEmail(apiCaller.auditLogEmail)
          .map(user => Some(user.id))
          .mapError(error => new RuntimeException(s"Logged user not found: ${error.message}"))
          .orDie
      case _ =>
        userService
          .findUserByEmail(apiCaller.auditLogEmail)
          .map(user => Some(user.id))
          .catchAll { error =>
            ZIO.logDebug(s"Logged user not found: ${error.message}").as(None)
          }
    }

  /**
   * Authorizes against the owning application (GovernanceApplication), not the instance itself.
   * tokenAction is spliced into the message, so "create" gives "...permissions to create a token
   * for this application instance". Permission-service errors become defects.
   */
  private def checkApplicationPermission(
      apiCaller: ApiCaller,
      applicationName: ResourceName,
      platformPermission: PlatformPermission,
      tokenAction: String
  ): IO[Forbidden, Unit] =
    ZIO
      .fail(Forbidden(s"User does not have the required permissions to $tokenAction a token for this application instance"))
      .unlessZIO(
        that(apiCaller)
          .hasPermission(platformPermission)
          .onResource(
            GovernanceApplication(applicationName)
          )
          .hasAllPermissions()
          .provideEnvironment(ZEnvironment(platformPermissionService))
          .orDie
      )
      .unit

  override def createApplicationInstanceToken(
      apiCaller: ApiCaller,
      name: String,
      applicationInstanceName: ResourceName
  ): IO[TokenServiceError, GeneratedToken] =
    for {
      uuid   <- Random.nextUUID
      now    <- Clock.instant
      apiKey <- apiTokenGenerator.apiKey
      // The instance is resolved within the caller's organization before any permission check, and
      // a missing one fails with ApplicationInstanceNotFound.
      applicationInstance <-
        applicationInstanceRepository
          .findByName(apiCaller.organizationId, applicationInstanceName)
          .someOrFail(ApplicationInstanceNotFound(s"Application instance $applicationInstanceName not found"))
      // Creating an instance token needs edit rights on the application that owns the instance.
      _      <- checkApplicationPermission(apiCaller, applicationInstance.application, PlatformPermission.GovernanceApplicationsEdit, "create")
      userId <- userIdFromApiCaller(apiCaller)
      // The token row is written first. The permission registration below then keys the grant by
      // the realm derived from the organization, the application, the instance name and the token
      // id as a string, and its failure becomes a defect.
      _      <- createApplicationInstanceToken(apiCaller.organizationId, name, applicationInstanceName, uuid, apiKey, userId)
      _ <- platformPermissionService
        .addApplicationInstanceToken(
          Realm.fromOrganizationId(apiCaller.organizationId),
          applicationInstance.application,
          applicationInstance.name,
          uuid.toString
        )
        .orDie
      _ <- auditLogService
        .create(
          CreateEvent(
            EventType.Admin.Token.Created,
            s"application instance token $name created for application instance $applicationInstanceName",
            Service.AdminPortal,
            apiCaller.organizationId,
            apiCaller.auditLogEmail,
            ResourceId.Admin.Token(uuid),
            List.empty,
            Some(
              Json.obj(
                "application_instance_name" -> applicationInstanceName.asJson,
                "name"                      -> name.asJson
              )
            )
          )
        )
        .ignore
    } yield GeneratedToken(uuid, name, apiKey.publicPart, now)

  /**
   * Only apiKey.hash reaches the repository; the plain key material stays in memory for the
   * response.
   */
  private def createAdminToken(
      organizationId: OrganizationId,
      name: String,
      uuid: UUID,
      apiKey: ApiKey,
      userId: Option[UserId]
  ): ZIO[Any, Nothing, AdminToken] = {
    tokenRepository.createAdminToken(uuid, organizationId, name, apiKey.hash, userId)

  }

  private def createApplicationInstanceToken(
      organizationId: OrganizationId,
      name: String,
      applicationInstanceName: ResourceName,
      uuid: UUID,
      apiKey: ApiKey,
      userId: Option[UserId]
  ): ZIO[Any, Nothing, ApplicationInstanceToken] = {
    tokenRepository.createApplicationInstanceToken(uuid, organizationId, applicationInstanceName, name, apiKey.hash, userId)

  }

  /**
   * Requires PlatformTokenRead on the platform resource, then returns every admin token the
   * repository finds for the caller's organization; *> skips the listing when the check fails.
   */
  override def listAdminToken(apiCaller: ApiCaller): ZIO[Any, TokenService.Forbidden, List[AdminToken]] =
    ZIO
      .fail(Forbidden("User does not have the required permissions to list tokens"))
      .unlessZIO(
        that(apiCaller)
          .hasPermission(PlatformPermission.PlatformTokenRead)
          .onResource(Resource.Platform)
          .hasAllPermissions()
          .orDie
          .provideEnvironment(ZEnvironment(platformPermissionService))
      ) *> tokenRepository.findAdminToken(apiCaller.organizationId)

  /**
   * A missing instance is reported here as NotFound, unlike create and delete, which use
   * ApplicationInstanceNotFound.
   */
  override def listApplicationInstanceToken(
      apiCaller: ApiCaller,
      applicationInstanceName: ResourceName
  ): IO[TokenServiceError, List[ApplicationInstanceToken]] = applicationInstanceRepository
    .findByName(apiCaller.organizationId, applicationInstanceName)
    .flatMap {
      case Some(appInstance) =>
        // Seeing tokens needs only read rights on the owning application; the listing is filtered
        // by the instance name as given.
        checkApplicationPermission(apiCaller, appInstance.application, PlatformPermission.GovernanceApplicationsRead, "see") *>
          tokenRepository.findApplicationInstanceToken(apiCaller.organizationId, Some(applicationInstanceName))
      case None => ZIO.fail(NotFound(s"Application instance $applicationInstanceName not found"))

    }

  /**
   * Runs in two phases: an authorization check chosen by the stored token's kind, then the
   * organization-scoped delete with an audit event.
   */
  override def deleteToken(apiCaller: ApiCaller, tokenId: UUID): IO[TokenServiceError, Unit] = {
    // The same error covers a token missing at lookup and a delete that reports nothing removed.
    val notFoundError = NotFound(s"Token $tokenId not found for organization ${apiCaller.organizationId}")

    val permissionCheck = for {
      // Looked up by id alone; the caller's organization only enters at the delete step below.
      token <- tokenRepository.find(tokenId)
      _ <- token match {
        case None => ZIO.fail(notFoundError)
        case Some(_: AdminToken) =>
          ZIO
            .fail(Forbidden("User does not have the required permissions to delete this token"))
            .unlessZIO(
              that(apiCaller)
                .hasPermission(PlatformPermission.PlatformTokenDelete)
                .onResource(Resource.Platform)
                .hasAllPermissions()
                .orDie
                .provideEnvironment(ZEnvironment(platformPermissionService))
            )
        // Authorization for an instance token goes through the application owning its stored
        // instance name. If that instance no longer exists in the caller's organization, the
        // delete is refused with ApplicationInstanceNotFound.
        case Some(instanceToken: ApplicationInstanceToken) =>
          for {
            appInstance <- applicationInstanceRepository
              .findByName(apiCaller.organizationId, instanceToken.applicationInstanceName)
              .someOrFail(ApplicationInstanceNotFound(s"Application instance ${instanceToken.applicationInstanceName} not found"))
            _ <- checkApplicationPermission(apiCaller, appInstance.application, PlatformPermission.GovernanceApplicationsEdit, "delete")
          } yield ()
      }
    } yield ()

    // *> ensures the delete runs only after the check succeeds. tap audits only when a name comes
    // back, and filterOrFail then turns a None into notFoundError, so an unmatched delete writes
    // no audit event.
    permissionCheck *>
      tokenRepository
        .delete(apiCaller.organizationId, tokenId)
        .tap {
          case Some(name) =>
            auditLogService
              .create(
                CreateEvent(
                  EventType.Admin.Token.Deleted,
                  s"token ${tokenId.toString} deleted",
                  Service.AdminPortal,
                  apiCaller.organizationId,
                  apiCaller.auditLogEmail,
                  ResourceId.Admin.Token(tokenId),
                  List.empty,
                  Some(Json.obj("name" -> name.asJson))
                )
              )
              .ignore
          case None => ZIO.unit
        }
        .filterOrFail(_.isDefined)(notFoundError)
        .unit
  }

  /**
   * Malformed input fails in computeHash before any repository access, and an unknown hash fails
   * with NotFound. The last-used update runs before the token is returned, so every successful
   * validation touches the repository twice.
   */
  override def validateToken(token: String): IO[TokenServiceError, ApiCaller.Token] = for {
    hash <- computeHash(token)
    foundToken <- tokenRepository
      .findByHash(hash)
      .someOrFail(NotFound(s"Token $token not found"))
    _ <- tokenRepository.updateLastTimeUsed(foundToken.id)
  } yield foundToken

  // The token is expected as "<base64 salt>.<base64 key>"
  private def computeHash(apiKey: String): IO[Malformed, String] = {
    ZIO
      .attempt {
        // A string with no dot throws on split(1), which attempt captures. With more than one dot,
        // only the first two segments are read and the rest are ignored.
        val split       = apiKey.split('.')
        val base64Salt  = split(0)
        val base64Key   = split(1)
        val decodedSalt = Base64.getDecoder.decode(base64Salt)
        val decodedKey  = Base64.getDecoder.decode(base64Key)

        hash(decodedSalt, decodedKey)
      }
      .flatMapError { e =>
        val msg = s"Error computing hash for token : ${e.getMessage}"
        ZIO.logDebugCause(msg, zio.Cause.fail(e)).as(Malformed(msg))
      }
  }

  private def hash(salt: Array[Byte], key: Array[Byte]): String = {
    // A new MessageDigest on each call keeps instances unshared, since a MessageDigest holds
    // mutable state.
    val messageDigest = MessageDigest.getInstance(algorithm)
    // The salt is fed before the key, so the digest covers salt followed by key. Swapping the
    // order would yield different hashes, and findByHash would no longer match.
    messageDigest.update(salt)
    val hash = messageDigest.digest(key)
    // A SHA-256 digest is 32 bytes, which standard Base64 encodes as 44 characters ending in one
    // '=' pad; this string is the lookup key passed to findByHash.
    Base64.getEncoder.encodeToString(hash)
  }
}
