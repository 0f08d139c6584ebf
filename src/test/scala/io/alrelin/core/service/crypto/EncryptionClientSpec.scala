/*
 * Checks that EncryptionClient decrypts its own output. It must refuse a value with one flipped
 * bit, and a value decrypted under a different random key.
 */
package io.alrelin.core.service.crypto

import io.alrelin.core.service.crypto.types.EncryptedString
import org.junit.runner.RunWith
import zio.test.*

import java.security.SecureRandom
import java.util.Base64

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class EncryptionClientSpec extends ZIOSpecDefault {
  private def randomKey(): String = { val k = new Array[Byte](32); new SecureRandom().nextBytes(k); Base64.getEncoder.encodeToString(k) }

  def spec = suite("EncryptionClient")(
    test("decrypts what it encrypted, and refuses a tampered value or another key") {
      val client = EncryptionClient.live(randomKey())
      for {
        sealedValue <- client.encrypt("s3cret")
        bytes        = Base64.getDecoder.decode(sealedValue: String)
        // Flips the lowest bit of the last byte of the decoded value. Decryption must then return
        // Left rather than altered text.
        _            = bytes(bytes.length - 1) = (bytes(bytes.length - 1) ^ 1).toByte
        tampered     = EncryptedString(Base64.getEncoder.encodeToString(bytes))
      } yield assertTrue(
        client.decrypt(sealedValue) == Right("s3cret"),
        client.decrypt(tampered).isLeft,
        EncryptionClient.live(randomKey()).decrypt(sealedValue).isLeft
      )
    }
  )
}
