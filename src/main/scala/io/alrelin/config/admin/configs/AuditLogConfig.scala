package io.alrelin.config.admin.configs

import io.alrelin.auditlog.domain.AuditLogKey
import io.alrelin.config.ConfigJson.given
import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder

/** The key that callers of the audit-log endpoints must present. */
final case class AuditLogConfig(key: AuditLogKey)

object AuditLogConfig {
  implicit val decoder: Decoder[AuditLogConfig] = ConfiguredDecoder.derived
}
