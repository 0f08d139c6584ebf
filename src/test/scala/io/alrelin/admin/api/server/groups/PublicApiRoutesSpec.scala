/*
 * Tests the public groups and users routes over one HTTP server, on the free plan and signed in
 * with an admin token. The shared layers run the on-prem initialization and make the admin token
 * once. They then serve both route sets on a free port. Because the layers are shared, both tests
 * see the same database, and they run one after the other. Each test issues its requests through
 * call in order, since later steps read state that earlier ones wrote. Every check is collected
 * into one assertTrue at the end.
 */
package io.alrelin.admin.api.server.groups

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.server.{SignedIn, users}
import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.repository.{KafkaClusterRepository, OrganizationRepository}
import io.alrelin.admin.service.*
import io.alrelin.config.admin.configs.KsqlDBConfig
import io.alrelin.config.input.*
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterName}
import io.alrelin.core.domain.values.Email
import org.junit.runner.RunWith
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.Server
import zio.test.*

/** The public groups and users routes over HTTP with an admin token, on the free plan (no licence). */
@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class PublicApiRoutesSpec extends ZIOSpecDefault {
  import PublicApiRoutesSpec.*

  /**
   * Reads the (port, token) pair from the environment, so every test needs the conn layer. The
   * result is a (status, body) pair.
   */
  private def call(method: String, path: String, body: String = ""): ZIO[Conn, Throwable, (Int, String)] =
    ZIO.serviceWithZIO[Conn]((port, token) => SignedIn.call(port, token, method, path, body))

  /**
   * The permissions text is spliced straight into a JSON array, so it must be zero or more
   * comma-separated JSON objects.
   */
  private def user(permissions: String) =
    s"""{"apiVersion":"v2","kind":"User","metadata":{"name":"bob@example.com"},"spec":{"firstName":"Bob","permissions":[$permissions]}}"""
  private val ksqlDB = """{"resourceType":"KSQLDB","clusterSlugOrWildcard":"local","ksqlDB":"ksqldb","roleIds":["Viewer"]}"""
  /**
   * This is a JSON array, the body the v1 permissions routes take. The trailing * of "orders*"
   * comes back as name "orders" with patternType PREFIXED.
   */
  private val topic  = """[{"resourceType":"TOPIC","clusterSlugOrWildcard":"*","topicPattern":"orders*","roleIds":["Editor"]}]"""
  private val bob    = "/public/iam/v2/user/bob@example.com"

  def spec = suite("public groups and users routes")(
    test("User kind: a dry run writes nothing; apply creates then NotChanged; get shows the ksqlDB binding; v1 set and delete of role bindings") {
      for {
        // The dry run still answers Created, but the GET that follows must be 404.
        dry       <- call("PUT", "/public/iam/v2/user?dryMode=true", user(ksqlDB))
        afterDry  <- call("GET", bob)
        created   <- call("PUT", "/public/iam/v2/user", user(ksqlDB))
        // The same body applied a second time must report NotChanged.
        again     <- call("PUT", "/public/iam/v2/user", user(ksqlDB))
        got       <- call("GET", bob)
        listed    <- call("GET", "/public/iam/v2/user")
        // After this set, the user must no longer show the KSQLDB binding.
        set       <- call("PUT", "/public/v1/users/bob@example.com/permissions", topic)
        afterSet  <- call("GET", bob)
        deleted   <- call("DELETE", "/public/v1/users/bob@example.com/permissions", topic)
        afterDel  <- call("GET", bob)
        // Naming a ksqlDB that the cluster lacks is refused with 404.
        unknownKs <- call("PUT", "/public/iam/v2/user", user(ksqlDB.replace("\"ksqldb\"", "\"nope\"")))
        // Setting permissions on an unknown user gives 404.
        noUser    <- call("PUT", "/public/v1/users/nobody@example.com/permissions", topic)
      } yield assertTrue(
        dry._1 == 200 && dry._2.contains("\"upsertResult\":\"Created\""),
        afterDry._1 == 404,
        created._2.contains("\"upsertResult\":\"Created\""),
        again._2.contains("\"upsertResult\":\"NotChanged\""),
        got._1 == 200 && got._2.contains(""""ksqlDB":"ksqldb","roleIds":["Viewer"],"resourceType":"KSQLDB""""),
        listed._2.contains("\"name\":\"admin@example.com\"") && listed._2.contains("\"name\":\"bob@example.com\""),
        set._1 == 204,
        afterSet._2.contains("""{"clusterSlugOrWildcard":"*","name":"orders","patternType":"PREFIXED","roleIds":["Editor"],"resourceType":"TOPIC"}"""),
        !afterSet._2.contains("KSQLDB"),
        deleted._1 == 204 && !afterDel._2.contains("TOPIC"),
        unknownKs._1 == 404 && unknownKs._2.contains("KSQLDB nope not found"),
        noUser._1 == 404
      )
    },
    test("groups by slug: upsert, members by email, get/list/delete") {
      for {
        created   <- call("PUT", "/public/v1/groups/ops", """{"name":"Ops","description":"Runs things"}""")
        // The whole (status, body) pair must equal that of the first upsert, even though only the
        // name changed.
        updated   <- call("PUT", "/public/v1/groups/ops", """{"name":"Operations"}""")
        added     <- call("PUT", "/public/v1/groups/ops/members/admin@example.com")
        // Adding the same member again must give 409.
        twice     <- call("PUT", "/public/v1/groups/ops/members/admin@example.com")
        got       <- call("GET", "/public/iam/v2/group/ops")
        listed    <- call("GET", "/public/iam/v2/group")
        removed   <- call("DELETE", "/public/v1/groups/ops/members/admin@example.com")
        afterRm   <- call("GET", "/public/iam/v2/group/ops")
        deleted   <- call("DELETE", "/public/iam/v2/group/ops")
        gone      <- call("GET", "/public/iam/v2/group/ops")
        // The group was already deleted through the v2 route, so deleting it by slug gives 404.
        goneSlug  <- call("DELETE", "/public/v1/groups/ops")
      } yield assertTrue(
        created._1 == 200 && updated == created,
        added._1 == 204 && twice._1 == 409,
        got._2.contains("\"displayName\":\"Operations\"") && got._2.contains("\"members\":[\"admin@example.com\"]"),
        listed._1 == 200 && listed._2.contains("\"name\":\"ops\""),
        removed._1 == 204 && afterRm._2.contains("\"members\":[]"),
        deleted._1 == 200 && gone._1 == 404 && goneSlug._1 == 404
      )
    }
  ).provideSomeShared[Env](conn).provideShared(services) @@ TestAspect.sequential @@ TestAspect.withLiveClock @@ TestAspect.withLiveRandom
}

object PublicApiRoutesSpec {
  /**
   * The bound port and the admin token string.
   */
  type Conn = (Int, String)
  type Env  = GroupService & UserService & KafkaClusterRepository & AuthenticationChecker & SegmentInterceptorService &
    InitializationService & TokenService & OrganizationRepository & Server

  private val admin   = Email.unsafe("admin@example.com")
  /**
   * Its id "local" is what clusterSlugOrWildcard names, and its one ksqlDB is named "ksqldb".
   */
  private val cluster = KafkaClusterConfig(
    id = NonEmptyString.unsafeFrom("local"),
    name = ClusterName(NonEmptyString.unsafeFrom("Local")),
    bootstrapServers = BootstrapServers("localhost:9092"),
    ksqlDBs = Some(Set(KsqlDBConfig(name = NonEmptyString.unsafeFrom("ksqldb"), url = NonEmptyString.unsafeFrom("http://localhost:8088"))))
  )

  /** The on-prem start (organization, admin, cluster with a ksqlDB), an admin token made by TokenService, and the routes served. */
  val conn: ZLayer[Env, Throwable, Conn] = ZLayer(for {
    // Initialization must run first. The following .head fails the layer if no organization exists
    // afterwards.
    _     <- ZIO.serviceWithZIO[InitializationService](_.run)
    org   <- ZIO.serviceWithZIO[OrganizationRepository](_.findAll()).map(_.head.id)
    // The token belongs to the configured admin in the first organization found.
    token <- ZIO.serviceWithZIO[TokenService](_.createAdminToken(ApiCaller.User(admin, org), "ci"))
    port  <- Server.install(ZioHttpInterpreter().toHttp(PublicApiRoutes.widenedTo[Env] ++ users.PublicApiRoutes.widenedTo[Env]))
  } yield (port, token.token))

  /**
   * Configures organization "Acme", the admin with a password and the one cluster, with the server
   * bound to a free local port.
   */
  val services: TaskLayer[Env] =
    Services.all(ConsoleConfig("Acme", Some(UserConfig(admin, "admin-pw")), None, List(cluster))) ++ Server.defaultWith(_.binding("127.0.0.1", 0))
}
