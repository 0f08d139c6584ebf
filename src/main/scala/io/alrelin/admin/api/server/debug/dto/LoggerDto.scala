package io.alrelin.admin.api.server.debug.dto

import io.circe.Codec
import sttp.tapir.Schema

/** A Logback logger by its name, with its (effective) level, e.g. `LoggerDto("org.apache.kafka", "WARN")`. */
final case class LoggerDto(name: String, level: String) derives Codec.AsObject, Schema
