package io.alrelin.config

import io.circe.Decoder

/** Whether the frontend may send product usage metrics. Written as a plain boolean. */
final case class EnableProductMetrics(value: Boolean)

object EnableProductMetrics {
  implicit val decoder: Decoder[EnableProductMetrics] = Decoder.decodeBoolean.map(EnableProductMetrics(_))
}
