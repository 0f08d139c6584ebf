package io.alrelin.admin.api.server.platform

import io.circe.Codec
import sttp.tapir.Schema

/** One switch the frontend reads from `GET /feature-flags`. */
final case class FeatureFlag(name: String, value: Boolean) derives Codec.AsObject, Schema
