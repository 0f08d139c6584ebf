package io.alrelin.auditlog.domain

import cats.Eq
import io.alrelin.devtools.api.common.types.extensions.Extended
import zio.prelude.Newtype

import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest

/** The shared secret that callers of the audit log API present (set in the audit log configuration). */
object AuditLogKey extends Newtype[String] with Extended[String] {

  /** Compares in constant time, so that the comparison does not reveal how much of a key is right. */
  implicit val eq: Eq[AuditLogKey] =
    Eq.instance((a, b) => MessageDigest.isEqual(unwrap(a).getBytes(UTF_8), unwrap(b).getBytes(UTF_8)))
}
type AuditLogKey = AuditLogKey.Type
