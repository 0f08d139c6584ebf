package io.alrelin.admin.service

import cats.data.NonEmptyList
import cats.implicits.catsSyntaxApplicativeError
import io.alrelin.admin.api.logging.*
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.admin.domain.models.Certificate.{CertificateId, Encoded, JksPassword}
import io.alrelin.admin.domain.models.TlsStatus
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.CertificateService.{CertificateError, FileTooLarge, NoCertificateFound, Unreadable}
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.organization.OrganizationId
import nl.altindag.ssl.SSLFactory
import nl.altindag.ssl.exception.GenericKeyStoreException
import zio.*

import java.io.{FileInputStream, InputStream}
import java.net.{InetSocketAddress, SocketException, SocketTimeoutException, UnknownHostException}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.security.cert.X509Certificate
import javax.net.ssl.{SSLException, SSLHandshakeException, SSLSocket, SSLSocketFactory}
import scala.io.Source
import scala.jdk.CollectionConverters.*

/** A service to manage the certificates
  */
trait CertificateService:

  /** From an input string, extract and save to database every certificate found
    * @param input
    *   the text potentially containing multiple certificates
    * @param organizationId
    *   the id of the organization to which the certificates belongs to
    * @return
    *   the list of decoded and saved certificates
    */
  def create(input: String, organizationId: OrganizationId): IO[CertificateService.CertificateError, List[Certificate]]

  /** From a path to a file, extract and save to database every certificate found
    * @param path
    *   the path to the file containing potentially multiple certificates
    * @param password
    *   the password to decode the file in case of a jks file
    * @param organizationId
    *   the id of the organization to which the certificates belongs to
    * @return
    *   the list of decoded and saved certificates
    */
  def createFromFile(
      path: String,
      password: Option[JksPassword],
      organizationId: OrganizationId
  ): IO[CertificateService.CertificateError, List[Certificate]]

  /** Delete certificates from database in bulk
    * @param organizationId
    *   the id of the organization from which the certificates will be deleted
    * @param certificateIds
    *   the non-empty list of ids of the certificates to delete
    * @return
    *   the list of deleted certificate ids
    */
  def delete(
      organizationId: OrganizationId,
      certificateIds: NonEmptyList[CertificateId]
  ): IO[CertificateService.CertificateError, List[CertificateId]]

  /** From an input string, extract and decode every certificate found but does not save them to database
    * @param input
    *   the text potentially containing multiple certificates
    * @param organizationId
    *   the id of the organization to which the certificates belongs to
    * @return
    *   the list of decoded certificates
    */
  def decode(input: String, organizationId: OrganizationId): IO[CertificateService.CertificateError, List[Certificate]]

  /** From a path to a file, extract and decode every certificate found but does not save them to database
    * @param path
    *   the path to the file containing potentially multiple certificates
    * @param organizationId
    *   the id of the organization to which the certificates belongs to
    * @param password
    *   the password to decode the file in case of a jks file
    * @return
    *   the list of decoded certificates
    */
  def decodeFile(
      path: String,
      organizationId: OrganizationId,
      password: Option[Certificate.JksPassword]
  ): IO[CertificateService.CertificateError, List[Certificate]]

  /** List all certificates of a given organization
    * @param organizationId
    *   the id of the organization from which to list the certificates
    * @return
    *   the list of every certificate belonging to the organization
    */
  def list(organizationId: OrganizationId): IO[CertificateService.CertificateError, List[Certificate]]

  /** Check the TLS connection to a host
    * @param organizationId
    *   the id of the organization from which to check the TLS connection
    * @param host
    *   the host to perform the TLS check
    * @param port
    *   the port of the host to perform the TLS check
    * @param connectionTimeout
    *   the timeout of the connection
    * @return
    *   the status of the TLS check
    */
  def tlsTest(
      organizationId: OrganizationId,
      host: String,
      port: Int,
      connectionTimeout: Duration
  ): IO[CertificateService.CertificateError, TlsStatus]

  /** List all certificates of a given organization
    * @param organizationId
    *   the id of the organization from which to list the certificates
    * @return
    *   the list of every certificate belonging to the organization in the pem format
    */
  def listAsPem(organizationId: OrganizationId): UIO[List[KafkaServerCaPem]]

object CertificateService:

  /** Errors that can be raised from the [[CertificateService]]
    */
  sealed trait CertificateError extends Throwable with Product with Serializable:
    /**
     * Each case class fills this from its constructor parameter, so it holds the same text that
     * was logged.
     */
    val message: String

  /** The file containing the certificates to decode is too large
    * @param message
    *   the error message
    */
  final case class FileTooLarge(message: String) extends Throwable with CertificateError

  /** No certificates were found in the given input
    * @param message
    *   the error message
    */
  final case class NoCertificateFound(message: String) extends Throwable with CertificateError

  /** The file or text containing certificates is unreadable
    * @param message
    *   the error message
    */
  final case class Unreadable(message: String) extends Throwable with CertificateError

  val live: URLayer[CertificateRepository, CertificateService] =
    ZLayer {
      for certificates <- ZIO.service[CertificateRepository]
      yield CertificateServiceLive(certificates)
    }

final class CertificateServiceLive(certificates: CertificateRepository) extends CertificateService:
  import CertificateServiceLive.*

  override def create(
      input: String,
      organizationId: OrganizationId
  ): IO[CertificateService.CertificateError, List[Certificate]] =
    // Every certificate is decoded before any is saved, so one bad block saves nothing. Saving
    // stops at the first failed create, and certificates saved before it are not removed here.
    extractFromString(input, organizationId).flatMap { encodedList =>
      for
        certs       <- ZIO.foreach(encodedList)(decodeEncoded(_, organizationId))
        createdList <- ZIO.foreach(certs)(createCertificate)
      yield createdList
    }

  override def createFromFile(
      path: String,
      password: Option[JksPassword],
      organizationId: OrganizationId
  ): IO[CertificateService.CertificateError, List[Certificate]] =
    for
      // Failure semantics are the same as create: decoding completes before saving, and saving
      // stops at the first failure.
      certs            <- decodeFile(path, organizationId, password)
      createdCertificates <- ZIO.foreach(certs)(createCertificate)
    yield createdCertificates

  override def delete(
      organizationId: OrganizationId,
      certificateIds: NonEmptyList[CertificateId]
  ): IO[CertificateService.CertificateError, List[CertificateId]] =
    // The repository decides which ids exist in the organization; its returned list may be shorter
    // than the requested ids.
    certificates.bulkDelete(organizationId, certificateIds)

  override def decode(
      input: String,
      organizationId: OrganizationId
  ): IO[CertificateService.CertificateError, List[Certificate]] =
    extractFromString(input, organizationId).flatMap { encodedList =>
      for decodedList <- ZIO.foreach(encodedList)(certificate => decodeEncoded(certificate, organizationId))
      yield decodedList
    }

  def decodeFile(
      path: String,
      organizationId: OrganizationId,
      password: Option[Certificate.JksPassword]
  ): IO[CertificateService.CertificateError, List[Certificate]] =
    // This is only a description of the open, so decodePem and decodeJks each open and close their
    // own stream. A fallback therefore reads the file a second time from the start.
    val fileResource: ZIO[Scope, Unreadable, InputStream] =
      ZIO
        .acquireRelease(ZIO.attemptBlocking(FileInputStream(path)))(is => ZIO.succeed(is.close()))
        .flatMapError { e =>
          val msg = s"Unexpected error while opening the certificates file for organization $organizationId : $e"
          // Open failures, such as a missing file, are reported as Unreadable with the cause kept
          // in the log.
          ZIO.logWarningThrowable(msg, e).as(Unreadable(msg))
        }

    /* Try to decode the file as a bundle of PEM certs */
    val decodePem: IO[CertificateError, List[Certificate]] = ZIO.scoped(
      for
        is      <- fileResource
        encoded <- ZIO.attemptBlocking(Source.fromInputStream(is).mkString).catchAll(e => ZIO.fail(Unreadable(e.getMessage)))
        certs   <- extractFromString(encoded, organizationId).flatMap(ZIO.foreach(_)(decodeEncoded(_, organizationId)))
      yield certs
    )

    /* Try to decode the file as a Java KeyStore bundle of certs */
    val decodeJks: IO[Unreadable, List[Certificate]] =
      ZIO.scoped {
        for
          is          <- fileResource
          // The password is checked only after the stream is opened. With no password, a file that
          // is not PEM ends with this Unreadable error.
          pass        <- ZIO
            .succeed(password)
            .someOrFail(Unreadable(s"The password is required for a jks file (organisation $organizationId)"))
          x509certs <- CertificateCodec
            .decodeJks(is, pass)
            .map(_.values.toList)
            .flatMapError { e =>
              val msg = s"Could not decode the certificates file for organization $organizationId : $e"
              ZIO.logWarningThrowable(msg, e).as(Unreadable(msg))
            }
          certificates <- ZIO
            .foreach(x509certs)(c => CertificateCodec.x509ToCertificate(c, organizationId))
            // wrap the String error into a Throwable so that it can be logged
            .mapError(e => RuntimeException(e))
            .flatMapError { e =>
              val msg =
                s"Could not convert the decoded x509 certificates to domain for organization $organizationId : $e"
              ZIO.logWarningThrowable(msg, e).as(Unreadable(msg))
            }
        yield certificates
      }
    // The size check runs first, so an oversized file fails with FileTooLarge before any read. Any
    // PEM failure falls back to the JKS attempt, and when both fail the JKS error is the one
    // returned.
    checkSize(path, organizationId) *> decodePem.orElse(decodeJks)

  override def tlsTest(
      organizationId: OrganizationId,
      host: String,
      port: Int,
      connectionTimeout: Duration
  ): IO[CertificateService.CertificateError, TlsStatus] =
    for
      sslSocketFactory <- sslFactory(organizationId)
      test             <- tlsCheck(sslSocketFactory, host, port, organizationId, connectionTimeout)
    yield test

  override def list(organizationId: OrganizationId): IO[CertificateService.CertificateError, List[Certificate]] =
    certificates.findByOrganizationId(organizationId)

  override def listAsPem(organizationId: OrganizationId): UIO[List[KafkaServerCaPem]] =
    certificates.listOrganizationCertificateAsPem(organizationId)

  private def sslFactory(organizationId: OrganizationId): IO[CertificateService.CertificateError, SSLSocketFactory] =
    for
      list     <- list(organizationId)
      // Every stored certificate is decoded again, so a single undecodable stored certificate
      // fails the whole TLS test with Unreadable.
      x509list <- ZIO.foreach(list)(cert => decodeX509(cert.encoded, organizationId))
      sslSocketFactory <- buildSslFactory(x509list)
    yield sslSocketFactory

  private def buildSslFactory(
      certificates: List[X509Certificate]
  ): IO[CertificateService.CertificateError, SSLSocketFactory] =

    def addCertificate(certificates: List[X509Certificate], builder: SSLFactory.Builder): SSLFactory.Builder =
      // With no organization certificates, only the JDK default and system-property trust material
      // are used.
      if certificates.isEmpty then builder
      else builder.withTrustMaterial(certificates.asJava)

    def addSystemProperty(builder: SSLFactory.Builder): SSLFactory.Builder =
      try builder.withSystemPropertyDerivedTrustMaterial()
      catch
        // Only GenericKeyStoreException is swallowed; other exceptions still reach the orDie
        // below.
        case _: GenericKeyStoreException =>
          // A trust store given by the system properties that cannot be loaded is ignored
          builder

    ZIO.attemptBlocking {
      // The JDK default trust material is always included, so publicly trusted servers validate
      // even when the organization has no certificates.
      val defaultMaterial = SSLFactory.builder().withDefaultTrustMaterial
      val sslFactory      = addSystemProperty(addCertificate(certificates, defaultMaterial)).build()
      sslFactory.getSslSocketFactory
    }.tapError { e =>
      ZIO.logError(s"Unexpected error while creating the ssl factory in tls check: $e")
    }.orDie

  private def createCertificate(certificate: Certificate): IO[CertificateService.CertificateError, Certificate] =
    certificates.create(
      certificate.organizationId,
      certificate.encoded,
      certificate.version,
      certificate.serialNumber,
      certificate.issuerDN,
      certificate.subjectDN,
      certificate.notBefore,
      certificate.notAfter
    )

object CertificateServiceLive:
  /**
   * The lazy quantifier makes each BEGIN/END pair a separate match instead of one span from the
   * first BEGIN to the last END. The [\s\S] class matches line breaks without a DOTALL flag.
   */
  private val pattern = "(-----BEGIN CERTIFICATE-----(?:[\\s\\S]*?)-----END CERTIFICATE-----)".r

  def extractFromString(
      input: String,
      organizationId: OrganizationId
  ): IO[CertificateService.CertificateError, List[Certificate.Encoded]] =
    ZIO.attempt {
      pattern
        .findAllIn(input)
        .toList
        .map(Encoded(_))
    }.flatMapError { e =>
      val errorMsg = s"Cannot parse the certificate input for organization $organizationId due to ${e.getMessage}"
      // Parse errors are logged and reported as Unreadable, keeping them distinct from
      // NoCertificateFound.
      ZIO.logThrowable(errorMsg, e).as(Unreadable(errorMsg))
    }.filterOrFail(_.nonEmpty)(
      NoCertificateFound(s"No certificates found in the given input for organisation $organizationId")
    )

  def decodeEncoded(
      encoded: Certificate.Encoded,
      organizationId: OrganizationId
  ): IO[CertificateService.CertificateError, Certificate] =
    for
      x509        <- decodeX509(encoded, organizationId)
      certificate <- domain(x509, organizationId)
    yield certificate

  private def decodeX509(text: String, organizationId: OrganizationId): ZIO[Any, CertificateError, X509Certificate] =
    CertificateCodec
      .decode(text, StandardCharsets.UTF_8)
      .flatMapError { e =>
        val msg = s"Could not decode the provided certificate for organization $organizationId : ${e.getMessage}"
        // A decoding failure is logged and returned as Unreadable, carrying the decoder's message.
        ZIO.logWarningThrowable(msg, e).as(Unreadable(msg))
      }

  private def domain(x509: X509Certificate, organizationId: OrganizationId): ZIO[Any, CertificateError, Certificate] =
    CertificateCodec
      .x509ToCertificate(x509, organizationId)
      .flatMapError { e =>
        val msg = s"Unexpected error while converting x509 certificate to domain $e"
        ZIO.logWarning(msg).as(RuntimeException(e))
      }
      .orDie

  private[service] def tlsCheck(
      sslSocketFactory: SSLSocketFactory,
      host: String,
      port: Int,
      organizationId: OrganizationId,
      connectionTimeout: Duration
  ): UIO[TlsStatus] =
    ZIO
      .attemptBlocking {
        val socket = sslSocketFactory.createSocket.asInstanceOf[SSLSocket]
        // A zero duration makes Socket.connect wait with no timeout.
        try
          socket.connect(InetSocketAddress(host, port), connectionTimeout.toMillis.toInt)
          // Writing one byte starts the TLS handshake, which connect alone does not do, so handshake
          // failures surface here.
          socket.getOutputStream.write(1)
        finally socket.close()
      }
      .as(TlsStatus.CheckedCertificate)
      .tapError { e =>
        ZIO.logInfo(s"Tls test for organization $organizationId : ${e.getMessage}")
      }
      .catchAll {
        // Cases run in order, so the message-specific matches must stay above the generic
        // SocketException case. A bad_certificate alert means the server chain was accepted and
        // the server then refused this client, so the chain still counts as checked.
        case e: SSLHandshakeException if e.getMessage.contains("Received fatal alert: bad_certificate") =>
          ZIO.succeed(TlsStatus.CheckedCertificate)
        case e: SSLHandshakeException if e.getMessage.contains("unable to find valid certification path") =>
          ZIO.succeed(TlsStatus.UncheckedCertificate)
        case e: SSLHandshakeException if e.getMessage.contains("None of the TrustManagers trust this certificate chain") =>
          ZIO.succeed(TlsStatus.UncheckedCertificate)
        case e: SSLHandshakeException if e.getMessage.contains("Remote host terminated the handshake") =>
          ZIO.succeed(TlsStatus.TlsNotSupported)
        case e: SSLException if e.getMessage.contains("Unsupported or unrecognized SSL message") =>
          ZIO.succeed(TlsStatus.TlsNotSupported)
        // Broken pipe and server_hello errors are raised only after the connection has been
        // established, so they are treated as a checked certificate.
        case e: SocketException
          if e.getMessage.contains("Broken pipe") ||
            e.getMessage.contains("Unexpected handshake message: server_hello") =>
          ZIO.succeed(TlsStatus.CheckedCertificate)
        case _: SocketException        => ZIO.succeed(TlsStatus.UnreachableTarget)
        case _: UnknownHostException   => ZIO.succeed(TlsStatus.UnreachableTarget)
        case _: SocketTimeoutException => ZIO.succeed(TlsStatus.UnreachableTarget)
        // Any other failure is logged and reported as a status, so this method never fails.
        case e =>
          ZIO.logWarning(e.getMessage) *> ZIO.succeed(TlsStatus.UnexpectedStatus)
      }

  /* Default maximum size of an imported certificate file: 51200 bytes (50KB) */
  private val DefaultMaxCertificateFileSizeInOctet: Long = 50 * 1024
  private[service] def checkSize(
      path: String,
      organizationId: OrganizationId,
      maxSizeInOctets: Long = DefaultMaxCertificateFileSizeInOctet
  ): IO[CertificateError, Unit] =
    ZIO
      .attempt(Files.size(Paths.get(path)))
      .flatMapError { e =>
        val msg =
          s"Unexpected error while checking the size of the uploaded certificate of organisation $organizationId"
        ZIO.logThrowable(msg, e).as(Unreadable(msg))
      }
      .filterOrElse(_ < maxSizeInOctets) {
        val msg = s"The provided certificate file is too large for organisation $organizationId"
        ZIO.logWarning(msg) *> ZIO.fail(FileTooLarge(msg))
      }
      .unit
