/*
 * Defines the public certificate endpoints as top-level values under the certificates path and
 * tag. Each one is built on the base endpoint and ends with definition, which fixes its input and
 * output types for the handlers. Bulk deletion takes a non-empty JSON list of ids, which needs the
 * schema given here.
 */
package io.alrelin.api.public_.certificates

import cats.data.NonEmptyList
import io.alrelin.admin.api.common.EndPoint
import io.alrelin.admin.api.common.EndPoint.{definition, EndpointDefinition}
import io.alrelin.admin.domain.models.Certificate.CertificateId
import io.alrelin.api.public_.dtos.certificates.*
import sttp.model.StatusCode
import sttp.tapir.*
import sttp.tapir.json.circe.jsonBody

// The certificate endpoints of the public API (served under /public/v1 with an admin token, see publicApi):
// the organization's trusted certificates, used to reach its Kafka servers over TLS.

private val certificates = EndPoint.baseEndpoint[Any].in("certificates").tag("certificates")

/**
 * Tapir has no schema for NonEmptyList, so it is built from the list schema. fromList yields None
 * on an empty list, and isOptional is cleared because iterable schemas are optional by default,
 * which would document the body as not required.
 */
private given Schema[NonEmptyList[CertificateId]] =
  Schema.schemaForIterable[CertificateId, List].map(NonEmptyList.fromList)(_.toList).copy(isOptional = false)

val listCertificates: EndpointDefinition[Unit, List[DecodedCertificate]] =
  certificates.get
    .name("list-certificates")
    .description("List the certificates of the organization")
    .out(jsonBody[List[DecodedCertificate]])
    .definition

val createCertificates: EndpointDefinition[CreateCertificatesRequest, List[DecodedCertificate]] =
  certificates.post
    .name("create-certificates")
    .description("Add every PEM certificate found in the text")
    .in(jsonBody[CreateCertificatesRequest])
    .out(statusCode(StatusCode.Created).and(jsonBody[List[DecodedCertificate]]))
    .definition

val createCertificatesFromFile: EndpointDefinition[CreateCertificatesFromFileRequest, List[DecodedCertificate]] =
  // Posts to certificates/file with a multipart form holding the file and an optional JKS
  // password.
  certificates.post
    .in("file")
    .name("create-certificates-from-file")
    .description("Add the certificates of an uploaded PEM bundle, or of a JKS trust store with its password (at most 50 KB)")
    .in(multipartBody[CreateCertificatesFromFileRequest])
    .out(statusCode(StatusCode.Created).and(jsonBody[List[DecodedCertificate]]))
    .definition

val deleteCertificate: EndpointDefinition[CertificateId, Unit] =
  certificates.delete
    .in(path[CertificateId]("certificateId").description("Id of the certificate"))
    .name("delete-certificate")
    .description("Delete a certificate")
    .out(statusCode(StatusCode.NoContent))
    .definition

/**
 * Shares DELETE with deleteCertificate but has no path id; the ids come in the body, and the reply
 * lists only those removed.
 */
val bulkDeleteCertificate: EndpointDefinition[NonEmptyList[CertificateId], List[CertificateId]] =
  certificates.delete
    .name("delete-certificates")
    .description("Delete the certificates with these ids; answers the ids that were deleted")
    .in(jsonBody[NonEmptyList[CertificateId]])
    .out(jsonBody[List[CertificateId]])
    .definition

/**
 * Posts to certificates/tls-test; the result comes back as a status in the body.
 */
val tlsTest: EndpointDefinition[TlsTestRequest, TlsTestResponse] =
  certificates.post
    .in("tls-test")
    .name("test-tls-connection")
    .description("Try a TLS handshake with host:port, trusting the organization's certificates and the default ones")
    .in(jsonBody[TlsTestRequest])
    .out(jsonBody[TlsTestResponse])
    .definition
