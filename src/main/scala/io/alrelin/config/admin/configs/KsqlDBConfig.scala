package io.alrelin.config.admin.configs

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.config.ConfigJson.given
import io.alrelin.core.domain.cluster.KsqlDBSecurity
import io.alrelin.core.domain.clusters.values.NonEmptyStringInstances.given
import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder

/** A ksqlDB server of a configured cluster; its slug comes from `id`, or else `name`. */
final case class KsqlDBConfig(
    id: Option[NonEmptyString] = None,
    name: NonEmptyString,
    url: NonEmptyString,
    security: KsqlDBSecurity = KsqlDBSecurity.KsqlDBNoSecurity,
    headers: Map[String, String] = Map.empty,
    ignoreUntrustedCertificate: Boolean = false
)

object KsqlDBConfig {
  implicit val decoder: Decoder[KsqlDBConfig] = ConfiguredDecoder.derived
}
