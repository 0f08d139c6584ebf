package io.alrelin.config

import io.circe.derivation.Configuration

/** Settings of the config file's decoders: keys are the field names, left-out keys take the field's default. */
private[config] object ConfigJson {
  given configuration: Configuration = Configuration.default.withDefaults
}
