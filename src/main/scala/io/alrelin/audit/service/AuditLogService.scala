/*
 * Defines the audit-log service contract, its error type, a no-op layer, a live layer and two
 * extension helpers. The live layer takes EventRepository and LicenseStatus from the environment,
 * builds LiveAuditLogService from them and starts its old-event cleanup daemon before handing the
 * service out. The helpers build on createAuditLogEvent and listEvents to send events in the
 * background and to fetch one page of events.
 */
package io.alrelin.audit.service

import cats.data.NonEmptySet
import io.circe.Json
import io.alrelin.admin.license.LicenseStatus
import io.alrelin.audit.repository.EventRepository
import io.alrelin.auditlog.domain._
import io.alrelin.common.utils.{InfiniteScrollReply, InfiniteScrollRequest}
import io.alrelin.core.domain.organization.OrganizationId
import zio._

import java.util.UUID

/** Service allowing create and list events
  */
trait AuditLogService {

  /** Create a new event, can fail with [[AuditLogService.Error]]
    */
  def create(event: CreateEvent): IO[AuditLogService.Error, Event]

  /** List events, paginated with filters
    */
  def listEvents(
      organizationId:        OrganizationId,
      infiniteScrollRequest: InfiniteScrollRequest[UUID],
      filters:               Set[EventFilter]
  ): IO[AuditLogService.Error, InfiniteScrollReply[Event, UUID]]

  /** Create a new event, logging and swallowing the error if failing
    */
  def createAuditLogEvent(event: CreateEvent): UIO[Unit] =
    // A failed create is logged and then dropped by ignore, so callers get UIO[Unit] and never see
    // the Error.
    create(event)
      .tapError(err => ZIO.logError(s"Error while creating audit log event: $err"))
      .ignore
}

object AuditLogService {
  sealed trait Error extends Throwable with Product with Serializable {
    val message: String
  }
  final case class Unhandled(message: String) extends Error

  /**
   * Nothing is stored here: listing always returns an empty reply, and create only builds an Event
   * in memory from the request.
   */
  val noop: ULayer[AuditLogService] = ZLayer.succeed(new AuditLogService {
    override def listEvents(
        organizationId:        OrganizationId,
        infiniteScrollRequest: InfiniteScrollRequest[UUID],
        filters:               Set[EventFilter]
    ): IO[Error, InfiniteScrollReply[Event, UUID]] = ZIO.succeed(InfiniteScrollReply.empty)

    override def create(event: CreateEvent): IO[Error, Event] =
      for {
        // orDie turns a failure of randomUUID into a defect, which keeps the error channel typed
        // as Error; a missing context becomes Json.Null below.
        uuid <- ZIO.attempt(UUID.randomUUID()).orDie
        now  <- Clock.instant
      } yield Event(
        uuid,
        now,
        event.eventType,
        event.message,
        event.service,
        event.organizationId,
        event.userEmail,
        event.resourceId,
        event.tags,
        event.context.getOrElse(Json.Null)
      )
  })

  val layer: URLayer[EventRepository with LicenseStatus, AuditLogService] = ZLayer.fromZIO(
    for {
      eventRepository <- ZIO.service[EventRepository]
      licenseStatus   <- ZIO.service[LicenseStatus]
      auditLogService = LiveAuditLogService(eventRepository, licenseStatus)
      // The cleanup daemon is started while the layer is being built, so it is already running
      // once any caller receives the service.
      _ <- auditLogService.startCleanOldEventDaemon
    } yield auditLogService
  )

  extension (auditLogService: AuditLogService) {
    def sendEventForked(event: CreateEvent): UIO[Unit] = {
      // forkDaemon detaches the send from the caller's fiber, so the caller does not wait on it
      // and finishing first does not cancel it; errors were already swallowed by
      // createAuditLogEvent.
      auditLogService.createAuditLogEvent(event).forkDaemon.unit
    }
  }

  extension (auditLogService: AuditLogService) {
    def listLastTenElementsForResourceMatchingType(
        organizationId: OrganizationId,
        resourceName:   String,
        eventType:      EventType
    ): IO[Error, List[Event]] =
      // Requests the first page of 10 events matching both the resource name and the single event
      // type, then keeps only the data and drops the cursor.
      auditLogService
        .listEvents(
          organizationId        = organizationId,
          infiniteScrollRequest = InfiniteScrollRequest.first(10),
          filters = Set[EventFilter](
            EventFilter.ResourceNameFilter(resourceName),
            EventFilter.EventTypeFilter(NonEmptySet.one(eventType))
          )
        )
        .map(_.data)
  }
}
