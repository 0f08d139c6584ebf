package io.alrelin.config

import io.alrelin.config.ConfigJson.given
import io.circe.Codec
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema

/** Which optional modules of the console are enabled; the frontend shows only those. */
final case class ModuleEnable(selfServe: Boolean = true, dataMasking: Boolean = true, alerting: Boolean = true)

object ModuleEnable {
  implicit val codec: Codec[ModuleEnable]   = ConfiguredCodec.derived
  implicit val schema: Schema[ModuleEnable] = Schema.derived
}
