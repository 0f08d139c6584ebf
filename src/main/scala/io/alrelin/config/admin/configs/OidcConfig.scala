package io.alrelin.config.admin.configs

import io.alrelin.config.ConfigJson.given
import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder

/**
 * The OIDC identity provider whose tokens sign users in: tokens must carry the key id `jwkKid`, be
 * signed with the RSA key `jwkPublicKey` (base64 X.509, PEM armour allowed) and be issued by
 * `issuer` or by `domain` followed by a slash.
 */
final case class OidcConfig(domain: String, jwkKid: String, jwkPublicKey: String, issuer: String)

object OidcConfig {
  implicit val decoder: Decoder[OidcConfig] = ConfiguredDecoder.derived
}
