/*
 * Checks a presented audit-log key against the configured key and supplies that checker as a ZIO
 * layer built from the config service.
 */
package io.alrelin.audit.auth

import cats.implicits.catsSyntaxEq
import io.alrelin.auditlog.domain.AuditLogKey
import io.alrelin.config.admin.configs.AuditLogConfig
import zio._

final class AuditLogKeyValidator(config: AuditLogConfig) extends KeyValidator[AuditLogKey] {
  override def validate(key: AuditLogKey): UIO[Boolean] =
    ZIO.succeed {
      // Compares with the cats Eq instance for AuditLogKey; a mismatch yields false, never an
      // error.
      config.key === key
    }
}

object AuditLogKeyValidator {
  val layer: URLayer[AuditLogConfig, KeyValidator[AuditLogKey]] =
    ZLayer(ZIO.service[AuditLogConfig].map(new AuditLogKeyValidator(_)))
}
