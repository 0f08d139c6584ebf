// Stand-in for the OIDC identity provider that signs users in (not rebuilt here): it makes an RSA
// key pair once (stubs/oidc/, the public key is the one the example config names) and prints a
// signed RS256 token for the email given, as the provider would issue it.
package io.alrelin.stubs

import io.circe.Json
import pdi.jwt.{JwtAlgorithm, JwtCirce, JwtClaim, JwtHeader}

import java.nio.file.{Files, Path, Paths}
import java.security.spec.PKCS8EncodedKeySpec
import java.security.{KeyFactory, KeyPairGenerator, PrivateKey}
import java.time.Instant
import java.util.Base64

object MintToken {
  val kid    = "local-oidc"
  val issuer = "local-oidc"

  private def pem(kind: String, bytes: Array[Byte]): String =
    s"-----BEGIN $kind-----\n${Base64.getMimeEncoder(64, "\n".getBytes).encodeToString(bytes)}\n-----END $kind-----\n"

  /** The private key in dir, made with its public twin when absent. */
  def privateKey(dir: Path): PrivateKey = {
    val privateFile = dir.resolve("private-key.pem")
    if (!Files.exists(privateFile)) {
      val generator = KeyPairGenerator.getInstance("RSA")
      generator.initialize(2048)
      val pair = generator.generateKeyPair()
      Files.createDirectories(dir)
      Files.writeString(privateFile, pem("PRIVATE KEY", pair.getPrivate.getEncoded))
      Files.writeString(dir.resolve("public-key.pem"), pem("PUBLIC KEY", pair.getPublic.getEncoded))
    }
    val body = Files.readString(privateFile).linesIterator.filterNot(_.startsWith("-----")).mkString
    KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder.decode(body)))
  }

  def mint(key: PrivateKey, email: String, roles: List[String], validSeconds: Long = 3600): String = {
    val claims = Json.obj(
      "email"          -> Json.fromString(email),
      "email_verified" -> Json.True,
      "roles"          -> Json.arr(roles.map(Json.fromString)*)
    )
    val claim = JwtClaim(
      content = claims.noSpaces,
      issuer = Some(issuer),
      subject = Some(email),
      expiration = Some(Instant.now().getEpochSecond + validSeconds)
    )
    JwtCirce.encode(JwtHeader(algorithm = Some(JwtAlgorithm.RS256), typ = Some("JWT"), keyId = Some(kid)), claim, key)
  }

  /** Arguments: email [role ...]; the keys live in stubs/oidc unless OIDC_KEY_DIR says otherwise. */
  def main(args: Array[String]): Unit = {
    val dir = Paths.get(sys.env.getOrElse("OIDC_KEY_DIR", "stubs/oidc"))
    println(mint(privateKey(dir), args.headOption.getOrElse("admin@example.com"), args.toList.drop(1)))
  }
}
