/*
 * Checks the on-prem initialisation that InitializationService runs from a ConsoleConfig. The
 * config names one organization, an admin user, one more user and one cluster with a Kafka Connect
 * and a ksqlDB. The state query snapshots the stored organizations, both users, the admin group
 * members and the clusters, once after a first run and again after a second, and expects the
 * second run to change no id. The test then adds another organization and expects the run to fail
 * with InitializationError. All services come from Services.all over a fresh database.
 */
package io.alrelin.admin.service

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.repository.{OrganizationRepository, Repos, UserGroupRepository, UserRepository}
import io.alrelin.admin.service.InitializationService.InitializationError
import io.alrelin.config.admin.configs.{KafkaConnectConfig, KsqlDBConfig}
import io.alrelin.config.input.*
import io.alrelin.core.domain.cluster.KafkaConnectSecurity.KafkaConnectBasicAuth
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterName, ClusterSlug}
import org.junit.runner.RunWith
import zio.*
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class InitializationServiceSpec extends ZIOSpecDefault {
  private def nes(s: String) = NonEmptyString.unsafeFrom(s)

  /**
   * The cluster id "local" is expected to become the stored id and the slug "local". The connect's
   * basic-auth secret must read back unchanged from the service.
   */
  private val cluster = KafkaClusterConfig(
    id = nes("local"),
    name = ClusterName(nes("Local")),
    bootstrapServers = BootstrapServers("localhost:9092"),
    kafkaConnects = Some(Set(KafkaConnectConfig(Some(nes("connect")), nes("Connect"), nes("http://localhost:8083"), KafkaConnectBasicAuth(nes("u"), "connect-secret")))),
    ksqlDBs = Some(Set(KsqlDBConfig(name = nes("ksqldb"), url = nes("http://localhost:8088"))))
  )
  /**
   * The organization name "Acme Corp" is expected to become the slug "acme-corp". Both passwords
   * contain "-pw", which lets the test check that no stored hash holds the plain text.
   */
  private val console = ConsoleConfig("Acme Corp", Some(UserConfig(Repos.email("admin"), "admin-pw")),
    Some(ConsoleAuthConfig(List(UserConfig(Repos.email("alice"), "alice-pw")))), List(cluster))

  /** Organizations, the two users with their stored password, the admin group and the clusters with their connects and ksqlDBs. */
  private val state = for {
    orgs     <- ZIO.serviceWithZIO[OrganizationRepository](_.findAll())
    // .some fails the effect if either user is missing, so a lost user stops the test instead of
    // producing a shorter list.
    users    <- ZIO.foreach(List("admin", "alice"))(n => ZIO.serviceWithZIO[UserRepository](_.findByEmail(Repos.email(n))).some)
    // orgs.head requires at least one organization; on an empty result it throws and the test ends
    // as a defect.
    admins   <- ZIO.serviceWithZIO[UserGroupRepository](_.usersOfAdminGroup(orgs.head.id))
    clusters <- ZIO.serviceWithZIO[KafkaClusterService](_.listOrganizationClusters(orgs.head.id))
  } yield (orgs, users, admins.map(_.user.email), clusters)

  def spec = suite("on-prem initialisation")(
    test("the first run creates the organization, users and clusters; the second keeps them; two organizations are refused") {
      for {
        // An organization is created and deleted before the first run. The run must still succeed
        // and leave exactly one organization, the configured one.
        old                               <- ZIO.serviceWithZIO[OrganizationRepository](_.create("old", "Old"))
        _                                 <- ZIO.serviceWithZIO[OrganizationRepository](_.delete(old.id))
        _                                 <- ZIO.serviceWithZIO[InitializationService](_.run)
        (orgs, users, admins, clusters)   <- state
        // Second run over the same config. The assertions require identical organization, user and
        // cluster ids, cluster creation times, and connect and ksqlDB ids, so nothing may be
        // recreated.
        _                                 <- ZIO.serviceWithZIO[InitializationService](_.run)
        (orgs2, users2, admins2, clusters2) <- state
        // With a second live organization present, the run is expected to fail; flip turns that
        // failure into the value checked below.
        _                                 <- ZIO.serviceWithZIO[OrganizationRepository](_.create("other", "Other"))
        twoOrgs                           <- ZIO.serviceWithZIO[InitializationService](_.run).flip
        // A user without a password maps to an empty string, which then fails the pbkdf2_sha256
        // prefix check.
        hashes                             = users.map(_.password.fold("")(_.secret.doNotUseDirectly))
        c                                  = clusters.head
      } yield assertTrue(
        orgs.map(o => (o.slug, o.name)) == Vector(("acme-corp", "Acme Corp")),
        hashes.forall(h => h.startsWith("pbkdf2_sha256$") && !h.contains("-pw")),
        admins == List(Repos.email("admin")),
        clusters.size == 1 && c.id == cluster.clusterId && c.organizationId == orgs.head.id && c.clusterSlug == ClusterSlug("local"),
        c.kafkaConnects.map(k => (k.slug: NonEmptyString, k.security)) == Set((nes("connect"), KafkaConnectBasicAuth(nes("u"), "connect-secret"))),
        c.ksqlDBs.map(_.slug: NonEmptyString) == Set(nes("ksqldb")),
        orgs2.map(_.id) == orgs.map(_.id) && users2.map(_.id) == users.map(_.id) && admins2 == admins,
        clusters2.map(c => (c.id, c.createdAt, c.kafkaConnects.map(_.id), c.ksqlDBs.map(_.id))) == clusters.map(c => (c.id, c.createdAt, c.kafkaConnects.map(_.id), c.ksqlDBs.map(_.id))),
        twoOrgs.isInstanceOf[InitializationError]
      )
    }
  ).provideShared(Services.all(console))
}
