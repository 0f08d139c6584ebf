package io.alrelin.admin.api.common

import io.circe.Codec
import sttp.tapir.Schema

/** One code sample of the ReDoc `x-codeSamples` extension. */
final case class LangInterpreter(lang: String, source: String) derives Codec.AsObject, Schema
