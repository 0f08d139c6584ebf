/*
 * Supplies the circe codecs and tapir schemas that jsonBody needs for the license summary. Routes
 * mixes this trait in so that they resolve implicitly there. Feature status and feature limit have
 * hand-written instances, and the three record types derive theirs.
 */
package io.alrelin.admin.api.server.licenses

import io.circe.{Codec, Decoder, Encoder, Json}
import sttp.tapir.Schema
import sttp.tapir.codec.enumeratum.schemaForEnumEntry

/**
 * The circe and tapir instances of the licence summary. A feature limit is written as the number
 * (`{"name": "...", "limit": 5}`) or as the string `"unlimited"`; a feature status by its name.
 */
trait Schemas {

  implicit val featureStatusEncoder: Encoder[FeatureStatus] = Encoder.encodeString.contramap(_.entryName)
  /**
   * withNameOption matches the exact entry name, so an unknown value such as "x" fails with
   * "Unknown feature status 'x'".
   */
  implicit val featureStatusDecoder: Decoder[FeatureStatus] =
    Decoder.decodeString.emap(s => FeatureStatus.withNameOption(s).toRight(s"Unknown feature status '$s'"))
  implicit val featureStatusSchema: Schema[FeatureStatus] = schemaForEnumEntry[FeatureStatus](using FeatureStatus)

  /**
   * This one constant feeds the encoder, the decoder and the schema description, which keeps the
   * three in step.
   */
  private val unlimited = "unlimited"

  implicit val featureLimitEncoder: Encoder[FeatureLimit] = {
    case FeatureLimit.Limited(value) => Json.fromLong(value)
    case FeatureLimit.Unlimited      => Json.fromString(unlimited)
  }
  /**
   * A whole number is tried first, so 5 gives Limited(5). Only the exact string "unlimited" gives
   * Unlimited, and "Unlimited" fails with "Unknown feature limit 'Unlimited'".
   */
  implicit val featureLimitDecoder: Decoder[FeatureLimit] =
    Decoder.decodeLong
      .map[FeatureLimit](FeatureLimit.Limited(_))
      .or(Decoder.decodeString.emap(s => Either.cond(s == unlimited, FeatureLimit.Unlimited, s"Unknown feature limit '$s'")))
  /**
   * The schema is typed as a string, so its description is what tells clients that a bare number
   * is also sent.
   */
  implicit val featureLimitSchema: Schema[FeatureLimit] =
    Schema.string[FeatureLimit].description(s"""A number, or "$unlimited"""")

  /**
   * These are derived from the case class fields, and any FeatureStatus or FeatureLimit field uses
   * the instances above.
   */
  implicit val featureToggleCodec: Codec[FeatureToggle]   = Codec.AsObject.derived
  implicit val featureToggleSchema: Schema[FeatureToggle] = Schema.derived

  implicit val limitedFeatureCodec: Codec[LimitedFeature]   = Codec.AsObject.derived
  implicit val limitedFeatureSchema: Schema[LimitedFeature] = Schema.derived

  implicit val lightPlatformLicenseCodec: Codec[LightPlatformLicense]   = Codec.AsObject.derived
  implicit val lightPlatformLicenseSchema: Schema[LightPlatformLicense] = Schema.derived
}
