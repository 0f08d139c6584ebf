/*
 * Describes the startup configuration and decodes it with circe, filling left-out keys from field
 * defaults and rejecting a configuration whose encryption key is not the base64 of 32 bytes.
 */
package io.alrelin.config

import io.alrelin.config.ConfigJson.given
import io.alrelin.config.admin.configs.{AuditLogConfig, OidcConfig}
import io.alrelin.config.input.{ConsoleConfig, LicenseJwt, MinimalConfiguration}
import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder

import java.util.Base64
import scala.util.Try

/** Everything the program reads at start, from one YAML file. */
final case class AdminConfig(
    database: DatabaseConfig,
    httpPort: Int = 8080,
    /** The base64 of a 32-byte AES-256 key: the key of EncryptionClient.live. */
    encryptionKey: String,
    oidc: OidcConfig,
    auditLog: AuditLogConfig,
    featureFlags: FeatureFlags = FeatureFlags(),
    modules: ModuleEnable = ModuleEnable(),
    enableProductMetrics: EnableProductMetrics = EnableProductMetrics(false),
    console: ConsoleConfig,
    license: Option[LicenseJwt] = None,
    alerting: AlertingConfig = AlertingConfig()
) {
  def minimalConfiguration: MinimalConfiguration = MinimalConfiguration(license)
}

object AdminConfig {
  /**
   * Bad base64 gives false instead of an exception; 44 characters with one '=' decode to 32 bytes
   * and pass, a 16-byte key fails.
   */
  private def isAes256Key(key: String): Boolean = Try(Base64.getDecoder.decode(key).length == 32).getOrElse(false)

  implicit val decoder: Decoder[AdminConfig] =
    // The check runs only once every field has decoded, so a missing field is reported before a
    // bad key.
    ConfiguredDecoder.derived[AdminConfig].ensure(config => isAes256Key(config.encryptionKey), "encryptionKey must be the base64 of 32 bytes")
}

/** The PostgreSQL database: JDBC url and credentials. */
final case class DatabaseConfig(url: String, user: String, password: String)

object DatabaseConfig {
  implicit val decoder: Decoder[DatabaseConfig] = ConfiguredDecoder.derived
}
