/*
 * Keeps each organization's Teams incoming-webhook address and checks it by posting a test
 * message. stored reads the configuration through Media.config and fails with NotFound unless a
 * TeamsConfig is found. getConfig, removeConfig and setAsPreferred all go through stored.
 * Addresses are checked with Media.httpUri both when saved and when tested, and saving goes
 * through Media.save, which decides whether Teams becomes preferred.
 */
package io.alrelin.alerting.teams.service

import io.alrelin.admin.domain.models.alerting.{Medium, TeamsConfig}
import io.alrelin.admin.repository.AlertingMediumRepository
import io.alrelin.alerting.Media
import io.alrelin.alerting.service.AlertingService
import io.alrelin.core.domain.organization.OrganizationId
import io.circe.Json
import zio.{IO, URLayer, ZIO, ZLayer}

import java.net.http.HttpRequest

/** The Teams channel of each organization, reached through its incoming webhook. */
trait TeamsConfigService {
  def getConfig(organizationId: OrganizationId): IO[TeamsConfigService.Error, TeamsConfig]
  def removeConfig(organizationId: OrganizationId): IO[TeamsConfigService.Error, Unit]

  /** Stores the webhook address, which must be an http(s) URL. */
  def createOrUpdateConfig(organizationId: OrganizationId, config: TeamsConfig): IO[AlertingService.Error, Unit]

  /** Posts a test message to the webhook; whether Teams took it is the result (it fails with no Error). */
  def testConnection(config: TeamsConfig): IO[TeamsConfigService.Error, TeamsConfigService.ConnectionTest]

  /** Makes Teams the preferred medium of the default organization. */
  def setAsPreferred(): IO[TeamsConfigService.Error, Unit]
}

object TeamsConfigService {
  /**
   * NotFound is the only case, so a match on Error needs no other branch.
   */
  sealed trait Error
  final case class NotFound(message: String) extends Error

  /** Empty error when Teams took the test message. */
  final case class ConnectionTest(error: Option[String])

  val testMessage = "Test message: alerts of this organization will be posted to this channel."

  val live: URLayer[AlertingMediumRepository, TeamsConfigService] = ZLayer.fromFunction(TeamsConfigServiceLive(_))
}

final case class TeamsConfigServiceLive(repository: AlertingMediumRepository) extends TeamsConfigService {
  import TeamsConfigService.*

  private def stored(organizationId: OrganizationId): IO[Error, TeamsConfig] =
    Media.config(repository, organizationId, Medium.Teams).flatMap {
      case Some(c: TeamsConfig) => ZIO.succeed(c)
      case _                    => ZIO.fail(NotFound(s"Teams is not configured for organization $organizationId"))
    }

  override def getConfig(organizationId: OrganizationId): IO[Error, TeamsConfig] = stored(organizationId)

  override def removeConfig(organizationId: OrganizationId): IO[Error, Unit] =
    // Looking the config up first makes removing an absent configuration fail with NotFound
    // instead of deleting nothing.
    stored(organizationId) *> repository.deleteByType(organizationId, Medium.Teams).orDie

  override def createOrUpdateConfig(organizationId: OrganizationId, config: TeamsConfig): IO[AlertingService.Error, Unit] =
    Media.httpUri(config.hookUrl) match {
      case Some(_) => Media.save(repository, organizationId, config)
      case None    => ZIO.fail(AlertingService.Error.BadRequest(s"The Teams webhook must be an http(s) URL: ${config.hookUrl}"))
    }

  override def testConnection(config: TeamsConfig): IO[Error, ConnectionTest] =
    Media.httpUri(config.hookUrl) match {
      // An address that is not an absolute http(s) URL is reported in the result without any
      // request being made.
      case None => ZIO.succeed(ConnectionTest(Some("The Teams webhook must be an http(s) URL")))
      case Some(uri) =>
        val body = Json.obj("text" -> Json.fromString(testMessage)).noSpaces
        Media
          .send(HttpRequest.newBuilder(uri).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)))
          .fold(
            e => ConnectionTest(Some(s"Teams cannot be reached: ${e.getMessage}")),
            {
              // Any 2xx status counts as taken. Other statuses keep at most the first 200
              // characters of Teams' answer, and transport failures land in the fold's first
              // branch, so the effect never fails.
              case (status, _) if status / 100 == 2 => ConnectionTest(None)
              case (status, answer)                 => ConnectionTest(Some(s"Teams answered HTTP $status: ${answer.take(200)}"))
            }
          )
    }

  override def setAsPreferred(): IO[Error, Unit] =
    // Only the default organization's Teams config is checked, and the repository call receives
    // just the medium.
    stored(OrganizationId.defaultOrg) *> repository.setPreferredMedium(Medium.Teams).orDie
}
