/*
 * Exposes the certificate operations of the public API as ZIO tapir server endpoints, each limited
 * to the organization id carried in the token that publicApi hands to the handler. Each handler
 * follows the same path: it looks up CertificateService from the environment, calls it, converts
 * results into public DTOs where there are any, turns service failures into ErrorInfo with
 * .errorInfo, then catches and logs defects with a message naming the organization. The endpoints
 * list gathers the six routes for TapirRoutes to serve.
 */
package io.alrelin.admin.api.server.certificates

import cats.data.NonEmptyList
import io.alrelin.admin.api.common.ErrorInfo.NotFound
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.ErrorInfoEncoder._
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.service.CertificateService
import io.alrelin.api.public_
import io.alrelin.api.public_.dtos.certificates
import sttp.tapir.ztapir._
import zio.{ZIO, durationInt}

object PublicApiRoutes extends TapirRoutes {
  import Routes.certificateServiceErrorEncoder

  /**
   * Union of every service the handlers below pull from the ZIO environment.
   */
  type Env = AuthenticationChecker & CertificateService & SegmentInterceptorService

  val listCertificates: ZServerEndpoint[Env, Any] = public_.certificates.listCertificates
    .publicApi { token => _ =>
      ZIO
        .serviceWithZIO[CertificateService](_.list(token.organizationId))
        .map(_.map(certificates.DecodedCertificate.fromCertificate))
        .errorInfo
        .catchAndLogDefect(s"Unexpected error while listing the certificates of the organization ${token.organizationId}")
    }

  val createCertificates: ZServerEndpoint[Env, Any] = public_.certificates.createCertificates
    .publicApi { token => request =>
      ZIO
        .serviceWithZIO[CertificateService](_.create(request.input, token.organizationId))
        .map(_.map(certificates.DecodedCertificate.fromCertificate))
        .errorInfo
        .catchAndLogDefect(s"Cannot create the certificate in the organization ${token.organizationId}")
    }

  val createCertificatesFromFile: ZServerEndpoint[Env, Any] =
    public_.certificates.createCertificatesFromFile
      .publicApi { token => request =>
        ZIO
          .serviceWithZIO[CertificateService](_.createFromFile(request.file.body.getAbsolutePath, request.jksPassword, token.organizationId))
          .map(_.map(certificates.DecodedCertificate.fromCertificate))
          .errorInfo
          .catchAndLogDefect(
            s"Cannot create certificates from the uploaded file ${request.file.name} in the organization ${token.organizationId}"
          )
      }

  val deleteCertificate: ZServerEndpoint[Env, Any] = public_.certificates.deleteCertificate
    .publicApi { token => certificateId =>
      ZIO
        .serviceWithZIO[CertificateService](_.delete(token.organizationId, NonEmptyList.of(certificateId)))
        .errorInfo
        .flatMap {
          // Only one id was asked for, so an empty result from delete means nothing matched; this
          // is reported as NotFound instead of success.
          case Nil => ZIO.fail(NotFound(s"Could not find any certificate with id $certificateId to delete"))
          case _   => ZIO.unit
        }
        .catchAndLogDefect(s"Cannot delete the certificate $certificateId in the organization ${token.organizationId}")
    }

  val bulkDeleteCertificate: ZServerEndpoint[Env, Any] = public_.certificates.bulkDeleteCertificate
    .publicApi { token => certificateIds =>
      // Unlike deleteCertificate, the service result is returned as is, so unknown ids do not
      // produce NotFound.
      ZIO
        .serviceWithZIO[CertificateService](_.delete(token.organizationId, certificateIds))
        .errorInfo
        .catchAndLogDefect(
          s"Cannot delete the certificate ${certificateIds.toList.mkString(",")} in the organization ${token.organizationId}"
        )
    }

  val tlsTest: ZServerEndpoint[Env, Any] = public_.certificates.tlsTest
    .publicApi { token => request =>
      ZIO
        .serviceWithZIO[CertificateService](service => service.tlsTest(token.organizationId, request.host, request.port, 5.second))
        .map(certificates.TlsTestResponse(_))
        .errorInfo
        .catchAndLogDefect(
          s"Cannot check the TLS connection for ${request.host}:${request.port} for the organization ${token.organizationId}"
        )
    }

  override protected val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    listCertificates,
    createCertificates,
    createCertificatesFromFile,
    deleteCertificate,
    bulkDeleteCertificate,
    tlsTest
  )
}
