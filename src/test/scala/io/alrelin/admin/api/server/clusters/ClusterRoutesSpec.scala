package io.alrelin.admin.api.server.clusters

import io.alrelin.admin.api.server.{SignedIn, certificates}
import io.alrelin.admin.service.*
import io.alrelin.config.input.{ConsoleConfig, UserConfig}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId.defaultOrg
import io.alrelin.core.domain.values.Email
import io.circe.Json
import io.circe.parser.parse
import org.junit.runner.RunWith
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.Server
import zio.test.*

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path, Paths}
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.{KeyManagerFactory, SSLContext}

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class ClusterRoutesSpec extends ZIOSpecDefault {
  type Env = Services.All
  final case class Ctx(port: Int, user: String, admin: String, jks: Path, pem: String, tlsPort: Int)

  private val admin = "admin@example.com"

  /** A JKS with a self-signed key pair, and a TLS server presenting it. */
  private def keyStoreAndTlsServer: Task[(Path, String, Int)] = ZIO.attemptBlocking {
    val jks = Files.createTempDirectory("jks").resolve("client.jks")
    val keytool = Paths.get(sys.props("java.home"), "bin", "keytool").toString
    new ProcessBuilder(keytool, "-genkeypair", "-alias", "kafka", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
      "-storetype", "JKS", "-keystore", jks.toString, "-storepass", "storepass", "-keypass", "keypass").start().waitFor()
    val store = KeyStore.getInstance("JKS")
    store.load(Files.newInputStream(jks), "storepass".toCharArray)
    val pem = CertificateCodec.encode(store.getCertificate("kafka").asInstanceOf[java.security.cert.X509Certificate]).toOption.get
    val kmf = KeyManagerFactory.getInstance("SunX509"); kmf.init(store, "keypass".toCharArray)
    val tls = SSLContext.getInstance("TLS"); tls.init(kmf.getKeyManagers, null, null)
    val server = tls.getServerSocketFactory.createServerSocket(0)
    val t = new Thread(() => while (true) { val s = server.accept(); try s.getInputStream.read() catch { case _: Exception => () } finally s.close() })
    t.setDaemon(true); t.start()
    (jks, pem, server.getLocalPort)
  }

  private val ctx: ZLayer[Env & Server, Throwable, Ctx] = ZLayer(for {
    _     <- ZIO.serviceWithZIO[InitializationService](_.run)
    port  <- Server.install(ZioHttpInterpreter().toHttp(RoutesV2.widenedTo[Env] ++ PublicApiRoutes.widenedTo[Env] ++
               certificates.Routes.widenedTo[Env] ++ certificates.PublicApiRoutes.widenedTo[Env]))
    token <- ZIO.serviceWithZIO[TokenService](_.createAdminToken(ApiCaller.User(Email.unsafe(admin), defaultOrg), "tests"))
    (jks, pem, tlsPort) <- keyStoreAndTlsServer
  } yield Ctx(port, SignedIn.token(admin), token.token, jks, pem, tlsPort))

  private def call(method: String, path: String, body: String = "", token: Ctx => String = _.user,
      multipart: List[(String, Either[String, Path])] = Nil): RIO[Ctx, (Int, Json)] =
    ZIO.serviceWithZIO[Ctx](c => ZIO.attemptBlocking {
      val b = "b0undary"
      val (kind, bytes) =
        if (multipart.isEmpty) ("application/json", body.getBytes)
        else ("multipart/form-data; boundary=" + b, multipart.flatMap { case (name, value) =>
          val head = s"--$b\r\nContent-Disposition: form-data; name=\"$name\"" + value.fold(_ => "", p => s"; filename=\"${p.getFileName}\"") + "\r\n\r\n"
          head.getBytes.toList ++ value.fold(_.getBytes.toList, Files.readAllBytes(_).toList) ++ "\r\n".getBytes
        }.toArray ++ s"--$b--\r\n".getBytes)
      val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${c.port}$path")).header("Authorization", s"Bearer ${token(c)}")
        .header("Content-Type", kind).method(method, HttpRequest.BodyPublishers.ofByteArray(bytes)).build()
      val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
      (response.statusCode(), parse(response.body()).getOrElse(Json.Null))
    })

  extension (j: Json) {
    def str(field: String): String = j.hcursor.downField(field).as[String].getOrElse("")
    def list: Vector[Json]         = j.asArray.getOrElse(Vector.empty)
    def first(field: String): Json = j.hcursor.downField(field).downArray.focus.getOrElse(Json.Null)
  }

  private val (v2, pub) = ("/v2/organizations/1", "/public/v1")
  private def cluster(name: String, slug: String, connects: String) =
    s"""{"name":"$name","bootstrapServers":"kafka:9092","technicalId":"$slug","kafkaConnects":[$connects],"ksqlDBs":[{"name":"Ksql","url":"http://k:8088"}]}"""

  def spec = suite("cluster and certificate routes over HTTP")(
    test("internal: create two clusters, update, get, list, delete; unknown 404, duplicate Kafka Connect slug 400") {
      for {
        (c1, a) <- call("POST", s"$v2/clusters", cluster("Main", "main", """{"name":"Connect A","url":"http://c:8083"}"""))
        (c2, b) <- call("POST", s"$v2/clusters", cluster("Other", "other", ""))
        id       = a.str("id")
        connect  = a.first("kafkaConnects").str("id")
        (u, up) <- call("PUT", s"$v2/clusters/$id", s"""{"name":"Renamed","bootstrapServers":"k:9092","kafkaConnects":[{"id":"$connect","name":"Connect A","url":"http://c2:8083"}]}""")
        (g, got) <- call("GET", s"$v2/clusters/$id")
        (l, all) <- call("GET", s"$v2/clusters")
        (p, part) <- call("GET", s"$v2/partial-clusters?filter=All")
        (d, dup) <- call("POST", s"$v2/clusters", cluster("Dup", "dup", """{"name":"A b","url":"http://x"},{"name":"a-b","url":"http://y"}"""))
        (del, _) <- call("DELETE", s"$v2/clusters/$id")
        (gone, _) <- call("GET", s"$v2/clusters/$id")
        (unk, _) <- call("GET", s"$v2/clusters/${UUID.randomUUID()}")
      } yield assertTrue(
        c1 == 201, c2 == 201, a.str("technicalId") == "main", b.str("technicalId") == "other",
        a.first("kafkaConnects").str("slug") == "connect-a",
        a.first("ksqlDBs").str("slug") == "ksql",
        u == 200, up.str("name") == "Renamed", up.first("kafkaConnects").str("id") == connect,
        up.first("ksqlDBs").isNull,
        g == 200, got.str("bootstrapServers") == "k:9092", l == 200, all.list.size == 2, p == 200, part.list.map(_.str("name")).toSet == Set("Renamed", "Other"),
        d == 400, dup.str("title") == "Kafka Connect slug must be unique", del == 200, gone == 404, unk == 404
      )
    },
    test("public, admin token: upsert by slug twice, get, list, delete; a user's token and an invalid slug are refused") {
      val body = """{"name":"Pub","bootstrapServers":"kafka:9092","kafkaConnects":[{"slug":"kc","name":"KC","url":"http://c:8083"}]}"""
      for {
        (c, created) <- call("PUT", s"$pub/clusters/pub", body, _.admin)
        (u, updated) <- call("PUT", s"$pub/clusters/pub", body.replace("Pub", "Pub 2"), _.admin)
        (g, got)     <- call("GET", s"$pub/clusters/pub", token = _.admin)
        (l, all)     <- call("GET", s"$pub/clusters", token = _.admin)
        (user, _)    <- call("GET", s"$pub/clusters")
        (d, _)       <- call("DELETE", s"$pub/clusters/pub", token = _.admin)
        (gone, _)    <- call("GET", s"$pub/clusters/pub", token = _.admin)
        bad          <- ZIO.foreach(List("PUT", "GET", "DELETE"))(m => call(m, s"$pub/clusters/J6_Bad123", if (m == "PUT") body else "", _.admin).map(_._1))
      } yield assertTrue(
        c == 200, created.str("slug") == "pub", u == 200, updated.str("name") == "Pub 2", g == 200, got.str("name") == "Pub 2",
        l == 200, all.list.exists(_.str("slug") == "pub"), user == 401, d == 200, gone == 404, bad == List(400, 400, 400)
      )
    },
    test("certificates: TLS test, add from text and file, TLS test again, list (also as PEM), delete; no certificate 400") {
      for {
        c          <- ZIO.service[Ctx]
        tls         = s"""{"host":"127.0.0.1","port":${c.tlsPort}}"""
        (_, before) <- call("POST", s"$pub/certificates/tls-test", tls, _.admin)
        (t, added) <- call("POST", s"$pub/certificates", Json.obj("input" -> Json.fromString(c.pem)).noSpaces, _.admin)
        file        = Files.writeString(Files.createTempFile("ca", ".pem"), c.pem)
        (f, fromFile) <- call("POST", s"$pub/certificates/file", token = _.admin, multipart = List("file" -> Right(file)))
        (_, after) <- call("POST", s"$pub/certificates/tls-test", tls, _.admin)
        (l, all)   <- call("GET", s"$pub/certificates", token = _.admin)
        (p, pems)  <- call("GET", "/organizations/1/certificates/pem")
        (bad, _)   <- call("POST", s"$pub/certificates", """{"input":"no certificate"}""", _.admin)
        ids         = all.list.map(_.hcursor.get[Int]("id").getOrElse(0))
        (d, _)     <- call("DELETE", s"$pub/certificates/${ids.head}", token = _.admin)
        (again, _) <- call("DELETE", s"$pub/certificates/${ids.head}", token = _.admin)
      } yield assertTrue(
        before.str("status") == "UncheckedCertificate", t == 201, added.list.map(_.str("subjectDN")) == Vector("CN=localhost"), f == 201,
        fromFile.list.size == 1, after.str("status") == "CheckedCertificate", l == 200, ids.size == 2, p == 200,
        pems.list.flatMap(_.asString) == Vector(c.pem, c.pem), bad == 400, d == 204, again == 404
      )
    },
    test("JKS import gives key and chain as PEM; a wrong store password is refused") {
      def form(store: String, jks: Path) = List("jksFile" -> Right(jks), "storeKey" -> Left(store), "passwordKey" -> Left("keypass"))
      for {
        c            <- ZIO.service[Ctx]
        (ok, pem)    <- call("POST", s"$v2/clusters/import-jks", multipart = form("storepass", c.jks))
        (wrong, err) <- call("POST", s"$v2/clusters/import-jks", multipart = form("nope", c.jks))
      } yield assertTrue(
        ok == 200, pem.str("key").startsWith("-----BEGIN PRIVATE KEY-----"), pem.str("certificates") == c.pem,
        wrong == 400, err.str("title") == "The key store password is incorrect"
      )
    }
  ).provideShared(
    Services.all(ConsoleConfig("Acme", admin = Some(UserConfig(Email.unsafe(admin), "pw")))),
    Server.defaultWith(_.binding("127.0.0.1", 0)),
    ctx
  ) @@ TestAspect.sequential
}
