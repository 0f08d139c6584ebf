package io.alrelin.admin.api.server.alerting

import io.alrelin.admin.api.server.SignedIn
import io.alrelin.admin.repository.{OrganizationRepository, Repos, UserRepository}
import io.alrelin.admin.repository.postgres.PostgresAlertingMediumRepository
import io.alrelin.admin.service.Services
import io.alrelin.alerting.service.AlertingService
import io.alrelin.alerting.slack.service.SlackConfigService
import io.alrelin.alerting.teams.service.TeamsConfigService
import io.alrelin.config.AlertingConfig
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.{PlatformPermissionService, Resource}
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.stubs.SlackTeamsServer
import org.junit.runner.RunWith
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.Server
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class AlertingRoutesSpec extends ZIOSpecDefault {

  private val stub = ZLayer.scoped(ZIO.acquireRelease(ZIO.attempt(
    SlackTeamsServer.start(0, Set("xoxb-good-1234"), Some("Acme"), List("C1" -> "general", "C2" -> "alerts"), Map("U1" -> "admin@example.com"))
  ))(s => ZIO.succeed(s.stop())))

  private final case class Api(port: Int) {
    def apply(method: String, path: String, body: String): Task[(Int, String)] = SignedIn.call(port, SignedIn.token("admin@example.com"), method, path, body)
  }

  /** The server on the routes, with admin@example.com an Editor of the default organization's platform. */
  private val serve = ZLayer(for {
    _    <- ZIO.serviceWithZIO[OrganizationRepository](_.create("acme", "Acme"))
    _    <- ZIO.serviceWithZIO[UserRepository](_.create(Repos.email("admin")))
    _    <- ZIO.serviceWithZIO[PlatformPermissionService](
              _.addUserRoles(Realm.fromOrganizationId(OrganizationId.defaultOrg), Repos.email("admin"), Resource.Platform, Set(BuiltinRole.Editor.id)))
    port <- Server.install(ZioHttpInterpreter().toHttp(Routes.all))
  } yield Api(port))

  def spec = suite("alerting routes over HTTP, against the Slack and Teams stand-in")(
    test("Slack: a bad token is refused, a good one stored and shown masked; channels and users come from Slack; removal") {
      for {
        run      <- ZIO.service[Api]
        before   <- run("GET", "alerting/slack/1", "")
        bad      <- run("POST", "alerting/slack/1", """{"token":"xoxb-bad"}""")
        set      <- run("POST", "alerting/slack/1", """{"token":"xoxb-good-1234"}""")
        read     <- run("GET", "alerting/slack/1", "")
        tested   <- run("POST", "alerting/slack/1/test", """{"token":"xoxb-bad"}""")
        channels <- run("GET", "alerting/slack/1/channel", "")
        user     <- run("GET", "alerting/slack/1/user/U1", "")
        noUser   <- run("GET", "alerting/slack/1/user/U9", "")
        // a signed-in user with no permission on the organization reads none of it
        stranger <- ZIO.foreach(List("alerting/slack/1/channel", "alerting/slack/1/user/U1", "alerting/1"))(p =>
                      SignedIn.call(run.port, SignedIn.token("cy@example.com"), "GET", p).map(_._1))
        removed  <- run("DELETE", "alerting/slack/1", "")
        after    <- run("GET", "alerting/slack/1/channel", "")
      } yield assertTrue(
        before._1 == 404,
        bad._1 == 400 && bad._2.contains("invalid_auth"),
        set._1 == 200,
        read == (200 -> """{"token":"**********1234"}"""),
        tested == (200 -> """{"success":false,"team":null,"error":"invalid_auth"}"""),
        channels == (200 -> """{"channels":[{"id":"C1","name":"general"},{"id":"C2","name":"alerts"}]}"""),
        user._1 == 200 && user._2.contains("\"email\":\"admin@example.com\""),
        noUser._1 == 404,
        stranger == List(403, 403, 403),
        removed._1 == 200,
        after._1 == 404
      )
    },
    test("Teams: the test message reaches the webhook; the first medium configured is preferred until another is chosen") {
      for {
        run       <- ZIO.service[Api]
        hook      <- ZIO.serviceWith[SlackTeamsServer](_.teamsHookUrl("ops"))
        noTeams   <- run("PUT", "alerting/preferred", """{"medium":"Teams"}""")
        _         <- run("POST", "alerting/slack/1", """{"token":"xoxb-good-1234"}""")
        badHook   <- run("POST", "alerting/teams/1", """{"hookUrl":"ftp://example.com/hook"}""")
        set       <- run("POST", "alerting/teams/1", s"""{"hookUrl":"$hook"}""")
        tested    <- run("POST", "alerting/teams/1/test", s"""{"hookUrl":"$hook"}""")
        messages  <- ZIO.serviceWith[SlackTeamsServer](_.messages)
        listed    <- run("GET", "alerting/1", "")
        preferred <- run("PUT", "alerting/preferred", """{"medium":"Teams"}""")
        relisted  <- run("GET", "alerting/1", "")
      } yield assertTrue(
        noTeams._1 == 404,
        badHook._1 == 400,
        set._1 == 200,
        tested == (200 -> """{"success":true,"error":null}"""),
        messages.map(_._1) == List("/teams/ops"),
        messages.head._2.contains(TeamsConfigService.testMessage),
        listed._2.contains(""""type":"Slack","isPreferred":true""") && listed._2.contains(""""type":"Teams","isPreferred":false"""),
        preferred._1 == 200,
        relisted._2.contains(""""type":"Slack","isPreferred":false""") && relisted._2.contains(""""type":"Teams","isPreferred":true""")
      )
    }
  ).provideShared(
    stub,
    ZLayer.fromFunction((s: SlackTeamsServer) => AlertingConfig(s.slackApiUrl)),
    Services.all(ConsoleConfig("unused")),
    PostgresAlertingMediumRepository.layer,
    SlackConfigService.live,
    TeamsConfigService.live,
    AlertingService.live,
    Server.defaultWith(_.binding("127.0.0.1", 0)),
    serve
  ) @@ TestAspect.sequential
}
