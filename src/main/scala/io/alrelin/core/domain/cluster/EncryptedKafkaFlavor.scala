package io.alrelin.core.domain.cluster

import io.alrelin.core.service.crypto.types.EncryptedString

/**
 * A KafkaFlavor as stored: its one secret holds the encrypted text. Stored through avro4s (see
 * EncryptedKafkaFlavorDbCodec), so the other fields keep plain types.
 */
sealed trait EncryptedKafkaFlavor

object EncryptedKafkaFlavor {
  final case class Aiven(apiToken: EncryptedString, project: String, serviceName: String) extends EncryptedKafkaFlavor

  final case class Confluent(key: String, secret: EncryptedString, confluentEnvironmentId: String, confluentClusterId: String)
      extends EncryptedKafkaFlavor

  final case class Gateway(
      url: String,
      user: String,
      password: EncryptedString,
      virtualCluster: Option[String],
      ignoreUntrustedCertificate: Boolean
  ) extends EncryptedKafkaFlavor
}
