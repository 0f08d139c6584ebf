/*
 * Exercises KafkaClusterService end to end on one cluster. It covers refusals at creation,
 * encrypted storage of secrets, visibility through role bindings, update, listing and deletion.
 * ann is a member of organization acme; carl is a user with no membership there. The cluster is
 * created as ann and read raw from the database through rawSecrets. It is then fetched by both
 * users before and after ann gets a Viewer role on it. Each step runs in order within one
 * for-comprehension, so every assertion depends on the state the earlier calls left behind.
 */
package io.alrelin.admin.service

import doobie.implicits.*
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.domain.models.Organization
import io.alrelin.admin.repository.{Repos, UserOrganizationRepository, UserRepository}
import io.alrelin.admin.service.KafkaClusterService.*
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.*
import io.alrelin.core.domain.cluster.KafkaConnectSecurity.KafkaConnectBasicAuth
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.cluster.KsqlDB.{KsqlDBId, KsqlDBSlug}
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.{PlatformPermissionService, Resource}
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.database.schemas.AdminDataSource
import org.junit.runner.RunWith
import zio.*
import zio.interop.catz.*
import zio.test.*

import java.util.UUID

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class KafkaClusterServiceSpec extends ZIOSpecDefault {
  private def nes(s: String) = NonEmptyString.unsafeFrom(s)

  /**
   * The ids are random on each run. The assertions depend only on the slug c1 and the secret
   * "connect-secret", and on the whole value coming back equal.
   */
  private val connect = KafkaConnectWithId(KafkaConnectId(UUID.randomUUID()), KafkaConnectSlug(nes("c1")), nes("http://connect:8083"), nes("Connect"),
    KafkaConnectBasicAuth(nes("u"), "connect-secret"), Map.empty, false, Map.empty)
  private val ksqlDB = KsqlDBWithId(KsqlDBId(UUID.randomUUID()), KsqlDBSlug(nes("k1")), nes("http://ksql:8088"), nes("Ksql"), KsqlDBSecurity.KsqlDBNoSecurity, Map.empty, false)

  /**
   * Creates a cluster named Main that carries three secrets: the properties, the access key and
   * the connect password. rawSecrets later searches the database for these. Only the caller and
   * the connect set vary between calls.
   */
  private def create(caller: ApiCaller, connects: Set[KafkaConnectWithId]) = ZIO.serviceWithZIO[KafkaClusterService](
    _.create(None, caller, ClusterName(nes("Main")), BootstrapServers("kafka:9092"), Some(KafkaClusterProperties("sasl.password=props-secret")), None, None,
      None, connects, false, None, Some(KafkaAccessKeyPem("key-secret")), SubConfiguration.Enabled(Monitoring(true, true, true)), None, None, false, None, Set.empty)
  )

  /**
   * Concatenates the stored properties, the access key and the connect security columns of the
   * joined cluster–connect rows. unique fails unless exactly one row joins, so this must run while
   * only one cluster with one connect is stored.
   */
  private val rawSecrets = ZIO.serviceWithZIO[AdminDataSource](ds =>
    sql"select s.properties || s.access_key || k.security from cdk_admin.shared_clusters s join cdk_admin.kafka_connects k on k.cluster_id = s.id"
      .query[String].unique.transact(ds.doobieTransactor))

  def spec = suite("KafkaClusterService")(
    test("create, get, update, list and delete; secrets are stored encrypted; members see only the clusters bound to them") {
      for {
        (org, ann) <- Repos.member("acme", "ann")
        carl       <- ZIO.serviceWithZIO[UserRepository](_.create(Repos.email("carl")))
        svc        <- ZIO.service[KafkaClusterService]
        caller      = ApiCaller.User(ann.email, org.id)
        // Two connects that differ only in id share the slug c1. Creation must refuse this with
        // DuplicateKafkaConnectSlugsInRequest.
        dup        <- create(caller, Set(connect, connect.copy(id = KafkaConnectId(UUID.randomUUID())))).flip
        // Organization 999 does not exist, so creation for that caller is expected to fail with
        // NotFound.
        noOrg      <- create(ApiCaller.User(ann.email, OrganizationId(999)), Set(connect)).flip
        c          <- create(caller, Set(connect))
        raw        <- rawSecrets
        // Creating the cluster gives ann no role on it. For her, an organization member without a
        // binding, the cluster is reported as NotFound.
        hidden     <- svc.get(c.id, ann.email, org.id).flip
        _          <- ZIO.serviceWithZIO[PlatformPermissionService](
                        _.addUserRoles(Organization.realm(org.id), ann.email, Resource.Cluster(c.id.toString), Set(BuiltinRole.Viewer.id)))
        got        <- svc.get(c.id, ann.email, org.id)
        // carl is not a member of the organization, and the error expected for him is NotAllowed,
        // unlike ann's NotFound before her grant.
        stranger   <- svc.get(c.id, carl.email, org.id).flip
        // The update renames the cluster, replaces the connects with an empty set and adds ksqlDB,
        // keeping c's other values; the result must keep the same id.
        up         <- svc.update(caller, c.id, ClusterName(nes("Renamed")), c.bootstrapServers, c.properties, None, None, None, Set.empty, false, None,
                        c.accessKey, c.monitoring, None, false, None, Set(ksqlDB))
        listed     <- svc.listClusterVisibleByUser(ann.email, org.id, None)
        _          <- svc.delete(c.id, caller)
        // This get overload takes only the id and the organization, so NotFound here comes from
        // the deletion rather than from visibility.
        gone       <- svc.get(c.id, org.id).flip
        // A second delete of the same id must fail with NotFound rather than succeed quietly.
        again      <- svc.delete(c.id, caller).flip
      } yield assertTrue(
        dup.isInstanceOf[DuplicateKafkaConnectSlugsInRequest],
        noOrg.isInstanceOf[NotFound],
        c.kafkaConnects == Set(connect) && c.properties.contains(KafkaClusterProperties("sasl.password=props-secret")) && c.organizationId == org.id,
        raw.nonEmpty && !raw.contains("props-secret") && !raw.contains("key-secret") && !raw.contains("connect-secret"),
        hidden.isInstanceOf[NotFound],
        got == c,
        stranger.isInstanceOf[NotAllowed],
        up.id == c.id && up.name == ClusterName(nes("Renamed")) && up.kafkaConnects.isEmpty && up.ksqlDBs == Set(ksqlDB),
        listed == List(up),
        gone.isInstanceOf[NotFound],
        again.isInstanceOf[NotFound]
      )
    }
  ).provideShared(Services.all(ConsoleConfig("unused")))
}
