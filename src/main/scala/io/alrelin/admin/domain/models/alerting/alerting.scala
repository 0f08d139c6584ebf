package io.alrelin.admin.domain.models.alerting

import doobie.{Meta, Read}
import doobie.postgres.implicits.*
import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.Schema
import io.circe.syntax.*
import io.circe.{Decoder, Encoder, Json}

import java.util.UUID

/** A channel that alerts can be sent through. */
sealed trait Medium extends EnumEntry

object Medium extends Enum[Medium] with CirceEnum[Medium] {
  override val values: IndexedSeq[Medium] = findValues

  /** JSON bodies carry it by name. */
  implicit val schema: Schema[Medium] = sttp.tapir.codec.enumeratum.schemaForEnumEntry[Medium](using this)

  case object Slack extends Medium
  case object Teams extends Medium

  implicit val meta: Meta[Medium] =
    Meta[String].tiemap(s => withNameOption(s).toRight(s"Unknown medium '$s'"))(_.entryName)
}

/** The settings of one medium; stored as JSON tagged with the medium's name. */
sealed trait MediumConfig {
  def medium: Medium
}

object MediumConfig {
  private val tag = "medium"

  implicit val encoder: Encoder[MediumConfig] = Encoder.instance { config =>
    val fields = config match {
      case c: SlackConfig => Json.obj("token" -> c.token.asJson)
      case c: TeamsConfig => Json.obj("hookUrl" -> c.hookUrl.asJson)
    }
    fields.deepMerge(Json.obj(tag -> config.medium.asJson))
  }

  implicit val decoder: Decoder[MediumConfig] = Decoder.instance { cursor =>
    cursor.get[Medium](tag).flatMap {
      case Medium.Slack => cursor.get[String]("token").map(SlackConfig(_))
      case Medium.Teams => cursor.get[String]("hookUrl").map(TeamsConfig(_))
    }
  }
}

/** A Slack workspace, reached with a bot token. */
final case class SlackConfig(token: String) extends MediumConfig {
  override def medium: Medium = Medium.Slack
}

/** A Teams channel, reached through its incoming webhook. */
final case class TeamsConfig(hookUrl: String) extends MediumConfig {
  override def medium: Medium = Medium.Teams
}

/** A configured medium of an organization. */
final case class AlertingMediumSummary(id: UUID, medium: Medium, preferred: Boolean)

object AlertingMediumSummary {
  implicit val read: Read[AlertingMediumSummary] = Read.derived
}
