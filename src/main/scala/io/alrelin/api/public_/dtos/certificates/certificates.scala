package io.alrelin.api.public_.dtos.certificates

import io.alrelin.admin.domain.models.{Certificate, TlsStatus}
import io.alrelin.admin.domain.models.Certificate.{CertificateId, JksPassword}
import io.circe.Codec
import sttp.tapir.Schema

import java.io.File
import java.time.Instant

/** A stored certificate as the API shows it: its identity and validity, not its PEM text. */
final case class DecodedCertificate(
    id: CertificateId,
    version: Int,
    serialNumber: String,
    issuerDN: String,
    subjectDN: String,
    notBefore: Instant,
    notAfter: Instant
) derives Codec.AsObject, Schema

object DecodedCertificate {
  def fromCertificate(certificate: Certificate): DecodedCertificate =
    DecodedCertificate(
      certificate.id,
      certificate.version,
      certificate.serialNumber.toString,
      certificate.issuerDN,
      certificate.subjectDN,
      certificate.notBefore,
      certificate.notAfter
    )
}

/** Text holding one or more PEM certificates. */
final case class CreateCertificatesRequest(input: String) derives Codec.AsObject, Schema

/** A PEM bundle, or a JKS trust store with its password. */
final case class CreateCertificatesFromFileRequest(file: sttp.model.Part[File], jksPassword: Option[JksPassword]) derives Schema

final case class TlsTestRequest(host: String, port: Int) derives Codec.AsObject, Schema

final case class TlsTestResponse(status: TlsStatus) derives Codec.AsObject, Schema
