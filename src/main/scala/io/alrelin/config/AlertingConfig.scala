package io.alrelin.config

import io.alrelin.config.ConfigJson.given
import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder

/**
 * Where the alerting services reach Slack: the base URL of its Web API (the method name follows a
 * slash). Teams is reached at the incoming-webhook URL each organization configures.
 */
final case class AlertingConfig(slackApiUrl: String = "https://slack.com/api")

object AlertingConfig {
  implicit val decoder: Decoder[AlertingConfig] = ConfiguredDecoder.derived
}
