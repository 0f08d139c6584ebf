/*
 * Turns X.509 certificates from byte streams, text or a JKS keystore into ZIO effects, writes them
 * back as PEM text, and maps them to and from the Certificate domain model. Decoding failures stay
 * in the Task's error channel, while encoding failures become the exception message in a Left.
 * x509ToCertificate stores the PEM produced by encode, and certificateToX509 reads that same text
 * back through decode.
 */
package io.alrelin.admin.service

import java.io.{ByteArrayInputStream, InputStream, StringWriter}
import java.nio.charset.{Charset, StandardCharsets}
import java.security.KeyStore
import java.security.cert.{CertificateFactory, X509Certificate}
import java.util.Base64

import io.alrelin.admin.domain.models.Certificate
import zio.{IO, Task, ZIO}

import scala.jdk.CollectionConverters._
import scala.util.Try

/** Adapter to parse, convert and decode X.509 certificates
  */
object CertificateCodec {

  val TruststoreType = "JKS"

  val CertificateType = "X.509"

  /**
   * A certificate the factory parses but that is not an X509Certificate fails with
   * IllegalArgumentException through collect.
   */
  def decode(is: InputStream): Task[X509Certificate] =
    ZIO
      .attempt(CertificateFactory.getInstance(CertificateType).generateCertificate(is))
      .collect(new IllegalArgumentException(s"The provided certificate is not of type X.509")) { case x: X509Certificate => x }

  def decode(text: String, charset: Charset): Task[X509Certificate] =
    decode(new ByteArrayInputStream(text.getBytes(charset)))

  /**
   * Aliases whose certificate is not an X509Certificate, including a null result, are left out of
   * the map.
   */
  def decodeJks(is: InputStream, password: String): Task[Map[String, X509Certificate]] =
    ZIO
      .attempt(KeyStore.getInstance(TruststoreType))
      .tap(ks => ZIO.attempt(ks.load(is, password.toCharArray)))
      .map { ks =>
        ks.aliases()
          .asScala
          .toList
          .map(alias => alias -> ks.getCertificate(alias))
          .collect { case (alias, c: X509Certificate) => alias -> c }
          .toMap
      }

  def encode(cert: X509Certificate): Either[String, String] =
    Try {
      val writer = new StringWriter()
      writer.write("-----BEGIN CERTIFICATE-----\n")
      // Breaks the Base64 text after every 64 characters, so 130 characters become lines of 64, 64
      // and 2.
      writer.write(Base64.getEncoder.encodeToString(cert.getEncoded).replaceAll("(.{64})", "$1\n"))
      writer.write("\n-----END CERTIFICATE-----\n")
      // trim drops the trailing newline after the END marker.
      writer.toString.trim
    }.toEither.left.map(_.getMessage)

  /**
   * A Left message from encode becomes the error of the returned IO.
   */
  def x509ToCertificate(x509Certificate: X509Certificate, organizationId: Int): IO[String, Certificate] =
    ZIO.fromEither {
      for {
        data <- encode(x509Certificate)
      } yield Certificate(
        id = 0,
        organizationId = organizationId,
        encoded = data,
        version = x509Certificate.getVersion,
        serialNumber = x509Certificate.getSerialNumber,
        issuer = x509Certificate.getIssuerX500Principal.getName,
        subject = x509Certificate.getSubjectX500Principal.getName,
        notValidBefore = x509Certificate.getNotBefore.toInstant,
        notValidAfter = x509Certificate.getNotAfter.toInstant
      )
    }

  def certificateToX509(certificate: Certificate): Task[X509Certificate] =
    CertificateCodec.decode(new ByteArrayInputStream(certificate.encoded.getBytes(StandardCharsets.UTF_8)))

}
