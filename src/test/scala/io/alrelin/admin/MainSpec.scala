/*
 * Starts the program's service layers from config/example.yaml, pointed at the test database. It
 * checks that initialisation, sign-in and the served routes work, and that a restart from an
 * edited copy of the config updates a Kafka Connect URL in place. Both tests share one database
 * and run in sequence, so the second starts from what the first stored. The live clock replaces
 * the test clock, which otherwise stands still.
 */
package io.alrelin.admin

import com.zaxxer.hikari.HikariDataSource
import io.alrelin.TestDatabase
import io.alrelin.admin.api.server.SignedIn
import io.alrelin.admin.service.{InitializationService, KafkaClusterService, OrganizationService}
import org.junit.runner.RunWith
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.Server
import zio.test.*

import java.nio.file.{Files, Paths}
import javax.sql.DataSource

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class MainSpec extends ZIOSpecDefault {

  /** The example config (or a copy of it) on the test database. */
  private def config(path: String) = for {
    // The cast holds because TestDatabase builds a HikariDataSource; its JDBC URL points the
    // config at the fresh database.
    ds      <- ZIO.service[DataSource]
    example <- Main.readConfig(path)
  } yield example.copy(database = example.database.copy(url = ds.asInstanceOf[HikariDataSource].getJdbcUrl))

  def spec = suite("Main")(
    test("the example config starts the program: initialisation, OIDC sign-in and the served routes") {
      for {
        config  <- config("config/example.yaml")
        token    = SignedIn.token("admin@example.com")
        results <- (for {
                     _        <- ZIO.serviceWithZIO[InitializationService](_.run)
                     // Server.defaultWithPort(0) lets the OS choose a free port, and install
                     // returns the port actually bound.
                     port     <- Server.install(ZioHttpInterpreter().toHttp(Main.endpoints(config.featureFlags)))
                     signedIn <- SignedIn.call(port, token, "GET", "organizations")
                     // Replacing the token's last four characters breaks its signature, so the
                     // same call must be refused with 401.
                     refused  <- SignedIn.call(port, token.dropRight(4) + "AAAA", "GET", "organizations")
                   } yield (signedIn, refused)).provideLayer((ZLayer.succeed(config) >>> Main.services) ++ Server.defaultWithPort(0))
        ((okStatus, okBody), (refusedStatus, _)) = results
      } yield assertTrue(okStatus == 200, okBody.contains("\"slug\":\"example\""), refusedStatus == 401)
    },
    test("a restart with another Kafka Connect URL in a copy of the example config updates that server and keeps its id") {
      // Each start runs initialisation from the given config on new service layers, then pairs
      // every Kafka Connect and ksqlDB server of the example organization with its id and URL;
      // .some fails the effect if that organization is absent.
      def start(path: String) = for {
        config   <- config(path)
        clusters <- (ZIO.serviceWithZIO[InitializationService](_.run) *> ZIO.serviceWithZIO[OrganizationService](_.findBySlug("example")).some.flatMap(org =>
                      ZIO.serviceWithZIO[KafkaClusterService](_.listOrganizationClusters(org.id))
                    )).mapError(e => new RuntimeException(e.toString)).provideLayer(ZLayer.succeed(config) >>> Main.services)
      } yield clusters.flatMap(c => c.kafkaConnects.map(k => (k.id, k.url.value)) ++ c.ksqlDBs.map(k => (k.id, k.url.value)))
      for {
        before <- start("config/example.yaml")
        copy   <- ZIO.attemptBlocking(Files.createTempFile("example", ".yaml"))
        // The copy differs from the example only in the Kafka Connect host, so the assertions can
        // demand the same ids with just that one URL changed.
        _      <- ZIO.attemptBlocking(Files.writeString(copy, Files.readString(Paths.get("config/example.yaml")).replace("localhost:8083", "connect:8083")))
        after  <- start(copy.toString)
      } yield assertTrue(
        before.size == 2,
        after.toSet == before.map((id, url) => (id, url.replace("localhost:8083", "connect:8083"))).toSet,
        after.exists(_._2 == "http://connect:8083")
      )
    }
  ).provideShared(TestDatabase.dataSource) @@ TestAspect.withLiveClock @@ TestAspect.sequential
}
