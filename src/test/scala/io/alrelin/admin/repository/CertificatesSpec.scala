/*
 * Tests the Postgres certificate store across two organizations: create, find, list as PEM, and a
 * bulk delete that only touches the caller's organization. member supplies each organization; the
 * user it returns is not used here. Steps run in order on one store, since each check reads what
 * the earlier calls left.
 */
package io.alrelin.admin.repository

import cats.data.NonEmptyList
import io.alrelin.admin.domain.dtos.CreateCertificateRequest
import io.alrelin.admin.repository.Repos.member
import io.alrelin.admin.repository.postgres.PostgresCertificateRepository
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.organization.OrganizationId
import org.junit.runner.RunWith
import zio.*
import zio.test.*

import java.time.Instant

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class CertificatesSpec extends ZIOSpecDefault {

  private def certificate(org: OrganizationId, pem: String) =
    // Only the organization and the PEM text change between calls. The other fields are fixed,
    // with validity running from the epoch to 2100.
    CreateCertificateRequest(org, pem, 3, BigInt("123456789012345678901234567890"), "CN=ca", "CN=broker", Instant.EPOCH, Instant.parse("2100-01-01T00:00:00Z"))

  def spec = suite("certificates")(
    test("certificates: create, find, list as PEM; a bulk delete removes only the organization's own") {
      for {
        (o, _) <- member("cert", "bob")
        (p, _) <- member("cert2", "cy")
        r      <- ZIO.service[CertificateRepository]
        c1     <- r.create(certificate(o.id, "PEM-1"))
        c2     <- r.create(certificate(o.id, "PEM-2"))
        theirs <- r.create(certificate(p.id, "PEM-3"))
        found  <- r.find(c1.id)
        pems   <- r.listOrganizationCertificateAsPem(o.id)
        // The bulk delete names one certificate of this organization and one of the other. It
        // returns only the ids it removed, just c1, and the other organization's certificate
        // survives until it is deleted directly below.
        bulk   <- r.bulkDelete(o.id, NonEmptyList.of(c1.id, theirs.id))
        left   <- r.findByOrganizationId(o.id)
        del    <- r.delete(theirs.id)
        // Deleting the same certificate again returns false.
        again  <- r.delete(theirs.id)
      } yield assertTrue(
        found.contains(c1),
        pems.toSet == Set(KafkaServerCaPem.unsafe("PEM-1"), KafkaServerCaPem.unsafe("PEM-2")),
        bulk == List(c1.id),
        left == List(c2),
        del && !again
      )
    }
  ).provideShared(Repos.people >+> PostgresCertificateRepository.layer) @@ TestAspect.sequential
}
