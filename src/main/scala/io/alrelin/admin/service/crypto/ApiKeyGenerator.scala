/*
 * Builds API keys from 256 random key bytes and an 8-byte random salt, both read from a
 * SecureRandom held in a FiberRef. Each ApiKey pairs a public string of Base64 salt, a dot, and
 * Base64 key with a Base64 SHA-256 digest of salt followed by key.
 */
package io.alrelin.admin.service.crypto

import io.alrelin.admin.domain.models.ApiKey
import zio.{FiberRef, UIO, ULayer, ZLayer}

import java.security.{MessageDigest, SecureRandom}
import java.util.Base64

trait ApiKeyGenerator {

  /**
   * Generates an API key
   *
   * @return A random API Key
   */
  def apiKey: UIO[ApiKey]
}

object ApiKeyGenerator {

  val live: ULayer[ApiKeyGenerator] =
    ZLayer.scoped {
      for {
        random    <- FiberRef.make(new SecureRandom())
        // Draws once from the generator before the service is built
        _         <- random.get.map(_.nextLong())
      } yield new ApiKeyGeneratorLive(random)
    }

  private val algorithm = "SHA-256"

  /**
   * The salt enters the digest before the key, so a 32-byte digest becomes 44 Base64 characters.
   */
  protected[crypto] def hash(salt: Array[Byte], key: Array[Byte]): String = {
    val messageDigest = MessageDigest.getInstance(algorithm)
    messageDigest.update(salt)
    val hash          = messageDigest.digest(key)
    Base64.getEncoder.encodeToString(hash)
  }

  /**
   * An 8-byte salt encodes to 12 characters and a 256-byte key to 344, giving 357 characters with
   * the dot.
   */
  protected[crypto] def publicPart(salt: Array[Byte], key: Array[Byte]): String =
    Base64.getEncoder.encodeToString(salt) + "." + Base64.getEncoder.encodeToString(key)

}

final class ApiKeyGeneratorLive(randomRef: FiberRef[SecureRandom]) extends ApiKeyGenerator {

  private val keyLengthInBytes  = 256
  private val saltLengthInBytes = 8
  override def apiKey: UIO[ApiKey] =

    for {
      key  <- generateRandomBytes(keyLengthInBytes)
      salt <- generateRandomBytes(saltLengthInBytes)
    } yield ApiKey(ApiKeyGenerator.publicPart(salt, key), ApiKeyGenerator.hash(salt, key))

  private def generateRandomBytes(length: Int): UIO[Array[Byte]] =
    randomRef.get.map { r =>
      val array = new Array[Byte](length)
      r.nextBytes(array);
      array
    }
}
