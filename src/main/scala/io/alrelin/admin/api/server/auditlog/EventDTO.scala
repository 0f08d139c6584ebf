/*
 * Builds the outward view of a recorded audit event from a domain Event. from copies the id,
 * timestamp, message and identifiers as they are. It replaces the event type with an EventTypeDTO
 * and the service with a BusinessServiceName.
 */
package io.alrelin.admin.api.server.auditlog

import io.circe.Json
import io.alrelin.auditlog.domain.{Event, ResourceId, Tag}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email

import java.time.Instant
import java.util.UUID

final case class EventDTO(
    id: UUID,
    timestamp: Instant,
    eventType: EventTypeDTO,
    message: String,
    service: BusinessServiceName,
    organizationId: OrganizationId,
    userEmail: Email,
    resourceId: ResourceId,
    tags: List[Tag],
    context: Json
)

object EventDTO {
  def from(event: Event): EventDTO =
    EventDTO(
      id = event.id,
      timestamp = event.timestamp,
      eventType = EventTypeDTO.from(event.eventType),
      message = event.message,
      service = BusinessServiceName.fromService(event.service),
      organizationId = event.organizationId,
      userEmail = event.userEmail,
      resourceId = event.resourceId,
      tags = event.tags,
      context = event.context
    )
}
