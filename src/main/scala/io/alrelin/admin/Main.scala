/*
 * Starts the admin server and also writes its OpenAPI file at build time. run takes the config
 * file path from the first argument and parses the YAML into an AdminConfig. It builds the service
 * layers from that config, runs InitializationService, and then serves the endpoints plus the
 * Redoc routes on the configured port. The data source layer opens a Hikari pool and migrates it
 * before any repository gets it. GenerateOpenApi documents the same endpoints function, called
 * with default FeatureFlags instead of configured ones.
 */
package io.alrelin.admin

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import io.alrelin.admin.api.auth.{AuthService, JwtAuthService}
import io.alrelin.admin.api.common.LoggingSegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationCheckerLive
import io.alrelin.admin.api.server.{AdminServer, RedocUIRoutes}
import io.alrelin.admin.license.{License, LicenseStatus, PlatformLicenseLoader}
import io.alrelin.admin.repository.{ApplicationInstancePermissionRepository, ApplicationInstanceRepository, ApplicationPolicyRepository}
import io.alrelin.admin.repository.postgres.*
import io.alrelin.admin.roles.RoleService
import io.alrelin.admin.service.*
import io.alrelin.admin.service.crypto.ApiKeyGenerator
import io.alrelin.alerting.service.AlertingService
import io.alrelin.alerting.slack.service.SlackConfigService
import io.alrelin.alerting.teams.service.TeamsConfigService
import io.alrelin.datamasking.service.PolicyService
import io.alrelin.audit.auth.AuditLogKeyValidator
import io.alrelin.audit.repository.PostgresEventRepository
import io.alrelin.audit.service.AuditLogService
import io.alrelin.config.{AdminConfig, FeatureFlags}
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.core.service.password.PasswordHashingService
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.v3.repository.RoleRepository
import io.alrelin.database.schemas.{AdminDataSource, AuditLogDataSource}
import org.flywaydb.core.Flyway
import sttp.apispec.openapi.Info
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import sttp.tapir.ztapir.ZServerEndpoint
import zio.*
import zio.http.Server

import java.nio.file.{Files, Paths}
import javax.sql.DataSource

/** The admin and API server: `Main <config.yaml>`. */
object Main extends ZIOAppDefault {

  /** Applies the SQL migrations and the Java ones of db.migration.admin to the admin schema. */
  def migrate(dataSource: DataSource): Task[Unit] = ZIO.attemptBlocking {
    // cdk_admin is both the managed schema and the default one, and scripts come from
    // classpath:db/migration. A failed migration throws inside attemptBlocking, so it becomes a
    // failure of the Task.
    Flyway
      .configure()
      .dataSource(dataSource)
      .schemas("cdk_admin")
      .defaultSchema("cdk_admin")
      .locations("classpath:db/migration")
      .load()
      .migrate()
  }.unit

  /**
   * The file is read on the blocking pool. Its YAML is parsed into JSON and then decoded as
   * AdminConfig. A missing file, invalid YAML or a decoding error each fails the Task.
   */
  def readConfig(path: String): Task[AdminConfig] =
    ZIO.attemptBlocking(Files.readString(Paths.get(path))).flatMap(text => ZIO.fromEither(io.circe.yaml.parser.parse(text).flatMap(_.as[AdminConfig])))

  /** The connection pool of the configured database, migrated before use. */
  val dataSource: RLayer[AdminConfig, DataSource] = ZLayer.scoped {
    // The pool is acquired inside the layer's scope and closed when that scope ends, even when the
    // migration below fails.
    for {
      config <- ZIO.serviceWith[AdminConfig](_.database)
      ds <- ZIO.fromAutoCloseable(ZIO.attempt {
              val hikari = new HikariConfig()
              hikari.setJdbcUrl(config.url)
              hikari.setUsername(config.user)
              hikari.setPassword(config.password)
              new HikariDataSource(hikari)
            })
      // Migrating here means no service built on this layer can see the pool before the schema is
      // up to date.
      _ <- migrate(ds)
    } yield ds
  }

  val dataSources: RLayer[AdminConfig, AdminDataSource & AuditLogDataSource] =
    // Both wrappers hold the same pool, so admin and audit log repositories share one set of
    // connections and one migrated database.
    dataSource >>> ZLayer.fromZIOEnvironment(ZIO.serviceWith[DataSource](ds => ZEnvironment(AdminDataSource(ds), AuditLogDataSource(ds))))

  val license: URLayer[AdminConfig, LicenseStatus & License] =
    // The minimal configuration feeds the status loader. Using >+> keeps LicenseStatus in the
    // output next to License instead of consuming it.
    ZLayer.fromFunction((c: AdminConfig) => c.minimalConfiguration) >>> PlatformLicenseLoader.licenseStatusLayer >+> PlatformLicenseLoader.licenseLayer

  /**
   * The environment every served endpoint and the startup initialization need.
   */
  type AppEnv = AdminServer.AdminAppEnv & InitializationService

  /** Every Live layer of the program, from the config. */
  val services: RLayer[AdminConfig, AppEnv] = ZLayer.makeSome[AdminConfig, AppEnv](
    dataSources,
    license,
    ZLayer.fromFunction((c: AdminConfig) => c.oidc),
    ZLayer.fromFunction((c: AdminConfig) => c.console),
    ZLayer.fromFunction((c: AdminConfig) => EncryptionClient.live(c.encryptionKey): EncryptionClient),
    PostgresUserRepository.layer,
    PostgresOrganizationRepository.layer,
    PostgresGroupRepository.layer,
    PostgresUserGroupRepository.layer,
    PostgresUserOrganizationRepository.layer,
    PostgresKafkaClusterRepository.layer,
    PostgresCertificateRepository.layer,
    PostgresAuditLogEventRepository.layer,
    PostgresEventRepository.layer,
    PasswordHashingService.live,
    PlatformPermissionService.live,
    PlatformLicenseService.live,
    AuditLogService.layer,
    RbacService.live,
    CheckAccess.live,
    KafkaClusterService.live,
    MemberPermissionInit.live,
    UserService.live,
    GroupService.live,
    OrganizationService.live,
    UserOrganizationService.live,
    DeletionService.live,
    AddUserToOrganizationService.onPremiseLayer,
    InitializationService.onPrem,
    OnboardingServiceLive.layer,
    JwtAuthService.layer,
    ApiKeyGenerator.live,
    PostgresTokenRepository.layer,
    TokenService.live,
    AuthenticationCheckerLive.layer,
    ZLayer.fromFunction((c: AdminConfig) => c.alerting),
    PostgresAlertingMediumRepository.layer,
    SlackConfigService.live,
    TeamsConfigService.live,
    AlertingService.live,
    PolicyService.live,
    CertificateService.live,
    LoggingSegmentInterceptorService.layer,
    PostgresApplicationInstanceRepository.layer.map(e => ZEnvironment[ApplicationInstanceRepository](e.get)),
    ZLayer.fromFunction((c: AdminConfig) => c.featureFlags),
    ZLayer.fromFunction((c: AdminConfig) => c.modules),
    ZLayer.fromFunction((c: AdminConfig) => c.enableProductMetrics),
    ZLayer.fromFunction((c: AdminConfig) => c.auditLog),
    AuditLogKeyValidator.layer,
    PostgresLabelColorRepository.layer,
    RoleRepository.live,
    RoleService.layer,
    PostgresApplicationRepository.layer,
    PostgresApplicationPolicyRepository.layer.map(e => ZEnvironment[ApplicationPolicyRepository](e.get)),
    PostgresApplicationInstancePermissionRepository.layer.map(e => ZEnvironment[ApplicationInstancePermissionRepository](e.get)),
    PostgresApplicationGroupRepository.layer
  )

  /** The endpoints the program serves, and documents in the OpenAPI file written at build time. */
  def endpoints(featureFlags: FeatureFlags): List[ZServerEndpoint[AppEnv, Any]] =
    // Internal endpoints come first. The public list depends on the feature flags, so different
    // flags can change which routes are served.
    AdminServer.internalEndpoints[AppEnv] ++ AdminServer.publicEndpoints[AppEnv](featureFlags)

  /**
   * This relative path is read by the Redoc routes at runtime, and GenerateOpenApi writes it under
   * target/classes by default.
   */
  val openApiFile = "openapi/admin.yaml"

  def run: ZIO[ZIOAppArgs & Scope, Any, Any] =
    for {
      args   <- ZIOAppArgs.getArgs
      // Only the first argument is used. With none, the program fails with the usage message
      // before any layer is built.
      path   <- ZIO.fromOption(args.headOption).orElseFail(new IllegalArgumentException("usage: Main <config.yaml>"))
      config <- readConfig(path)
      // The Redoc routes publish the prebuilt file and are not part of the documented endpoint
      // list.
      served  = endpoints(config.featureFlags) ++ RedocUIRoutes[AppEnv, Any]("admin", openApiFile)
      // Initialization finishes before the log line and the server start, so a failed
      // initialization stops the server from ever listening. The config is turned into a layer and
      // fed to services, next to a server bound to the configured port.
      _ <- (ZIO.serviceWithZIO[InitializationService](_.run) *>
             ZIO.logInfo(s"Admin server listening on port ${config.httpPort}") *>
             Server.serve(ZioHttpInterpreter().toHttp(served)))
             .provideLayer((ZLayer.succeed(config) >>> services) ++ Server.defaultWithPort(config.httpPort))
    } yield ()
}

/** Writes the OpenAPI file of the served endpoints (run at build time): `GenerateOpenApi <output path>`. */
object GenerateOpenApi {
  def main(args: Array[String]): Unit = {
    // With no argument, the file lands where the runtime Redoc routes expect it on the classpath.
    val path = java.nio.file.Paths.get(args.headOption.getOrElse(s"target/classes/${Main.openApiFile}"))
    java.nio.file.Files.createDirectories(path.getParent)
    // Default FeatureFlags decide which public endpoints the generated document contains.
    RedocUIRoutes.generateOpenApiFile(path, Main.endpoints(FeatureFlags()), Info("Admin API", "1.0"), Nil, Nil)
  }
}
