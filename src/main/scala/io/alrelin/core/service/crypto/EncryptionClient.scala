/*
 * Encrypts strings to storable text and back under one AES key held by Live. Each encrypt call
 * draws a fresh 12-byte IV from the shared SecureRandom, so the same plaintext gives different
 * text on each call. decrypt undoes the layout that encrypt writes by splitting it at byte 12. It
 * turns any failure, such as bad base64, input shorter than the IV or a failed tag check, into a
 * DecryptionError value instead of throwing.
 */
package io.alrelin.core.service.crypto

import io.alrelin.core.service.crypto.types.EncryptedString
import zio.{Task, ZIO, ZLayer}

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}

trait EncryptionClient {
  def encrypt(plain: String): Task[EncryptedString]
  def decrypt(value: EncryptedString): Either[EncryptionClient.DecryptionError, String]
}

object EncryptionClient {
  final case class DecryptionError(message: String) extends Exception(message)

  /** AES-GCM with a 256-bit key given in base64; a value is base64(iv ++ ciphertext ++ tag). */
  final class Live(key: SecretKeySpec) extends EncryptionClient {
    private val random = new SecureRandom()

    def encrypt(plain: String): Task[EncryptedString] = ZIO.attempt {
      val iv     = new Array[Byte](12)
      random.nextBytes(iv)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv))
      val sealedBytes = cipher.doFinal(plain.getBytes("UTF-8"))
      EncryptedString(Base64.getEncoder.encodeToString(ByteBuffer.allocate(iv.length + sealedBytes.length).put(iv).put(sealedBytes).array()))
    }

    def decrypt(value: EncryptedString): Either[DecryptionError, String] =
      try {
        val bytes  = Base64.getDecoder.decode(value: String)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV that encrypt prepended; the rest goes to doFinal, which
        // checks the tag and fails if any byte has changed.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, 12))
        Right(new String(cipher.doFinal(bytes, 12, bytes.length - 12), "UTF-8"))
      } catch { case e: Exception => Left(DecryptionError(s"cannot decrypt value: ${e.getMessage}")) }
  }

  def live(base64Key: String): Live = new Live(new SecretKeySpec(Base64.getDecoder.decode(base64Key), "AES"))
}
