package io.alrelin.core.domain.cluster

import io.alrelin.core.service.crypto.types.EncryptedString
import io.circe.derivation.Configuration
import io.circe.{Decoder, Encoder}

/**
 * Shared JSON settings of the cluster models: a sealed family is written as an object whose
 * `type` field names the case; fields left out take their default value.
 */
private[alrelin] object ClusterJson {
  given circeConfiguration: Configuration = Configuration.default.withDiscriminator("type").withDefaults

  given tapirConfiguration: sttp.tapir.generic.Configuration =
    sttp.tapir.generic.Configuration.default.withDiscriminator("type")

  given encryptedStringEncoder: Encoder[EncryptedString] = EncryptedString.wrapAll
  given encryptedStringDecoder: Decoder[EncryptedString] = EncryptedString.wrapAll
}
