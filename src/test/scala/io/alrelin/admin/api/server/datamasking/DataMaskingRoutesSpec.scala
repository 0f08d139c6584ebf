/*
 * Runs the data-masking policy routes end to end over a real HTTP server, with no licence set. The
 * single test first creates an organization and grants the admin user the Editor role. It then
 * installs the routes and sends a fixed sequence of requests, checking every status and body only
 * at the end. The order matters: the refused PUT hits the one-policy limit only because "cards"
 * already exists, and the later update of "cards" shows that a stored policy can still change at
 * that limit.
 */
package io.alrelin.admin.api.server.datamasking

import io.alrelin.admin.api.server.SignedIn
import io.alrelin.admin.repository.Repos
import io.alrelin.admin.service.{OrganizationService, Services}
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.{PlatformPermissionService, Resource}
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.datamasking.service.PolicyService
import org.junit.runner.RunWith
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.Server
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class DataMaskingRoutesSpec extends ZIOSpecDefault {

  private val cards = """{"topics":["payments-*"],"fields":["cardNumber"],"rule":"MaskLastN","n":4}"""

  def spec = suite("data-masking routes over HTTP, no licence (free plan)")(
    test("policies are listed; past the free plan's one policy, a new one is refused, while the stored one can still change") {
      for {
        _       <- ZIO.serviceWithZIO[OrganizationService](_.create("acme", "Acme"))
        _       <- ZIO.serviceWithZIO[PlatformPermissionService](
                     _.addUserRoles(Realm.fromOrganizationId(OrganizationId.defaultOrg), Repos.email("admin"), Resource.Platform, Set(BuiltinRole.Editor.id)))
        // The server is bound to port 0, and install yields the port actually bound.
        port    <- Server.install(ZioHttpInterpreter().toHttp(Routes.all))
        // The port and token are fixed here; each call supplies method, path and body and gets
        // back a (status, body) pair.
        run      = SignedIn.call(port, SignedIn.token("admin@example.com"), _, _, _)
        empty   <- run("GET", "data-masking/policies", "")
        created <- run("PUT", "data-masking/policies/cards", cards)
        // One policy already exists at this point, yet a 400 is expected rather than a 403, so the
        // missing n is reported ahead of the licence limit.
        invalid <- run("PUT", "data-masking/policies/emails", """{"topics":["users"],"fields":["email"],"rule":"MaskFirstN"}""")
        refused <- run("PUT", "data-masking/policies/emails", """{"topics":["users"],"fields":["email"],"rule":"MaskAll"}""")
        changed <- run("PUT", "data-masking/policies/cards", cards.replace("\"n\":4", "\"n\":6"))
        listed  <- run("GET", "data-masking/policies", "")
        // After the delete, the final GET must again list "[]".
        deleted <- run("DELETE", "data-masking/policies/cards", "")
        after   <- run("GET", "data-masking/policies", "")
      } yield assertTrue(
        empty == (200 -> "[]"),
        created._1 == 200,
        invalid._1 == 400 && invalid._2.contains("MaskFirstN needs a positive n"),
        refused._1 == 403 && refused._2.contains("The licence allows 1 data masking policies"),
        changed._1 == 200,
        listed == (200 -> """[{"name":"cards","topics":["payments-*"],"fields":["cardNumber"],"rule":"MaskLastN","n":6}]"""),
        deleted._1 == 200,
        after == (200 -> "[]")
      )
    }
  ).provideShared(
    Services.all(ConsoleConfig("unused")),
    PolicyService.live,
    Server.defaultWith(_.binding("127.0.0.1", 0))
  )
}
