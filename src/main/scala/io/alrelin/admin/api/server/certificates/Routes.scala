/*
 * Serves three certificate endpoints under organizations/{organizationId}/certificates: decoding
 * pasted PEM text, decoding an uploaded bundle or trust store, and listing the stored certificates
 * as PEM. Each one goes through requirePermission, which takes the organization id from the input
 * and checks PlatformConnectionsRead on Platform before the handler calls CertificateService.
 * Expected service errors are mapped by certificateServiceErrorEncoder, which PublicApiRoutes also
 * imports, and defects are caught and logged with the organization id.
 */
package io.alrelin.admin.api.server.certificates

import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.common.{EndPoint, ErrorInfo, ErrorInfoEncoder}
import io.alrelin.admin.api.common.ErrorInfoEncoder.{ZIODefectOps, ZIOErrInfoOps}
import io.alrelin.admin.api.common.Parameters.organizationIdInPath
import io.alrelin.admin.api.endpoints.SecuredEndpoints.requirePermission
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.service.{CertificateService, CheckAccess}
import io.alrelin.admin.service.CertificateService.{CertificateError, FileTooLarge, NoCertificateFound, Unreadable}
import io.alrelin.api.public_.dtos.certificates.{CreateCertificatesFromFileRequest, CreateCertificatesRequest, DecodedCertificate}
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.service.platform.PlatformPermission.PlatformConnectionsRead
import io.alrelin.core.service.platform.Resource.Platform
import io.alrelin.core.service.platform.codecs.resourcePlatformCodec
import sttp.tapir.json.circe.jsonBody
import sttp.tapir.ztapir.*
import zio.ZIO

/**
 * Internal routes for the certificate calls the public API does not make: decoding without
 * saving (to show what would be added) and the organization's certificates as PEM. Adding,
 * deleting and the TLS test are in [[PublicApiRoutes]].
 */
object Routes extends TapirRoutes("certificates") {

  /** Also covers what [[PublicApiRoutes]] needs beyond the public API's own services. */
  type Env = AuthService & CheckAccess & CertificateService

  /**
   * Every CertificateError case becomes ErrorInfo.BadRequest with the service's message, so a file
   * that is too large, text with no certificate and an unreadable file differ only in their text.
   */
  implicit val certificateServiceErrorEncoder: ErrorInfoEncoder[CertificateError] = {
    case FileTooLarge(message)       => ErrorInfo.BadRequest(message)
    case NoCertificateFound(message) => ErrorInfo.BadRequest(message)
    case Unreadable(message)         => ErrorInfo.BadRequest(message)
  }

  /**
   * The token is required, and the organization id path parameter is the first input of every
   * endpoint below.
   */
  private val certificates = EndPoint.endpointWithToken[Any].in("organizations" / organizationIdInPath / "certificates")

  val decodeCertificates: ZServerEndpoint[Env, Any] =
    requirePermission(
      certificates.post
        .in("decode")
        .name("decode-certificates")
        .description("Decode the PEM certificates found in the text, without saving them")
        .in(jsonBody[CreateCertificatesRequest])
        .out(jsonBody[List[DecodedCertificate]])
    )(getOrganizationId = input => ZIO.succeed(input._1), resource = Platform, permission = PlatformConnectionsRead) {
      // The user and realm are ignored. Each certificate decoded from the body's input text
      // becomes a DecodedCertificate.
      case (_, _, (organizationId, request)) =>
        ZIO
          .serviceWithZIO[CertificateService](_.decode(request.input, organizationId))
          .map(_.map(DecodedCertificate.fromCertificate))
          .errorInfo
          .catchAndLogDefect(s"Cannot decode certificates for the organization $organizationId")
    }

  val decodeCertificatesFile: ZServerEndpoint[Env, Any] =
    requirePermission(
      certificates.post
        .in("decode-file")
        .name("decode-certificates-file")
        .description("Decode the certificates of a PEM bundle, or of a JKS trust store with its password, without saving them")
        .in(multipartBody[CreateCertificatesFromFileRequest])
        .out(jsonBody[List[DecodedCertificate]])
    )(getOrganizationId = input => ZIO.succeed(input._1), resource = Platform, permission = PlatformConnectionsRead) {
      case (_, _, (organizationId, request)) =>
        // The multipart upload reaches the service as the absolute path of its body file, together
        // with the optional JKS password. The log message uses an empty name when the part has no
        // file name.
        ZIO
          .serviceWithZIO[CertificateService](_.decodeFile(request.file.body.getAbsolutePath, organizationId, request.jksPassword))
          .map(_.map(DecodedCertificate.fromCertificate))
          .errorInfo
          .catchAndLogDefect(s"Cannot decode the certificates file ${request.file.fileName.getOrElse("")} for the organization $organizationId")
    }

  val listCertificatesAsPem: ZServerEndpoint[Env, Any] =
    requirePermission(
      certificates.get
        .in("pem")
        .name("list-certificates-as-pem")
        .description("The organization's certificates in PEM form")
        .out(jsonBody[List[KafkaServerCaPem]])
    )(getOrganizationId = ZIO.succeed(_), resource = Platform, permission = PlatformConnectionsRead) { (_, _, organizationId) =>
      // Here the whole input is the organization id, so getOrganizationId wraps it as is. No
      // errorInfo step follows listAsPem; only defects are caught.
      ZIO
        .serviceWithZIO[CertificateService](_.listAsPem(organizationId))
        .catchAndLogDefect(s"Cannot list the certificates of the organization $organizationId")
    }

  /**
   * Only these three are registered here; PublicApiRoutes registers its own list.
   */
  override protected val endpoints: List[ZServerEndpoint[Env, Any]] =
    List(decodeCertificates, decodeCertificatesFile, listCertificatesAsPem)
}
