package io.alrelin.admin.domain.models

import doobie.{Meta, Read}
import doobie.postgres.implicits.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

import java.time.Instant

import Certificate.*

/** A trusted X.509 certificate of an organization (a row of `cdk_admin.certificates`). */
final case class Certificate(
    id: CertificateId,
    organizationId: OrganizationId,
    encoded: Encoded,
    version: Version,
    serialNumber: SerialNumber,
    issuerDn: IssuerDN,
    subjectDn: SubjectDN,
    notBefore: NotBefore,
    notAfter: NotAfter
) {
  def issuerDN: IssuerDN   = issuerDn
  def subjectDN: SubjectDN = subjectDn
}

object Certificate {

  /** The database id. */
  object CertificateId extends Subtype[Int] with ExtendedSub[Int]
  type CertificateId = CertificateId.Type

  /** The certificate in PEM form. */
  object Encoded extends Subtype[String] with ExtendedSub[String]
  type Encoded = Encoded.Type

  /** The X.509 version. */
  object Version extends Subtype[Int] with ExtendedSub[Int]
  type Version = Version.Type

  /** The serial number; stored as base-10 text. */
  object SerialNumber extends Subtype[BigInt] with ExtendedSub[BigInt] {
    implicit val meta: Meta[SerialNumber] =
      Meta[String].tiemap(s => scala.util.Try(unsafe(BigInt(s, 10))).toEither.left.map(_.getMessage))(_.toString)
  }
  type SerialNumber = SerialNumber.Type

  /** The issuer distinguished name. */
  object IssuerDN extends Subtype[String] with ExtendedSub[String]
  type IssuerDN = IssuerDN.Type

  /** The subject distinguished name. */
  object SubjectDN extends Subtype[String] with ExtendedSub[String]
  type SubjectDN = SubjectDN.Type

  /** Start of the validity period. */
  object NotBefore extends Subtype[Instant] with ExtendedSub[Instant]
  type NotBefore = NotBefore.Type

  /** End of the validity period. */
  object NotAfter extends Subtype[Instant] with ExtendedSub[Instant]
  type NotAfter = NotAfter.Type

  /** The password of a JKS trust store. */
  object JksPassword extends Subtype[String] with ExtendedSub[String]
  type JksPassword = JksPassword.Type

  /** Builds a certificate from the raw values read off a decoded X.509 certificate. */
  def apply(
      id: Int,
      organizationId: Int,
      encoded: String,
      version: Int,
      serialNumber: java.math.BigInteger,
      issuer: String,
      subject: String,
      notValidBefore: Instant,
      notValidAfter: Instant
  ): Certificate =
    new Certificate(
      CertificateId(id),
      OrganizationId(organizationId),
      Encoded(encoded),
      Version(version),
      SerialNumber(BigInt(serialNumber)),
      IssuerDN(issuer),
      SubjectDN(subject),
      NotBefore(notValidBefore),
      NotAfter(notValidAfter)
    )

  implicit val read: Read[Certificate] = Read.derived
}
