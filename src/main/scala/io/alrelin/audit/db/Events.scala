/*
 * Maps audit events between a database row that keeps both current and legacy V1 columns and the
 * domain Event. Reading a row prefers the current columns and derives missing values from the V1
 * ones. Writing a row fills both forms, so V1 columns stay populated even for new data.
 */
package io.alrelin.audit.db

import io.circe.Json
import io.alrelin.auditlog.domain.{CreateEvent, Event, EventType, ResourceId, ResourceType, Service, ServiceV1}

import java.time.Instant
import java.util.UUID

case class Events(
    id: UUID,
    timestamp: Instant,
    eventType: Option[EventType],
    eventTypeV1: String,
    message: String,
    serviceV1: ServiceV1,
    service: Option[Service],
    organizationId: Int,
    userEmail: String,
    resourceIdV1: Option[String],
    resourceId: Option[ResourceId],
    resourceTypeV1: Option[String],
    resourceType: Option[ResourceType],
    resourceName: Option[String],
    tags: List[String],
    context: Json
) {
  // Falls back to the legacy V1 columns when the current ones are not set
  def toEvent: Option[Event] =
    // The result is None when any one of resource id, service or event type can be neither read
    // nor derived from its V1 value.
    for {
      resourceId <- resourceId.orElse(
        for {
          // A V1 resource id needs both the type and id strings, interpreted under serviceV1; if
          // either is missing, no fallback exists.
          definedResourceType <- resourceTypeV1
          definedResourceId   <- resourceIdV1
          resourceId          <- ResourceId.fromV1(serviceV1, definedResourceType, definedResourceId)
        } yield resourceId
      )
      service <- service.orElse(Service.fromServiceV1(serviceV1))
      eventType <- eventType.orElse(EventType.fromV1(eventTypeV1))
    } yield Event(
      id,
      timestamp,
      eventType,
      message,
      service,
      organizationId,
      userEmail,
      resourceId,
      tags,
      context
    )
}

object Events {
  def fromEvent(event: Event): Events =
    // The V1 resource columns are left None because resourceId is always set, so toEvent never
    // reaches that fallback; eventTypeV1 and serviceV1 are still derived from the current values.
    Events(
      id = event.id,
      timestamp = event.timestamp,
      eventType = Some(event.eventType),
      eventTypeV1 = event.eventType.toV1,
      message = event.message,
      serviceV1 = ServiceV1.fromService(event.service),
      service = Some(event.service),
      organizationId = event.organizationId,
      userEmail = event.userEmail,
      resourceIdV1 = None,
      resourceId = Some(event.resourceId),
      resourceTypeV1 = None,
      resourceType = Some(event.resourceId.resourceType),
      resourceName = Some(event.resourceId.resourceName),
      tags = event.tags,
      context = event.context
    )

  /**
   * The caller supplies the id and timestamp, the service comes from the resource id, and a
   * missing context is stored as an empty JSON object.
   */
  def fromCreateEvent(createEvent: CreateEvent, id: UUID, now: Instant): Events =
    Events(
      id = id,
      timestamp = now,
      eventType = Some(createEvent.eventType),
      eventTypeV1 = createEvent.eventType.toV1,
      message = createEvent.message,
      serviceV1 = ServiceV1.fromService(createEvent.resourceId.service),
      service = Some(createEvent.resourceId.service),
      organizationId = createEvent.organizationId,
      userEmail = createEvent.userEmail,
      resourceIdV1 = None,
      resourceId = Some(createEvent.resourceId),
      resourceTypeV1 = None,
      resourceType = Some(createEvent.resourceId.resourceType),
      resourceName = Some(createEvent.resourceId.resourceName),
      tags = createEvent.tags,
      context = createEvent.context.getOrElse(Json.obj())
    )
}
