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

object CreateEvent {
  /*
   * The callers name the same eight parameters in several ways. Each naming is an overload below,
   * with a wider collection type for the tags so that the erasures differ; a positional call picks
   * the case-class apply, the most specific one.
   */

  def apply(
      `type`: EventType,
      message: String,
      service: Service,
      organizationId: OrganizationId,
      user: Email,
      resourceId: ResourceId,
      unixTimestamp: Seq[Tag],
      metadata: Option[Json]
  ): CreateEvent =
    new CreateEvent(`type`, message, service, organizationId, user, resourceId, unixTimestamp.toList, metadata)

  def apply(
      eventType: EventType,
      message: String,
      service: Service,
      organizationId: OrganizationId,
      who: Email,
      resourceId: ResourceId,
      searchTerms: Iterable[Tag],
      jsonPayload: Option[Json]
  ): CreateEvent =
    new CreateEvent(eventType, message, service, organizationId, who, resourceId, searchTerms.toList, jsonPayload)

  def apply(
      `type`: EventType,
      title: String,
      vendor: Service,
      organizationId: OrganizationId,
      userId: Email,
      resource: ResourceId,
      context: IterableOnce[Tag],
      payload: Option[Json]
  ): CreateEvent =
    new CreateEvent(`type`, title, vendor, organizationId, userId, resource, context.iterator.toList, payload)
}
