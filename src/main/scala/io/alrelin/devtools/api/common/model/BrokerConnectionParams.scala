package io.alrelin.devtools.api.common.model

/** What a Kafka client needs to reach a cluster: its bootstrap servers and client properties. */
final case class BrokerConnectionParams(bootstrapServers: String, properties: Map[String, String])
