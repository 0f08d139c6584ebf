/*
 * Defines the storage contract for an organization's certificates. Two concrete methods sit on top
 * of the abstract ones. The PEM listing is derived from findByOrganizationId. The request-based
 * create unwraps a CreateCertificateRequest into the typed create overload, so an implementation
 * only supplies the typed operations.
 */
package io.alrelin.admin.repository

import cats.data.NonEmptyList
import io.alrelin.admin.domain.dtos.CreateCertificateRequest
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.admin.domain.models.Certificate._
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import zio.UIO

trait CertificateRepository {
  def findByOrganizationId(organizationId: OrganizationId): UIO[List[Certificate]]

  /**
   * The PEM list is derived from findByOrganizationId by converting each listed Certificate with
   * KafkaServerCaPem.fromCert through mapC. Implementations therefore get it without overriding
   * anything.
   */
  def listOrganizationCertificateAsPem(organizationId: OrganizationId): UIO[List[KafkaServerCaPem]] =
    mapC[List, Certificate, KafkaServerCaPem](findByOrganizationId(organizationId))(KafkaServerCaPem.fromCert)

  def bulkDelete(
      organizationId: OrganizationId,
      certificateIds: NonEmptyList[CertificateId]
  ): UIO[List[CertificateId]]
  def delete(certificateId: CertificateId): UIO[Boolean]

  /**
   * Each raw request field is wrapped with the unsafe constructor of its value type before
   * delegating. Any checking of those values is left to those constructors, not done here.
   */
  def create(request: CreateCertificateRequest): UIO[Certificate] =
    create(
      organizationId = request.organizationId,
      encoded = Encoded.unsafe(request.encoded),
      version = Version.unsafe(request.version),
      serialNumber = SerialNumber.unsafe(request.serialNumber),
      issuerDn = IssuerDN.unsafe(request.issuerDn),
      subjectDn = SubjectDN.unsafe(request.subjectDn),
      notBefore = NotBefore.unsafe(request.notBefore),
      notAfter = NotAfter.unsafe(request.notAfter)
    )

  /**
   * bulkDelete needs a NonEmptyList, so it cannot be called with no ids.
   */
  def create(
      organizationId: OrganizationId,
      encoded: Encoded,
      version: Version,
      serialNumber: SerialNumber,
      issuerDn: IssuerDN,
      subjectDn: SubjectDN,
      notBefore: NotBefore,
      notAfter: NotAfter
  ): UIO[Certificate]
  def find(id: CertificateId): UIO[Option[Certificate]]
}
