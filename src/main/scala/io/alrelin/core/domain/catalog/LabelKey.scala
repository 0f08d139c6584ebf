package io.alrelin.core.domain.catalog

import io.circe.{Decoder, Encoder, KeyDecoder, KeyEncoder}
import sttp.tapir.{Codec, CodecFormat, DecodeResult, Schema}

/**
 * The key of a label put on a catalog item (cluster, Kafka Connect, ...). Its text form is
 * `toString`, which [[LabelKey.extractLabelKey]] reads back. Keys in the reserved namespace
 * ([[LabelKey.reservedPrefix]]) are set by the program itself; users edit only the others.
 */
sealed trait LabelKey

/** A key chosen by a user, e.g. `team`. */
final case class UserDefinedLabelKey(key: String) extends LabelKey {
  override def toString: String = key
}

/** A key of the reserved namespace, set by the program; `name` is the part after the prefix. */
final case class ReservedLabelKey(name: String) extends LabelKey {
  override def toString: String = s"${LabelKey.reservedPrefix}$name"
}

object LabelKey {

  val reservedPrefix: String = "alrelin.io/"

  /** Reads the text form of a key: not blank, without white space. */
  def extractLabelKey(s: String): Either[String, LabelKey] =
    if (s.isEmpty || s.exists(_.isWhitespace)) Left(s"Invalid label key '$s': it must be non-empty and contain no white space")
    else if (s.startsWith(reservedPrefix)) {
      val name = s.drop(reservedPrefix.length)
      if (name.isEmpty) Left(s"Invalid label key '$s': nothing after the reserved prefix")
      else Right(ReservedLabelKey(name))
    } else Right(UserDefinedLabelKey(s))

  /** Only the labels that users may set or change (the reserved ones are dropped). */
  def editableLabels(labels: Map[LabelKey, String]): Map[LabelKey, String] =
    labels.filter { case (key, _) => isEditable(key) }

  def isEditable(key: LabelKey): Boolean = key match {
    case _: UserDefinedLabelKey => true
    case _: ReservedLabelKey    => false
  }

  implicit val labelKeyEncoder: Encoder[LabelKey]       = Encoder.encodeString.contramap(_.toString)
  implicit val labelKeyDecoder: Decoder[LabelKey]       = Decoder.decodeString.emap(extractLabelKey)
  implicit val labelKeyKeyEncoder: KeyEncoder[LabelKey] = KeyEncoder.encodeKeyString.contramap(_.toString)
  implicit val labelKeyKeyDecoder: KeyDecoder[LabelKey] = KeyDecoder.instance(extractLabelKey(_).toOption)

  implicit val labelKeySchema: Schema[LabelKey] = Schema.string[LabelKey]

  /** JSON objects keyed by label (tapir only knows maps with String keys). */
  implicit def labelKeyMapSchema[V: Schema]: Schema[Map[LabelKey, V]] = Schema.schemaForMap[LabelKey, V](_.toString)

  implicit val labelKeyCodec: Codec[String, LabelKey, CodecFormat.TextPlain] =
    Codec.string.mapDecode(s =>
      extractLabelKey(s) match {
        case Right(key)  => DecodeResult.Value(key)
        case Left(error) => DecodeResult.Error(s, new IllegalArgumentException(error))
      }
    )(_.toString)
}
