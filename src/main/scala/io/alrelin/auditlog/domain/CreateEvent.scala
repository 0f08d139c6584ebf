package io.alrelin.auditlog.domain

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.circe.Json

/** A request to record an audit log event; the id and timestamp are set when it is stored. */
final case class CreateEvent(
    eventType: EventType,
    message: String,
    service: Service,
    organizationId: OrganizationId,
    userEmail: Email,
    resourceId: ResourceId,
    tags: List[Tag],
    context: Option[Json]
) {

  /** A one-line description for logs, e.g. `admin.group.created on group 12: Group created`. */
  def summary: String =
    s"${eventType.entryName} on ${resourceId.resourceType.entryName} ${resourceId.resourceName}: $message"
}
