package io.alrelin.admin.api.server.debug

import io.alrelin.admin.api.server.debug.dto.LoggerDto

object examples {
  private[debug] val getLoggersExampleOut = List(
    LoggerDto("org.apache.kafka", "WARN"),
    LoggerDto("io.alrelin.authenticator", "DEBUG"),
    LoggerDto("io.alrelin.authenticator.adapter.Http4sWebContext", "INFO")
  )

  private[debug] val getLoggerExampleIn = "io.alrelin.authenticator"

  /**
   * The example output includes descendants of the requested name, such as the adapter logger
   * under io.alrelin.authenticator.
   */
  private[debug] val getLoggerExampleOut = List(
    LoggerDto("io.alrelin.authenticator", "DEBUG"),
    LoggerDto("io.alrelin.authenticator.adapter.Http4sWebContext", "INFO")
  )

  private[debug] val setLoggerNameInExample  = "io.alrelin.authenticator"
  private[debug] val setLoggerLevelInExample = "DEBUG"

  private[debug] val setLoggerOutExample = List(
    "io.alrelin.authenticator",
    "io.alrelin.authenticator.adapter.Http4sWebContext"
  )

  private[debug] val setLoggersInExample = List(
    LoggerDto("io.alrelin", "INFO"),
    LoggerDto("io.alrelin.authenticator", "DEBUG")
  )
  /**
   * The example output lists more names than were sent, because io.alrelin.admin sits under the
   * io.alrelin prefix.
   */
  private[debug] val setLoggersOutExample = List(
    "io.alrelin",
    "io.alrelin.admin",
    "io.alrelin.authenticator"
  )

}
