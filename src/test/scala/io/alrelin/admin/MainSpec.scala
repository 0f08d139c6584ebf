package io.alrelin.admin

import com.zaxxer.hikari.HikariDataSource
import io.alrelin.TestDatabase
import io.alrelin.admin.service.{InitializationService, KafkaClusterService, OrganizationService}
import io.alrelin.stubs.MintToken
import org.junit.runner.RunWith
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.Server
import zio.test.*

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Paths}
import javax.sql.DataSource

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class MainSpec extends ZIOSpecDefault {

  private def get(port: Int, path: String, token: String): Task[(Int, String)] = ZIO.attemptBlocking {
    val request  = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port$path")).header("Authorization", s"Bearer $token").build()
    val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    (response.statusCode(), response.body())
  }

  def spec = suite("Main")(
    test("the example config starts the program: initialisation, OIDC sign-in and the served routes") {
      for {
        ds      <- ZIO.service[DataSource]
        example <- Main.readConfig("config/example.yaml")
        config   = example.copy(database = example.database.copy(url = ds.asInstanceOf[HikariDataSource].getJdbcUrl))
        token    = MintToken.mint(MintToken.privateKey(Paths.get("stubs/oidc")), "admin@example.com", Nil)
        results <- (for {
                     _        <- ZIO.serviceWithZIO[InitializationService](_.run)
                     port     <- Server.install(ZioHttpInterpreter().toHttp(Main.endpoints(config.featureFlags)))
                     signedIn <- get(port, "/organizations", token)
                     refused  <- get(port, "/organizations", token.dropRight(4) + "AAAA")
                   } yield (signedIn, refused)).provideLayer((ZLayer.succeed(config) >>> Main.services) ++ Server.defaultWithPort(0))
        ((okStatus, okBody), (refusedStatus, _)) = results
      } yield assertTrue(okStatus == 200, okBody.contains("\"slug\":\"example\""), refusedStatus == 401)
    },
    test("a restart with another Kafka Connect URL in a copy of the example config updates that server and keeps its id") {
      def start(path: String) = for {
        ds       <- ZIO.service[DataSource]
        example  <- Main.readConfig(path)
        config    = example.copy(database = example.database.copy(url = ds.asInstanceOf[HikariDataSource].getJdbcUrl))
        clusters <- (ZIO.serviceWithZIO[InitializationService](_.run) *> ZIO.serviceWithZIO[OrganizationService](_.findBySlug("example")).some.flatMap(org =>
                      ZIO.serviceWithZIO[KafkaClusterService](_.listOrganizationClusters(org.id))
                    )).mapError(e => new RuntimeException(e.toString)).provideLayer(ZLayer.succeed(config) >>> Main.services)
      } yield clusters.flatMap(c => c.kafkaConnects.map(k => (k.id, k.url.value)) ++ c.ksqlDBs.map(k => (k.id, k.url.value)))
      for {
        before <- start("config/example.yaml")
        copy   <- ZIO.attemptBlocking(Files.createTempFile("example", ".yaml"))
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
