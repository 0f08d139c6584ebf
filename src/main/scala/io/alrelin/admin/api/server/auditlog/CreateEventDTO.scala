/*
 * Carries the fields of an audit event that is to be recorded. toCreateEvent turns them into the
 * auditlog domain's CreateEvent.
 */
package io.alrelin.admin.api.server.auditlog

import io.circe.Json
import io.alrelin.auditlog.domain
import io.alrelin.auditlog.domain.{EventType, ResourceId, Tag}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email

final case class CreateEventDTO(
    eventType: EventType,
    message: String,
    service: domain.Service,
    organizationId: OrganizationId,
    userEmail: Email,
    resourceId: ResourceId,
    tags: List[Tag],
    context: Option[Json]
) {
  /**
   * Copies every field across unchanged, with context still an Option, so no validation or
   * defaulting happens here.
   */
  def toCreateEvent: domain.CreateEvent =
    domain.CreateEvent(
      eventType = eventType,
      message = message,
      service = service,
      organizationId = organizationId,
      userEmail = userEmail,
      resourceId = resourceId,
      tags = tags,
      context = context
    )
}
