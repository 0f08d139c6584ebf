/*
 * Describes how the program authenticates to Amazon in two sealed families with the same four
 * cases and field names: AmazonSecurity holds the secret key and private key in clear, and
 * EncryptedAmazonSecurity holds them in encrypted types. Both get circe codecs from
 * ConfiguredCodec under ClusterJson's settings, so each case is written as an object whose `type`
 * field names it. Only the clear family also gets a tapir Schema.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.domain.cluster.ClusterJson.given
import io.alrelin.core.domain.clusters.values.NonEmptyStringInstances.given
import io.alrelin.core.domain.clusters.values.{AmazonPrivateKey, AmazonSecretKey}
import io.alrelin.core.domain.values.{EncryptedAmazonPrivateKey, EncryptedAmazonSecretKey}
import io.circe.Codec
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema

/** How the program authenticates to Amazon (for a Glue schema registry or an MSK cluster). */
sealed trait AmazonSecurity

object AmazonSecurity {
  /** The credentials the environment provides, from the given profile or the default one. */
  final case class FromContext(profile: Option[NonEmptyString]) extends AmazonSecurity
  final case class FromRole(role: NonEmptyString) extends AmazonSecurity
  /**
   * The secret key is AmazonSecretKey here and EncryptedAmazonSecretKey in the stored family; the
   * access key id is a NonEmptyString in both.
   */
  final case class Credentials(accessKeyId: NonEmptyString, secretKey: AmazonSecretKey) extends AmazonSecurity
  final case class IAMAnywhere(
      trustAnchorArn: NonEmptyString,
      profileArn: NonEmptyString,
      roleArn: NonEmptyString,
      certificate: NonEmptyString,
      privateKey: AmazonPrivateKey
  ) extends AmazonSecurity

  /**
   * Example: FromRole(r) is written as {"type":"FromRole","role":r}, and a FromContext without a
   * profile field decodes with profile None.
   */
  implicit val codec: Codec[AmazonSecurity]   = ConfiguredCodec.derived
  implicit val schema: Schema[AmazonSecurity] = Schema.derived
}

/** AmazonSecurity as stored: the secret and private keys are encrypted. */
sealed trait EncryptedAmazonSecurity

object EncryptedAmazonSecurity {
  final case class FromContext(profile: Option[NonEmptyString]) extends EncryptedAmazonSecurity
  final case class FromRole(role: NonEmptyString) extends EncryptedAmazonSecurity
  final case class Credentials(accessKeyId: NonEmptyString, secretKey: EncryptedAmazonSecretKey) extends EncryptedAmazonSecurity
  final case class IAMAnywhere(
      trustAnchorArn: NonEmptyString,
      profileArn: NonEmptyString,
      roleArn: NonEmptyString,
      certificate: NonEmptyString,
      privateKey: EncryptedAmazonPrivateKey
  ) extends EncryptedAmazonSecurity

  implicit val codec: Codec[EncryptedAmazonSecurity] = ConfiguredCodec.derived
}
