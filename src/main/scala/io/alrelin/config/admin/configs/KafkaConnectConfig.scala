package io.alrelin.config.admin.configs

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.config.ConfigJson.given
import io.alrelin.core.domain.cluster.KafkaConnectSecurity
import io.alrelin.core.domain.clusters.values.NonEmptyStringInstances.given
import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder

/** A Kafka Connect server of a configured cluster; its slug comes from `id`, or else `name`. */
final case class KafkaConnectConfig(
    id: Option[NonEmptyString] = None,
    name: NonEmptyString,
    url: NonEmptyString,
    security: KafkaConnectSecurity = KafkaConnectSecurity.KafkaConnectNoSecurity,
    headers: Map[String, String] = Map.empty,
    ignoreUntrustedCertificate: Boolean = false
)

object KafkaConnectConfig {
  implicit val decoder: Decoder[KafkaConnectConfig] = ConfiguredDecoder.derived
}
