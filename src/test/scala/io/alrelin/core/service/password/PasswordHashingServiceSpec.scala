/*
 * Checks that PasswordHashingService salts each hash, and that HashedPassword.from rejects
 * malformed strings.
 */
package io.alrelin.core.service.password

import org.junit.runner.RunWith
import zio.ZIO
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class PasswordHashingServiceSpec extends ZIOSpecDefault {
  def spec = suite("PasswordHashingService")(
    test("two hashes of one password differ (random salt), and each reads back as a hash") {
      for {
        a <- ZIO.serviceWithZIO[PasswordHashingService](_.hash("pa55word"))
        b <- ZIO.serviceWithZIO[PasswordHashingService](_.hash("pa55word"))
      } yield assertTrue(
        a != b,
        HashedPassword.from(a.secret.doNotUseDirectly) == Right(a),
        !a.toString.contains(a.secret.doNotUseDirectly)
      )
    }.provide(PasswordHashingService.live),
    test("from refuses a string that is not a hash") {
      assertTrue(
        HashedPassword.from("pa55word").isLeft,
        HashedPassword.from("pbkdf2_sha256$0$c2FsdA==$aGFzaA==").isLeft,
        HashedPassword.from("pbkdf2_sha256$1000$c2FsdA==$").isLeft
      )
    }
  )
}
