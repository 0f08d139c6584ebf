package io.alrelin.auditlog.domain

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.circe.Json

import java.time.Instant
import java.util.UUID

/** A stored audit log event. */
final case class Event(
    id: UUID,
    timestamp: Instant,
    eventType: EventType,
    message: String,
    service: Service,
    organizationId: OrganizationId,
    userEmail: Email,
    resourceId: ResourceId,
    tags: List[Tag],
    context: Json
)

object Event {

  /**
   * An event from the raw column values of a stored row (organization id, user email and tags as
   * read from the database).
   */
  def apply(
      id: UUID,
      timestamp: Instant,
      eventType: EventType,
      message: String,
      service: Service,
      organizationId: Int,
      userEmail: String,
      resourceId: ResourceId,
      tags: Seq[String],
      context: Json
  ): Event =
    new Event(
      id,
      timestamp,
      eventType,
      message,
      service,
      OrganizationId.wrap(organizationId),
      Email.wrap(userEmail),
      resourceId,
      Tag.wrapAll(tags.toList),
      context
    )
}
