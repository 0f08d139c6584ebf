/*
 * Defines the JSON request and response bodies for the Slack and Teams alerting settings and for
 * choosing the preferred medium, each deriving a circe codec and a tapir schema. The read
 * responses are built from the domain configs through from, which passes the stored token or hook
 * URL through masked so the secret is not returned whole. The connection-test responses are built
 * from the services' ConnectionTest values, with success worked out from whether an error is
 * present.
 */
package io.alrelin.admin.api.server.alerting

import io.alrelin.admin.domain.models.alerting.{Medium, SlackConfig, TeamsConfig}
import io.alrelin.alerting.slack.service.SlackConfigService
import io.alrelin.alerting.teams.service.TeamsConfigService
import io.circe.Codec
import sttp.tapir.Schema

import java.util.UUID

/** A stored secret as it is shown back: all but its last four characters hidden. */
private def masked(secret: String): String =
  // A value of eight characters or fewer is starred entirely. A longer one keeps its last four, so
  // a 12-character token becomes eight stars followed by its last four characters.
  if (secret.length <= 8) "*" * secret.length else "*" * (secret.length - 4) + secret.takeRight(4)

final case class GetSlackConfigResponse(token: String) derives Codec.AsObject, Schema

object GetSlackConfigResponse {
  def from(config: SlackConfig): GetSlackConfigResponse = GetSlackConfigResponse(masked(config.token))
}

final case class CreateOrUpdateSlackConfigRequest(token: String) derives Codec.AsObject, Schema

/** `team` is the workspace's name when Slack accepts the token, `error` Slack's reason otherwise. */
final case class TestSlackConnectionResponse(success: Boolean, team: Option[String], error: Option[String]) derives Codec.AsObject, Schema

object TestSlackConnectionResponse {
  def fromDomain(test: SlackConfigService.ConnectionTest): TestSlackConnectionResponse =
    // success is true exactly when the test carries no error; team and error are passed through
    // unchanged.
    TestSlackConnectionResponse(test.error.isEmpty, test.team, test.error)
}

final case class GetChannelsResponse(channels: List[SlackConfigService.Channel]) derives Codec.AsObject, Schema

final case class GetTeamsConfigResponse(hookUrl: String) derives Codec.AsObject, Schema

object GetTeamsConfigResponse {
  /**
   * The hook URL is masked the same way as the Slack token.
   */
  def from(config: TeamsConfig): GetTeamsConfigResponse = GetTeamsConfigResponse(masked(config.hookUrl))
}

final case class CreateOrUpdateTeamsConfigRequest(hookUrl: String) derives Codec.AsObject, Schema

final case class TestTeamsConnectionResponse(success: Boolean, error: Option[String]) derives Codec.AsObject, Schema

object TestTeamsConnectionResponse {
  def fromDomain(test: TeamsConfigService.ConnectionTest): TestTeamsConnectionResponse =
    TestTeamsConnectionResponse(test.error.isEmpty, test.error)
}

/**
 * `type` is backquoted because it is a Scala keyword; the derived JSON field is still named type.
 */
final case class GetConfiguredMediumResponse(id: UUID, `type`: Medium, isPreferred: Boolean) derives Codec.AsObject, Schema

final case class SetPreferredMediumRequest(medium: Medium) derives Codec.AsObject, Schema
