/*
 * Keeps each organization's Slack bot token and answers questions about its workspace through
 * Slack's Web API. Every request goes through call, which builds the GET query, adds the bearer
 * token and splits the answer into Slack's error code or the JSON. callOrDie turns a refusal or
 * transport failure into a defect. Per-organization methods first read the token through stored,
 * so they fail with NotFound before any HTTP request when Slack is not configured. A token is
 * saved only after auth.test accepts it, and Media.save then decides whether Slack becomes
 * preferred.
 */
package io.alrelin.alerting.slack.service

import io.alrelin.admin.domain.models.alerting.{Medium, SlackConfig}
import io.alrelin.admin.repository.AlertingMediumRepository
import io.alrelin.alerting.Media
import io.alrelin.alerting.service.AlertingService
import io.alrelin.config.AlertingConfig
import io.alrelin.core.domain.organization.OrganizationId
import io.circe.{Codec, Json}
import io.circe.parser.parse
import sttp.tapir.Schema
import zio.{IO, Task, UIO, URLayer, ZIO, ZLayer}

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.nio.charset.StandardCharsets.UTF_8

/** The Slack workspace of each organization, reached through Slack's Web API with a bot token. */
trait SlackConfigService {
  def getConfig(organizationId: OrganizationId): IO[SlackConfigService.NotFound, SlackConfig]
  def removeConfig(organizationId: OrganizationId): IO[SlackConfigService.NotFound, Unit]

  /** Stores the token once Slack accepts it. */
  def createOrUpdateConfig(organizationId: OrganizationId, config: SlackConfig): IO[AlertingService.Error, Unit]

  /** Asks Slack whether it accepts the token; the answer, good or bad, is the result. */
  def testConnection(config: SlackConfig): UIO[SlackConfigService.ConnectionTest]

  /** The public channels of the organization's workspace, not archived. */
  def getChannels(organizationId: OrganizationId): IO[SlackConfigService.NotFound, List[SlackConfigService.Channel]]

  /** The email of a member of the organization's workspace. */
  def getUserEmail(organizationId: OrganizationId, slackUserId: String): IO[SlackConfigService.NotFound, String]

  /** Makes Slack the preferred medium of the default organization. */
  def setAsPreferred(): IO[SlackConfigService.NotFound, Unit]
}

object SlackConfigService {
  final case class NotFound(message: String)

  final case class Channel(id: String, name: String) derives Codec.AsObject, Schema

  /** The workspace's name when Slack accepts the token, the reason otherwise. */
  final case class ConnectionTest(team: Option[String], error: Option[String])

  val live: URLayer[AlertingConfig & AlertingMediumRepository, SlackConfigService] =
    ZLayer.fromFunction(SlackConfigServiceLive(_, _))
}

final case class SlackConfigServiceLive(config: AlertingConfig, repository: AlertingMediumRepository) extends SlackConfigService {
  import SlackConfigService.*

  /**
   * Dropping a trailing slash keeps the join with "/$method" single-slashed: a base ending in
   * "/api/" becomes "/api", and auth.test is then reached at "/api/auth.test".
   */
  private val apiUrl = config.slackApiUrl.stripSuffix("/")

  /** Calls a Web API method: the answer when Slack says ok, Slack's error code otherwise. */
  private def call(method: String, token: String, params: (String, String)*): Task[Either[String, Json]] = {
    // Only values are URL-encoded and keys are used as written: ("user" -> "U 1") becomes
    // "user=U+1". With no params the query is empty and no "?" is appended.
    val query = params.map { case (k, v) => s"$k=${URLEncoder.encode(v, UTF_8)}" }.mkString("&")
    val uri   = URI.create(s"$apiUrl/$method" + (if (query.isEmpty) "" else s"?$query"))
    Media.send(HttpRequest.newBuilder(uri).header("Authorization", s"Bearer $token").GET()).flatMap {
      // Any 2xx passes, since 204 / 100 == 2. A body that is not JSON fails the effect with
      // circe's parsing error. A body whose "ok" is missing or not true becomes Left with its
      // "error" code, or "unknown_error" when that is missing too.
      case (status, body) if status / 100 == 2 =>
        ZIO.fromEither(parse(body)).map { json =>
          if (json.hcursor.get[Boolean]("ok").contains(true)) Right(json)
          else Left(json.hcursor.get[String]("error").getOrElse("unknown_error"))
        }
      // Non-2xx answers such as 429 or 500 are failures, not Left, so callers treat them like an
      // unreachable Slack.
      case (status, _) => ZIO.fail(new IOException(s"Slack answered $method with HTTP $status"))
    }
  }

  /** The answer of a call that must succeed with the stored token. */
  private def callOrDie(method: String, token: String, params: (String, String)*): UIO[Json] =
    // A Slack refusal and a transport failure both end as defects through orDie, so callers only
    // ever see the JSON.
    call(method, token, params*).flatMap {
      case Right(json) => ZIO.succeed(json)
      case Left(error) => ZIO.fail(new IOException(s"Slack refused $method: $error"))
    }.orDie

  /**
   * Fails with NotFound both when nothing is stored for Slack and when the stored config is not a
   * SlackConfig.
   */
  private def stored(organizationId: OrganizationId): IO[NotFound, SlackConfig] =
    Media.config(repository, organizationId, Medium.Slack).flatMap {
      case Some(c: SlackConfig) => ZIO.succeed(c)
      case _                    => ZIO.fail(NotFound(s"Slack is not configured for organization $organizationId"))
    }

  override def getConfig(organizationId: OrganizationId): IO[NotFound, SlackConfig] = stored(organizationId)

  override def removeConfig(organizationId: OrganizationId): IO[NotFound, Unit] =
    // Looking the config up first makes removing an absent configuration fail with NotFound
    // instead of running a delete.
    stored(organizationId) *> repository.deleteByType(organizationId, Medium.Slack).orDie

  override def createOrUpdateConfig(organizationId: OrganizationId, slackConfig: SlackConfig): IO[AlertingService.Error, Unit] =
    // The token is checked before anything is written. An unreachable Slack or a non-2xx answer
    // gives ServiceUnavailable, a Slack error code gives BadRequest, and only an ok answer reaches
    // Media.save.
    call("auth.test", slackConfig.token)
      .mapError(e => AlertingService.Error.ServiceUnavailable(s"Slack cannot be reached: ${e.getMessage}"))
      .flatMap {
        case Right(_)    => Media.save(repository, organizationId, slackConfig)
        case Left(error) => ZIO.fail(AlertingService.Error.BadRequest(s"Slack refused the token: $error"))
      }

  override def testConnection(slackConfig: SlackConfig): UIO[ConnectionTest] =
    // This never fails: transport errors and Slack error codes both land in error. An accepted
    // token reports the answer's team field, or None when that field is absent.
    call("auth.test", slackConfig.token).fold(
      e => ConnectionTest(None, Some(s"Slack cannot be reached: ${e.getMessage}")),
      {
        case Right(json) => ConnectionTest(json.hcursor.get[String]("team").toOption, None)
        case Left(error) => ConnectionTest(None, Some(error))
      }
    )

  override def getChannels(organizationId: OrganizationId): IO[NotFound, List[Channel]] =
    stored(organizationId).flatMap { slackConfig =>
      // Slack gives the channels a page at a time; an empty cursor ends the list.
      def from(cursor: String, acc: List[Channel]): UIO[List[Channel]] = {
        // Each request asks for at most 200 public, non-archived channels, and the cursor
        // parameter is added only from the second page on.
        val params = List("types" -> "public_channel", "exclude_archived" -> "true", "limit" -> "200") ++ Option.when(cursor.nonEmpty)("cursor" -> cursor)
        callOrDie("conversations.list", slackConfig.token, params*)
          .flatMap { json =>
            val page = json.hcursor.get[List[Channel]]("channels").getOrElse(Nil)
            // For example, a first page of 200 channels with next_cursor "abc" recurses with 200
            // accumulated. A second page of 50 with next_cursor "" then returns all 250 in Slack's
            // order. A missing response_metadata or channels field counts as an empty cursor or
            // page.
            json.hcursor.downField("response_metadata").get[String]("next_cursor").getOrElse("") match {
              case ""   => ZIO.succeed(acc ++ page)
              case next => from(next, acc ++ page)
            }
          }
      }
      from("", Nil)
    }

  override def getUserEmail(organizationId: OrganizationId, slackUserId: String): IO[NotFound, String] =
    stored(organizationId).flatMap { slackConfig =>
      // Transport failures are defects. Of Slack's error codes, only user_not_found becomes
      // NotFound, and every other code dies.
      call("users.info", slackConfig.token, "user" -> slackUserId).orDie.flatMap {
        case Left("user_not_found") => ZIO.fail(NotFound(s"Slack user $slackUserId not found"))
        case Left(error)            => ZIO.die(new IOException(s"Slack refused users.info: $error"))
        // An ok answer without user.profile.email is also NotFound, not a defect.
        case Right(json) =>
          ZIO
            .fromOption(json.hcursor.downField("user").downField("profile").get[String]("email").toOption)
            .orElseFail(NotFound(s"Slack user $slackUserId has no email visible to the bot"))
      }
    }

  override def setAsPreferred(): IO[NotFound, Unit] =
    // Only the default organization's Slack config is checked, and the repository call itself
    // receives just the medium.
    stored(OrganizationId.defaultOrg) *> repository.setPreferredMedium(Medium.Slack).orDie
}
