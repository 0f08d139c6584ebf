/*
 * Exercises the Postgres store of alerting mediums for one organization. Each medium type keeps a
 * single row. The preferred flag moves to the most recent medium saved as preferred, and when the
 * preferred medium is deleted the flag passes to a remaining one. Every read checks state left by
 * the writes before it, so the steps must run in the order shown.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.alerting.{Medium, SlackConfig, TeamsConfig}
import io.alrelin.admin.repository.postgres.PostgresAlertingMediumRepository
import org.junit.runner.RunWith
import zio.*
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class AlertingMediumRepositorySpec extends ZIOSpecDefault {

  def spec = suite("AlertingMediumRepository")(
    test("one row per medium; a new preferred medium takes the flag; deleting the preferred one hands it on") {
      for {
        // setPreferredMedium works on the default organization: the first one made
        o       <- ZIO.serviceWithZIO[OrganizationRepository](_.create("alerts", "Alerts")).map(_.id)
        repo    <- ZIO.service[AlertingMediumRepository]
        _       <- repo.createOrUpdateByType(o, SlackConfig("xoxb-1"), true)
        // Saving Teams as preferred right after Slack takes the flag away from Slack, so the next
        // read of the preferred medium returns the Teams config.
        _       <- repo.createOrUpdateByType(o, TeamsConfig("https://hook"), true)
        teams   <- repo.getPreferredMediumConfig(o)
        // Saving Slack again with false replaces the config in its one row but leaves the flag
        // with Teams, as the listed pairs assert.
        _       <- repo.createOrUpdateByType(o, SlackConfig("xoxb-2"), false)
        slack   <- repo.getMediumConfigByType(o, Medium.Slack)
        listed  <- repo.list(o)
        // This call takes no organization id, which is why the organization above must be the
        // first one created.
        _       <- repo.setPreferredMedium(Medium.Slack)
        slackP  <- repo.getPreferredMediumConfig(o)
        // Once Slack is gone, Teams is the only medium left, and the read that follows expects it
        // to be preferred again.
        _       <- repo.deleteByType(o, Medium.Slack)
        handed  <- repo.getPreferredMediumConfig(o)
      } yield assertTrue(
        teams.contains(TeamsConfig("https://hook")),
        slack.contains(SlackConfig("xoxb-2")),
        listed.map(m => m.medium -> m.preferred).toSet == Set(Medium.Slack -> false, Medium.Teams -> true),
        slackP.contains(SlackConfig("xoxb-2")),
        handed.contains(TeamsConfig("https://hook"))
      )
    }
  ).provideShared(Repos.people >+> PostgresAlertingMediumRepository.layer)
}
