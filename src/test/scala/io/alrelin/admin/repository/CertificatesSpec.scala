package io.alrelin.admin.repository

import cats.data.NonEmptyList
import io.alrelin.admin.domain.dtos.{CreateAdminTokenRequest, CreateCertificateRequest}
import io.alrelin.admin.repository.Repos.member
import io.alrelin.admin.repository.postgres.{PostgresCertificateRepository, PostgresTokenRepository}
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.ResourceName
import org.junit.runner.RunWith
import zio.*
import zio.test.*

import java.time.Instant
import java.util.UUID

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class TokensAndCertificatesSpec extends ZIOSpecDefault {

  private def certificate(org: OrganizationId, pem: String) =
    CreateCertificateRequest(org, pem, 3, BigInt("123456789012345678901234567890"), "CN=ca", "CN=broker", Instant.EPOCH, Instant.parse("2100-01-01T00:00:00Z"))

  def spec = suite("tokens and certificates")(
    test("tokens: an instance name makes an application-instance token; found by hash, id and organization; deleted") {
      val (adminId, appId) = (UUID.randomUUID(), UUID.randomUUID())
      for {
        (o, u) <- member("tok", "ann")
        t      <- ZIO.service[TokenRepository]
        admin  <- t.createAdminToken(CreateAdminTokenRequest(adminId, o.id, "ci", "hash-1", Some(u.id)))
        app    <- t.createApplicationInstanceToken(appId, o.id, ResourceName.unsafe("app-dev"), "app", "hash-2", None)
        _      <- TestClock.adjust(1.hour)
        _      <- t.updateLastTimeUsed(adminId)
        used   = admin.copy(lastTimeUsed = Some(admin.createdAt.plusSeconds(3600)), createdByEmail = Some(u.email))
        byHash <- t.findByHash("hash-1")
        byId   <- t.find(appId)
        all    <- t.findByOrganizationId(o.id)
        admins <- t.findAdminToken(o.id)
        apps   <- t.findApplicationInstanceToken(o.id)
        named  <- t.findApplicationInstanceToken(o.id, Some(ResourceName.unsafe("app-dev")))
        other  <- t.findApplicationInstanceToken(o.id, Some(ResourceName.unsafe("other")))
        name   <- t.delete(o.id, adminId)
        again  <- t.delete(o.id, adminId)
        del    <- t.delete(appId)
        left   <- t.findByOrganizationId(o.id)
      } yield assertTrue(
        byHash.contains(used),
        byId.contains(app),
        all.toSet == Set(used, app),
        admins == List(used),
        apps == List(app) && named == List(app) && other.isEmpty,
        name.contains("ci") && again.isEmpty,
        del && left.isEmpty
      )
    },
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
        bulk   <- r.bulkDelete(o.id, NonEmptyList.of(c1.id, theirs.id))
        left   <- r.findByOrganizationId(o.id)
        del    <- r.delete(theirs.id)
        again  <- r.delete(theirs.id)
      } yield assertTrue(
        found.contains(c1),
        pems.toSet == Set(KafkaServerCaPem.unsafe("PEM-1"), KafkaServerCaPem.unsafe("PEM-2")),
        bulk == List(c1.id),
        left == List(c2),
        del && !again
      )
    }
  ).provideShared(Repos.people >+> (PostgresTokenRepository.layer ++ PostgresCertificateRepository.layer)) @@ TestAspect.sequential
}
