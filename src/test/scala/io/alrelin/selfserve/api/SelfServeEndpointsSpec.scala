/*
 * Runs the self-serve and console endpoints over real HTTP against a Postgres-backed service
 * stack, checking upserts, dry runs, reads, refusals, plan limits and delete order. A shared layer
 * builds the services and creates one organization and one admin token. It then installs the
 * endpoints on a local server and yields an Http client that every test takes from the
 * environment. Tests run one after another on the same database, so what one test leaves behind is
 * seen by the next: the first test deletes cluster "main", and the third creates it again.
 */
package io.alrelin.selfserve.api

import io.alrelin.admin.api.server.SignedIn
import io.alrelin.admin.repository.postgres.*
import io.alrelin.admin.repository.*
import io.alrelin.admin.service.*
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.domain.auth.ApiCaller.Token.AdminToken
import org.junit.runner.RunWith
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.Server
import zio.test.*

import java.time.Instant
import java.util.UUID

/**
 * Lets a JUnit runner discover and run this ZIO spec.
 */
@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class SelfServeEndpointsSpec extends ZIOSpecDefault {
  /**
   * Extra holds the repositories the served endpoints need beyond Services.All, and Env is the
   * whole environment they are typed against.
   */
  type Extra = ApplicationRepository & ApplicationInstancePermissionRepository & ApplicationGroupRepository & ApplicationPolicyRepository
  type Env   = Services.All & Extra

  /**
   * Builds Extra on top of Services.All; the two map calls re-wrap each layer's output so the
   * environment is keyed by the repository trait itself.
   */
  private val extra = ZLayer.makeSome[Services.All, Extra](
    PostgresApplicationRepository.layer, PostgresApplicationGroupRepository.layer,
    PostgresApplicationInstancePermissionRepository.layer.map(e => ZEnvironment[ApplicationInstancePermissionRepository](e.get)),
    PostgresApplicationPolicyRepository.layer.map(e => ZEnvironment[ApplicationPolicyRepository](e.get))
  )

  // the calls AdminServer makes
  private val served = Applications.endpoints.getInternalEndpoint[Env]() ++ ApplicationInstances.endpoints.getInternalEndpoint[Env]() ++
    ApplicationInstancePermissions.endpoints.getInternalEndpoint[Env]() ++ Applications.endpoints.getPublicEndpoint[Env]() ++
    ApplicationInstances.endpoints.getPublicEndpoint[Env]() ++ ApplicationInstancePermissions.endpoints.getPublicEndpoint[Env]() ++
    ApplicationGroups.endpoints.getPublicEndpoint[Env]() ++ TopicPolicies.endpoints.getPublicEndpoint[Env]() ++
    KafkaClusters.endpoints.getPublicEndpoint[Env]() ++ KafkaConnects.endpoints.getPublicEndpoint[Env]() ++ KsqlDBs.endpoints.getPublicEndpoint[Env]()

  /**
   * Prefixes every path with "public/" and sends it signed with the admin token, so
   * "self-serve/v1/application" goes to "public/self-serve/v1/application"; the result is (status,
   * body).
   */
  final class Http(port: Int, token: String) {
    def apply(method: String, path: String, body: String = ""): Task[(Int, String)] = SignedIn.call(port, token, method, s"public/$path", body)
  }

  /**
   * Metadata and spec are spliced in as raw JSON, not quoted, so callers must pass whole JSON
   * objects; names are not escaped either.
   */
  private def manifest(version: String, kind: String, metadata: String, spec: String) =
    s"""{"apiVersion":"$version","kind":"$kind","metadata":$metadata,"spec":$spec}"""
  private val application = manifest("v1", "Application", """{"name":"shop"}""", """{"title":"Shop","owner":"admin"}""")
  /**
   * Policies go inside the topicPolicyRef brackets, so "" yields [] and "\"nope\"" yields
   * ["nope"].
   */
  private def instance(policies: String) = manifest("v1", "ApplicationInstance", """{"name":"shop-dev","application":"shop"}""",
    s"""{"cluster":"main","topicPolicyRef":[$policies],"resources":[{"type":"TOPIC","name":"shop.","patternType":"PREFIXED"}]}""")
  private val cluster = manifest("v2", "KafkaCluster", """{"name":"main"}""", """{"displayName":"Main","bootstrapServers":"kafka:9092"}""")
  private def app(name: String, title: String = "App") = manifest("v1", "Application", s"""{"name":"$name"}""", s"""{"title":"$title","owner":"admin"}""")
  /**
   * Permissions are spliced into the array the same way, so the default "" gives a group with no
   * permissions.
   */
  private def group(name: String, app: String, permissions: String = "") =
    manifest("v1", "ApplicationGroup", s"""{"name":"$name","application":"$app"}""", s"""{"displayName":"$name","permissions":[$permissions]}""")

  // one org, one admin token and the served endpoints, shared by the tests (which run in order)
  private val connect = ZLayer(for {
    org   <- ZIO.serviceWithZIO[OrganizationRepository](_.create("acme", "Acme")).map(_.id)
    // An in-memory admin token for the new organization, used only as the caller of
    // createAdminToken.
    boot   = AdminToken(UUID.randomUUID(), "boot", org, "", None, None, None, Instant.EPOCH)
    token <- ZIO.serviceWithZIO[TokenService](_.createAdminToken(boot, "ci")).map(_.token)
    // The server is bound to port 0 in provideShared, so the port the OS chose is read back here
    // for the client.
    port  <- Server.install(ZioHttpInterpreter().toHttp(served))
  } yield Http(port, token))

  def spec = suite("self-serve endpoints over HTTP")(
    test("a cluster and an application are applied (dry run first), read and listed; an instance naming an unknown policy is refused; " +
      "an application or a cluster with an instance is not deleted; deletes go in the order the code allows") {
      for {
        http   <- ZIO.service[Http]
        // The second identical PUT must report NotChanged, which shows an unchanged upsert is
        // detected.
        c1     <- http("PUT", "console/v2/kafka-cluster", cluster)
        c2     <- http("PUT", "console/v2/kafka-cluster", cluster)
        // The dry run reports Created, yet the GET that follows must get 404, so a dry run stores
        // nothing.
        dry    <- http("PUT", "self-serve/v1/application?dryMode=true", application)
        none   <- http("GET", "self-serve/v1/application/shop")
        a1     <- http("PUT", "self-serve/v1/application", application)
        a2     <- http("PUT", "self-serve/v1/application", application)
        got    <- http("GET", "self-serve/v1/application/shop")
        listed <- http("GET", "self-serve/v1/application")
        // Naming unknown policy "nope" must fail with 400 before the valid instance is applied.
        noPol  <- http("PUT", "self-serve/v1/application-instance", instance("\"nope\""))
        i1     <- http("PUT", "self-serve/v1/application-instance", instance(""))
        inst   <- http("GET", "self-serve/v1/application-instance/shop-dev")
        // While shop-dev exists, deleting either its application or its cluster must be refused
        // with 409.
        inUse  <- http("DELETE", "self-serve/v1/application/shop")
        cInUse <- http("DELETE", "console/v2/kafka-cluster/main")
        // The instance has to go first; after that the application and then the cluster delete
        // with 200.
        delI   <- http("DELETE", "self-serve/v1/application-instance/shop-dev")
        delA   <- http("DELETE", "self-serve/v1/application/shop")
        gone   <- http("GET", "self-serve/v1/application/shop")
        delC   <- http("DELETE", "console/v2/kafka-cluster/main")
      } yield assertTrue(
        c1._1 == 200 && c1._2.contains("\"upsertResult\":\"Created\""),
        c2._2.contains("\"upsertResult\":\"NotChanged\""),
        dry._1 == 200 && dry._2.contains("\"upsertResult\":\"Created\""),
        none._1 == 404,
        a1._2.contains("\"upsertResult\":\"Created\"") && a2._2.contains("\"upsertResult\":\"NotChanged\""),
        got == (200 -> """{"apiVersion":"v1","kind":"Application","metadata":{"name":"shop"},"spec":{"title":"Shop","owner":"admin"}}"""),
        listed._1 == 200 && listed._2.contains("\"name\":\"shop\""),
        noPol._1 == 400 && noPol._2.contains("Unknown topic policies: nope"),
        i1._1 == 200 && i1._2.contains("\"upsertResult\":\"Created\""),
        inst._1 == 200 && inst._2.contains("\"cluster\":\"main\"") && inst._2.contains("\"name\":\"shop.\""),
        inUse._1 == 409 && inUse._2.contains("Cannot delete shop because it has instances"),
        cInUse._1 == 409 && cInUse._2.contains("application instances are on it: shop-dev"),
        delI._1 == 200 && delA._1 == 200 && gone._1 == 404 && delC._1 == 200
      )
    },
    test("on the free plan a third new application is refused, dry run included, while the first two are still updated") {
      for {
        http    <- ZIO.service[Http]
        // The first test deleted "shop", so "one" and "two" are the only applications and "three"
        // reaches the limit of 2.
        one     <- http("PUT", "self-serve/v1/application", app("one"))
        two     <- http("PUT", "self-serve/v1/application", app("two"))
        three   <- http("PUT", "self-serve/v1/application", app("three"))
        dry     <- http("PUT", "self-serve/v1/application?dryMode=true", app("three"))
        // Updating an application that already exists is not counted against the limit and still
        // returns Updated.
        updated <- http("PUT", "self-serve/v1/application", app("one", "Renamed"))
        // Frees both slots; the next two tests each create one application ("pay", then "ads") and
        // would hit the limit otherwise.
        _       <- http("DELETE", "self-serve/v1/application/one") *> http("DELETE", "self-serve/v1/application/two")
      } yield assertTrue(
        one._2.contains("\"upsertResult\":\"Created\"") && two._2.contains("\"upsertResult\":\"Created\""),
        three._1 == 403 && three._2.contains("The licence allows 2 applications"),
        dry._1 == 403,
        updated._1 == 200 && updated._2.contains("\"upsertResult\":\"Updated\"")
      )
    },
    test("application groups with and without permissions are listed") {
      // A permission giving the Viewer role on topics prefixed "pay." of instance pay-dev, which
      // must exist first.
      val topics = """{"appInstance":"pay-dev","resourceType":"TOPIC","patternType":"PREFIXED","name":"pay.","roles":["Viewer"]}"""
      for {
        http   <- ZIO.service[Http]
        // The first test deleted cluster "main", and the instance below needs it again.
        _      <- http("PUT", "console/v2/kafka-cluster", cluster)
        _      <- http("PUT", "self-serve/v1/application", app("pay"))
        _      <- http("PUT", "self-serve/v1/application-instance", manifest("v1", "ApplicationInstance", """{"name":"pay-dev","application":"pay"}""",
                    """{"cluster":"main","resources":[{"type":"TOPIC","name":"pay.","patternType":"PREFIXED"}]}"""))
        // One group has an empty permissions list and one has the topic permission, so the listing
        // covers both shapes.
        bare   <- http("PUT", "self-serve/v1/application-group", group("pay-ops", "pay"))
        full   <- http("PUT", "self-serve/v1/application-group", group("pay-dev-team", "pay", topics))
        listed <- http("GET", "self-serve/v1/application-group")
      } yield assertTrue(
        bare._1 == 200 && full._1 == 200,
        listed._1 == 200 && listed._2.contains("\"name\":\"pay-ops\"") && listed._2.contains("\"name\":\"pay-dev-team\"") &&
          listed._2.contains("\"roles\":[\"Viewer\"]")
      )
    },
    test("deleting an application with no instances takes its application group with it") {
      for {
        http  <- ZIO.service[Http]
        _     <- http("PUT", "self-serve/v1/application", app("ads"))
        made  <- http("PUT", "self-serve/v1/application-group", group("ads-ops", "ads"))
        // "ads" has no instances, so the delete succeeds, and the group made under it must then be
        // gone (404).
        del   <- http("DELETE", "self-serve/v1/application/ads")
        gone  <- http("GET", "self-serve/v1/application-group/ads-ops")
      } yield assertTrue(made._1 == 200, del._1 == 200, gone._1 == 404)
    }
  ).provideShared(Services.all(ConsoleConfig("Acme")) >+> extra >+> connect, Server.defaultWith(_.binding("127.0.0.1", 0))) @@ TestAspect.sequential
}
