package io.alrelin.alerting.service

import io.alrelin.admin.domain.models.alerting.Medium
import io.alrelin.admin.repository.AlertingMediumRepository
import io.alrelin.core.domain.organization.OrganizationId
import zio.{IO, URLayer, ZLayer}

import java.util.UUID

/** The alerting mediums (Slack, Teams) of the organizations. */
trait AlertingService {

  /** The mediums the organization has configured, by name (it fails with no Error). */
  def listConfiguredMedium(organizationId: OrganizationId): IO[AlertingService.Error, List[AlertingService.ConfiguredMedium]]
}

object AlertingService {

  final case class ConfiguredMedium(id: UUID, `type`: Medium, isPreferred: Boolean)

  sealed trait Error

  object Error {
    case object NoPreferredMediumConfigured                       extends Error
    final case class MediumNotConfigured(medium: Medium)            extends Error
    final case class TemplateNotFound(medium: Medium, name: String) extends Error
    /** The caller's input was refused, e.g. a token Slack does not know. */
    final case class BadRequest(msg: String)                        extends Error
    /** The medium's service could not be reached. */
    final case class ServiceUnavailable(msg: String)                extends Error
  }

  val live: URLayer[AlertingMediumRepository, AlertingService] = ZLayer.fromFunction(AlertingServiceLive(_))
}

final case class AlertingServiceLive(repository: AlertingMediumRepository) extends AlertingService {

  override def listConfiguredMedium(organizationId: OrganizationId): IO[AlertingService.Error, List[AlertingService.ConfiguredMedium]] =
    repository
      .list(organizationId)
      .orDie
      .map(_.sortBy(_.medium.entryName).map(m => AlertingService.ConfiguredMedium(m.id, m.medium, m.preferred)))
}
