package io.alrelin.admin.api.server

import io.alrelin.config.admin.configs.OidcConfig
import io.alrelin.stubs.MintToken
import zio.*

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Paths}

/** Calls of the served routes as a user signed in through the OIDC stand-in (stubs/oidc). */
object SignedIn {
  val oidc: OidcConfig = OidcConfig("local-oidc", MintToken.kid, Files.readString(Paths.get("stubs/oidc/public-key.pem")), MintToken.issuer)

  def token(email: String): String = MintToken.mint(MintToken.privateKey(Paths.get("stubs/oidc")), email, Nil)

  def call(port: Int, token: String, method: String, path: String, body: String = ""): Task[(Int, String)] = ZIO.attemptBlocking {
    val request = HttpRequest
      .newBuilder(URI.create(s"http://127.0.0.1:$port/${path.stripPrefix("/")}"))
      .header("Authorization", s"Bearer $token")
      .header("Content-Type", "application/json")
      .method(method, if (body.isEmpty) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
      .build()
    val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    (response.statusCode(), response.body())
  }
}
