package io.alrelin.consoleplus.model

import io.alrelin.core.domain.cluster.ClusterJson.given
import io.circe.Codec
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema

/** The kind of managed Kafka behind a cluster, with the credentials of its management API. */
sealed trait KafkaFlavor

object KafkaFlavor {
  final case class Aiven(apiToken: String, project: String, serviceName: String) extends KafkaFlavor

  final case class Confluent(key: String, secret: String, confluentEnvironmentId: String, confluentClusterId: String)
      extends KafkaFlavor

  /** A Kafka gateway in front of the brokers, optionally exposing one of its virtual clusters. */
  final case class Gateway(
      url: String,
      user: String,
      password: String,
      virtualCluster: Option[String],
      ignoreUntrustedCertificate: Boolean
  ) extends KafkaFlavor

  implicit val codec: Codec[KafkaFlavor]   = ConfiguredCodec.derived
  implicit val schema: Schema[KafkaFlavor] = Schema.derived
}
