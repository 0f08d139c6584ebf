package io.alrelin.core.service.password

import zio.{UIO, ULayer, ZIO, ZLayer}

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import scala.util.Try

/** A stored password hash: `pbkdf2_sha256$<iterations>$<base64 salt>$<base64 hash>`. */
final case class HashedPassword private (secret: HashedPassword.Secret)

object HashedPassword {

  /** Kept out of logs and messages. */
  final case class Secret(doNotUseDirectly: String) {
    override def toString: String = "Secret(****)"
  }

  val algorithm = "pbkdf2_sha256"

  /** Refuses any string that is not a hash in the stored form. */
  def from(s: String): Either[String, HashedPassword] = s.split('$') match {
    case Array(`algorithm`, iterations, salt, hash)
        if iterations.toIntOption.exists(_ > 0) && decodes(salt) && decodes(hash) =>
      Right(HashedPassword(Secret(s)))
    case _ => Left("not a PBKDF2 password hash")
  }

  private def decodes(b64: String): Boolean = b64.nonEmpty && Try(Base64.getDecoder.decode(b64)).isSuccess

  private[password] def make(iterations: Int, salt: Array[Byte], hash: Array[Byte]): HashedPassword = {
    val b64 = Base64.getEncoder
    HashedPassword(Secret(s"$algorithm$$$iterations$$${b64.encodeToString(salt)}$$${b64.encodeToString(hash)}"))
  }
}

trait PasswordHashingService {
  def hash(password: String): UIO[HashedPassword]
}

object PasswordHashingService {

  /** PBKDF2 with HMAC-SHA256 from the JDK, a random 16-byte salt per hash and a 256-bit result. */
  final class Live(iterations: Int) extends PasswordHashingService {
    private val random = new SecureRandom()

    def hash(password: String): UIO[HashedPassword] = ZIO.succeed {
      val salt = new Array[Byte](16)
      random.nextBytes(salt)
      val spec = new PBEKeySpec(password.toCharArray, salt, iterations, 256)
      try HashedPassword.make(iterations, salt, SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded)
      finally spec.clearPassword()
    }
  }

  /** The iteration count OWASP advises for PBKDF2-HMAC-SHA256. */
  val live: ULayer[PasswordHashingService] = ZLayer.succeed(new Live(600000))
}
