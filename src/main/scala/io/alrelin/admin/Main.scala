package io.alrelin.admin

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import io.alrelin.admin.license.{License, LicenseStatus, PlatformLicenseLoader}
import io.alrelin.config.AdminConfig
import io.alrelin.config.input.MinimalConfiguration
import io.alrelin.database.schemas.{AdminDataSource, AuditLogDataSource}
import org.flywaydb.core.Flyway
import zio.*

import java.nio.file.{Files, Paths}
import javax.sql.DataSource

/** The admin and API server: `Main <config.yaml>`. */
object Main extends ZIOAppDefault {

  /** Applies the SQL migrations and the Java ones of db.migration.admin to the admin schema. */
  def migrate(dataSource: DataSource): Task[Unit] = ZIO.attemptBlocking {
    Flyway
      .configure()
      .dataSource(dataSource)
      .schemas("cdk_admin")
      .defaultSchema("cdk_admin")
      .locations("classpath:db/migration")
      .load()
      .migrate()
  }.unit

  def readConfig(path: String): Task[AdminConfig] =
    ZIO.attemptBlocking(Files.readString(Paths.get(path))).flatMap(text => ZIO.fromEither(io.circe.yaml.parser.parse(text).flatMap(_.as[AdminConfig])))

  /** The connection pool of the configured database, migrated before use. */
  val dataSource: RLayer[AdminConfig, DataSource] = ZLayer.scoped {
    for {
      config <- ZIO.serviceWith[AdminConfig](_.database)
      ds <- ZIO.fromAutoCloseable(ZIO.attempt {
              val hikari = new HikariConfig()
              hikari.setJdbcUrl(config.url)
              hikari.setUsername(config.user)
              hikari.setPassword(config.password)
              new HikariDataSource(hikari)
            })
      _ <- migrate(ds)
    } yield ds
  }

  val dataSources: RLayer[AdminConfig, AdminDataSource & AuditLogDataSource] =
    dataSource >>> ZLayer.fromZIOEnvironment(ZIO.serviceWith[DataSource](ds => ZEnvironment(AdminDataSource(ds), AuditLogDataSource(ds))))

  val license: URLayer[AdminConfig, LicenseStatus & License] =
    ZLayer.fromFunction((c: AdminConfig) => c.minimalConfiguration) >>> PlatformLicenseLoader.licenseStatusLayer >+> PlatformLicenseLoader.licenseLayer

  def run: ZIO[ZIOAppArgs & Scope, Any, Any] =
    for {
      args   <- ZIOAppArgs.getArgs
      path   <- ZIO.fromOption(args.headOption).orElseFail(new IllegalArgumentException("usage: Main <config.yaml>"))
      config <- readConfig(path)
      _ <- (ZIO.service[AdminDataSource] *> ZIO.service[AuditLogDataSource] *> ZIO.service[License] *> ZIO.logInfo("Admin server started") *> ZIO.never)
             .provide(ZLayer.succeed(config), dataSources, license)
    } yield ()
}
