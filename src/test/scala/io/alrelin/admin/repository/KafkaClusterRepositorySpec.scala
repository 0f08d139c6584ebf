/*
 * Tests the Postgres Kafka cluster repository with its attached schema registry, Kafka Connect and
 * ksqlDB entries. The request helper fills nearly every field, so round trips compare all of them,
 * and componentRows counts rows in the three component tables with a raw doobie query to check
 * what deletes take along. The tests cover create, find, list, update and delete, the refusals for
 * duplicate slugs and ids, and upserts and deletes of connects and ksqlDBs by slug. They run in
 * order with live randomness for the UUIDs given to connects and ksqlDBs.
 */
package io.alrelin.admin.repository

import doobie.implicits.*
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.domain.dtos.UpdateKafkaClusterRequest.ModifyOrKeepPrevious.{KeepPrevious, Modify}
import io.alrelin.admin.domain.dtos.{CreateKafkaClusterRequest, UpdateKafkaClusterRequest}
import io.alrelin.admin.domain.models.UpsertResult.*
import io.alrelin.admin.repository.KafkaClusterRepository.Error
import io.alrelin.admin.repository.postgres.PostgresKafkaClusterRepository
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.core.domain.catalog.UserDefinedLabelKey
import io.alrelin.core.domain.cluster.*
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.cluster.KsqlDB.{KsqlDBId, KsqlDBSlug}
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.crypto.types.EncryptedString
import io.alrelin.database.schemas.AdminDataSource
import org.junit.runner.RunWith
import zio.*
import zio.interop.catz.*
import zio.test.*

import java.util.UUID

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class KafkaClusterRepositorySpec extends ZIOSpecDefault {
  private def nes(s: String) = NonEmptyString.unsafeFrom(s)

  /**
   * The slug doubles as the connect's name. The id is random unless one is passed, which lets a
   * test reuse the id of another connect.
   */
  private def connect(slug: String, id: UUID = UUID.randomUUID()) = EncryptedKafkaConnectWithId(KafkaConnectId(id), KafkaConnectSlug(nes(slug)),
    nes("http://connect"), nes(slug), EncryptedKafkaConnectSecurity.KafkaConnectBasicAuth(nes("u"), EncryptedString("enc")), Map("h" -> "v"), false,
    Map(UserDefinedLabelKey("team") -> "a"))
  /**
   * The ksqlDB has slug k1, no security and no headers; a fresh id is added for each request.
   */
  private val ksqlDB = EncryptedKsqlDB(nes("http://ksql"), KsqlDBSlug(nes("k1")), nes("Ksql"), EncryptedKsqlDBSecurity.KsqlDBNoSecurity, Map.empty, false)
  private val registry = EncryptedSchemaRegistry.ConfluentLike(nes("http://sr"), EncryptedConfluentLikeSchemaRegistrySecurity.NoSecurity, None, false)

  /**
   * The cluster has slug "main" unless told otherwise, and indexing is set to true. Each call gets
   * a ksqlDB with a new random id, and the connects passed in are used as they are.
   */
  private def request(org: OrganizationId, slug: String, connects: Set[EncryptedKafkaConnectWithId]) = CreateKafkaClusterRequest(None, org,
    ClusterName(nes("Main")), BootstrapServers("kafka:9092"), Some(EncryptedKafkaCluster.EncryptedClusterProperties("enc-props")), Some(Color("red")),
    None, Some(registry), connects, false, None, None, SubConfiguration.Enabled(Monitoring(true, false, true)), ClusterSlug.unsafe(slug),
    Some(EncryptedAmazonSecurity.FromRole(nes("arn:role"))), true, Some(EncryptedKafkaFlavor.Gateway("http://gw", "admin", EncryptedString("enc"), None, false)),
    Set(ksqlDB.withId(KsqlDBId(UUID.randomUUID()))), Map(UserDefinedLabelKey("env") -> "prod"))

  /**
   * Creates an organization with the slug also used as its name, and returns its id.
   */
  private def org(slug: String) = ZIO.serviceWithZIO[OrganizationRepository](_.create(slug, slug)).map(_.id)

  /**
   * Sums the row counts of all three tables over every cluster, not only one cluster.
   */
  private val componentRows = ZIO.serviceWithZIO[AdminDataSource](ds =>
    sql"""select (select count(*) from cdk_admin.schema_registries) + (select count(*) from cdk_admin.kafka_connects) +
          (select count(*) from cdk_admin.ksql_dbs)""".query[Int].unique.transact(ds.doobieTransactor))

  def spec = suite("KafkaClusterRepository")(
    test("create with registry, connect and ksqlDB; find by id and slug; list; update keeps what it is told to; delete takes the parts along") {
      for {
        o       <- org("clu")
        repo    <- ZIO.service[KafkaClusterRepository]
        req      = request(o, "main", Set(connect("c1")))
        created <- repo.create(req)
        byId    <- repo.find(created.id)
        bySlug  <- repo.findByClusterSlug(o, ClusterSlug.unsafe("main"))
        // The filter asks for this organization and indexing set to true; the new cluster is
        // expected to be the only match.
        indexed <- repo.listClusters(KafkaClusterRepository.ListClustersFilter(Some(o), Some(true)))
        c2       = connect("c2")
        // Modify(Set(c2)) replaces the connects, and the registry is passed again. KeepPrevious
        // keeps the ksqlDBs and the labels. The assertions expect the registry to keep its id and
        // the monitoring to become Undefined.
        updated <- repo.update(UpdateKafkaClusterRequest(created.id, o, ClusterName(nes("Renamed")), req.bootstrapServers, None, None, None, Some(registry),
                     Modify(Set(c2)), true, None, None, SubConfiguration.Undefined, None, KeepPrevious, None, KeepPrevious, KeepPrevious))
        // The count of 3 is one registry, one connect (c2, which replaced c1) and one ksqlDB.
        before  <- componentRows
        deleted <- repo.delete(created.id)
        // After the delete the count is 0, so the components go with the cluster.
        after   <- componentRows
      } yield assertTrue(
        byId.contains(created),
        bySlug.contains(created),
        indexed == List(created),
        created.schemaRegistry.map(_.schemaRegistry).contains(registry),
        created.kafkaConnects == req.kafkaConnects && created.ksqlDBs == req.ksqlDBs,
        created.kafkaFlavor == req.kafkaFlavor && created.amazonSecurity == req.amazonSecurity && created.labels == req.labels,
        updated.map(_.name.value).contains("Renamed"),
        updated.map(_.kafkaConnects).contains(Set(c2)),
        updated.flatMap(_.schemaRegistry).map(_.id) == created.schemaRegistry.map(_.id),
        updated.map(u => (u.ksqlDBs, u.labels, u.isIndexingEnabled, u.monitoring)).contains((created.ksqlDBs, created.labels, true, SubConfiguration.Undefined)),
        before == 3,
        deleted && after == 0
      )
    },
    test("a slug taken in the organization, a connect slug twice, a connect id of another cluster are refused; an unknown update is None") {
      for {
        o       <- org("dup")
        p       <- org("dup2")
        repo    <- ZIO.service[KafkaClusterRepository]
        c        = connect("c1")
        first   <- repo.create(request(o, "one", Set(c)))
        // The same slug in the same organization is refused, while the next create reuses it in
        // another organization and succeeds.
        slug    <- repo.create(request(o, "one", Set.empty)).flip
        other   <- repo.create(request(p, "one", Set.empty))
        twice   <- repo.create(request(o, "two", Set(connect("x"), connect("x")))).flip
        // The connect is given c's id, which already belongs to the first cluster.
        idTaken <- repo.create(request(o, "three", Set(connect("y", c.id)))).flip
        // The update names the first cluster's id with the other organization, and it returns
        // None, because the cluster is looked up within the organization given.
        unknown <- repo.update(UpdateKafkaClusterRequest(first.id, p, first.name, first.bootstrapServers, None, None, None, None, KeepPrevious, false,
                     None, None, SubConfiguration.Undefined, None, KeepPrevious, None, KeepPrevious, KeepPrevious))
      } yield assertTrue(slug == Error.ClusterSlugAlreadyExists, other.clusterSlug == first.clusterSlug, twice == Error.KafkaConnectSlugAlreadyExists,
        idTaken == Error.KafkaConnectIdAlreadyExists, unknown.isEmpty)
    },
    test("connects and ksqlDBs upserted by slug: Created, NotChanged, Updated; deleted by slug; an unknown cluster is ClusterNotFound") {
      val main = ClusterSlug.unsafe("up")
      val c1   = connect("c1")
      for {
        o        <- org("ups")
        repo     <- ZIO.service[KafkaClusterRepository]
        cluster  <- repo.create(request(o, "up", Set(c1)))
        // With the same fields as c1 the upsert is NotChanged. A new URL, headers, flag and labels
        // make it Updated, and the id stays c1's. A new slug gives Created.
        same     <- repo.upsertKafkaConnect(main, EncryptedKafkaConnect(c1.slug, c1.url, c1.name, c1.security, c1.headers, false, c1.labels))
        changed  <- repo.upsertKafkaConnect(main, EncryptedKafkaConnect(c1.slug, nes("http://new"), c1.name, c1.security, Map.empty, true, Map.empty))
        added    <- repo.upsertKafkaConnect(main, EncryptedKafkaConnect(KafkaConnectSlug(nes("c2")), c1.url, c1.name, c1.security, Map.empty, false, Map.empty))
        kept     <- repo.kafkaConnectBySlug(main, c1.slug)
        // The cluster already holds k1 from the request, so the first two upserts are NotChanged.
        // A new name is Updated and the new slug k2 is Created.
        ksql     <- ZIO.foreach(List(ksqlDB, ksqlDB, ksqlDB.copy(name = nes("Other")), ksqlDB.copy(slug = KsqlDBSlug(nes("k2")))))(repo.upsertKsqlDBs(main, _))
        delC     <- repo.deleteKafkaConnectBySlug(main, c1.slug)
        delK     <- repo.deleteKsqlDBsBySlug(main, KsqlDBSlug(nes("k2")))
        // What is left is connect c2 and ksqlDB k1 under its new name.
        left     <- repo.find(cluster.id)
        // An unknown cluster slug fails with ClusterNotFound, which carries that slug.
        missing  <- repo.upsertKafkaConnect(ClusterSlug.unsafe("nope"), EncryptedKafkaConnect(c1.slug, c1.url, c1.name, c1.security, Map.empty, false, Map.empty)).flip
      } yield assertTrue(
        (same, changed, added) == (NotChanged, Updated, Created),
        kept.map(k => (k.id, k.url.value, k.ignoreUntrustedCertificate)).contains((c1.id, "http://new", true)),
        ksql == List(NotChanged, NotChanged, Updated, Created),
        delC && delK,
        left.map(_.kafkaConnects.map(_.slug.value)).contains(Set("c2")),
        left.map(_.ksqlDBs.map(k => (k.slug.value, k.name.value))).contains(Set("k1" -> "Other")),
        missing == Error.ClusterNotFound(ClusterSlug.unsafe("nope"))
      )
    }
  ).provideShared(Repos.people >+> PostgresKafkaClusterRepository.layer) @@ TestAspect.sequential @@ TestAspect.withLiveRandom
}
