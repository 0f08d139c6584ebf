package io.alrelin.admin.domain.models

import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.Schema

/** Outcome of a TLS handshake test against a host, with the organization's certificates. */
sealed trait TlsStatus extends EnumEntry

object TlsStatus extends Enum[TlsStatus] with CirceEnum[TlsStatus] {
  override val values: IndexedSeq[TlsStatus] = findValues

  /** JSON bodies carry it by name. */
  implicit val schema: Schema[TlsStatus] = sttp.tapir.codec.enumeratum.schemaForEnumEntry[TlsStatus](using this)

  /** The handshake succeeded and the server certificate was trusted. */
  case object CheckedCertificate   extends TlsStatus
  /** The server speaks TLS but its certificate is not trusted. */
  case object UncheckedCertificate extends TlsStatus
  /** The server does not speak TLS. */
  case object TlsNotSupported      extends TlsStatus
  /** The host could not be reached. */
  case object UnreachableTarget    extends TlsStatus
  /** Any other failure. */
  case object UnexpectedStatus     extends TlsStatus
}
