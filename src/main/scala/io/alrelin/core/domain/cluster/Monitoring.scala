package io.alrelin.core.domain.cluster

import io.circe.Codec
import sttp.tapir.Schema

/** Which metrics are collected for a cluster. */
final case class Monitoring(coreMetrics: Boolean, applicationMetrics: Boolean, analysisMetrics: Boolean)
    derives Codec.AsObject

object Monitoring {
  implicit val schema: Schema[Monitoring] = Schema.derived
}
