/*
 * Drives the onboarding endpoints through a real HTTP server on a loopback port. The test expects
 * the state to start as not completed, one POST with admin credentials to complete it, and any
 * later or malformed POST to get a 400. The services and the server are shared layers, so the
 * calls in the single test run in order against one onboarding state, and each step sees what the
 * previous POST left.
 */
package io.alrelin.admin.api.server.onboarding

import io.alrelin.admin.api.server.SignedIn
import io.alrelin.admin.service.Services
import io.alrelin.config.input.ConsoleConfig
import org.junit.runner.RunWith
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.Server
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class OnboardingRoutesSpec extends ZIOSpecDefault {

  // the onboarding routes take no sign-in
  private def call(port: Int, method: String, body: String = ""): Task[(Int, String)] = SignedIn.call(port, "", method, "onboarding", body)

  /**
   * The email is put into the JSON text as it is, so callers pass plain addresses with no quotes
   * in them.
   */
  private def admin(email: String) = s"""{"adminEmail":"$email","adminPassword":"pw","marketingOptIn":false}"""

  def spec = suite("onboarding routes over HTTP")(
    test("GET tells whether onboarding is done; POST completes it once; a second POST and a bad body are 400") {
      for {
        // The server binds to port 0, so the operating system picks a free port; install returns
        // that port, and every call below uses it.
        port   <- Server.install(ZioHttpInterpreter().toHttp(Routes.all))
        before <- call(port, "GET")
        done   <- call(port, "POST", admin("root@example.com"))
        after  <- call(port, "GET")
        again  <- call(port, "POST", admin("other@example.com"))
        // The body leaves out the password and opt-in fields, so it cannot decode, and the test
        // expects a 400 for that.
        bad    <- call(port, "POST", """{"adminEmail":"x@example.com"}""")
      } yield assertTrue(
        before == (200 -> """{"completed":false}"""),
        done._1 == 200,
        after == (200 -> """{"completed":true}"""),
        again._1 == 400,
        again._2.contains("Onboarding already completed"),
        bad._1 == 400
      )
    }
  ).provideShared(Services.all(ConsoleConfig("Acme")), Server.defaultWith(_.binding("127.0.0.1", 0)))
}
