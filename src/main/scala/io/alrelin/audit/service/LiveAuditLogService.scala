package io.alrelin.audit.service

import io.alrelin.admin.api.logging.logThrowable
import io.alrelin.admin.license.{LicenseInvalid, LicenseStatus, LicenseValid}
import io.alrelin.audit.repository.EventRepository
import io.alrelin.audit.service.AuditLogService.{Error, Unhandled}
import io.alrelin.auditlog.domain.{CreateEvent, Event, EventFilter}
import io.alrelin.common.utils.{InfiniteScrollReply, InfiniteScrollRequest}
import io.alrelin.core.domain.organization.OrganizationId
import zio._

import java.time.temporal.ChronoUnit
import java.util.UUID

final class LiveAuditLogService(eventRepository: EventRepository, license: LicenseStatus) extends AuditLogService {

  /**
   * Hourly deletes audit log events older than the license's audit day limit
   */
  def startCleanOldEventDaemon: UIO[Unit] = {
    // Invalid licenses are capped at one day; None arises only from a valid license without an
    // audit day limit, which skips the cleanup daemon.
    val maybeDayLimit = license match {
      case _: LicenseInvalid => Some(1) // invalid license keeps a single day of events
      case valid: LicenseValid =>
        valid.license.limits.auditDaysLimit
    }

    maybeDayLimit match {
      case Some(dayLimit) =>
        val cleanUp: ZIO[Any, Throwable, Unit] =
          // The cutoff is recomputed from the clock on every run, e.g. a 30-day limit deletes
          // events older than now minus 30 days at each pass.
          Clock.instant.flatMap(now => eventRepository.deleteExpired(now.minus(dayLimit.toLong, ChronoUnit.DAYS))) *>
            ZIO.logDebug("Expired audit log events cleaned")
        // The first cleanup runs immediately, then one hour after each run finishes; a failed run
        // is logged and the next one still comes. forkDaemon lets this return at once, outside the
        // caller's scope.
        ZIO.logDebug(s"Clean audit log events older than $dayLimit every hour") *>
          cleanUp.ignoreLogged
            .repeat(Schedule.spaced(1.hour))
            .forkDaemon
            .unit
      case None =>
        ZIO
          .logDebug(s"License has no audit day limits, we will keep events forever")
    }
  }

  override def create(event: CreateEvent): IO[AuditLogService.Error, Event] =
    // Resources the repository acquires are released when this effect completes.
    ZIO.scoped {
      eventRepository
        .create(event)
        .flatMapError { e =>
          // repositories return a Throwable, we need to turn it into a proper IO[Error]
          val message = s"Cannot create audit log event '${event.summary}'"
          ZIO
            .logThrowable(message, e)
            .as(Unhandled(message))
        }
        .flatMap { dbEvent =>
          ZIO
            .fromOption(
              dbEvent.toEvent
            ) // the stored event may not convert back into an Event
            .orElseFail(
              Unhandled(
                s"This should never happen: created event from CreatedEvent (v2) could not be transformed in Event (v2)"
              )
            )
        }
    }

  override def listEvents(
    organizationId: OrganizationId,
    infiniteScrollRequest: InfiniteScrollRequest[UUID],
    filters: Set[EventFilter]
  ): IO[Error, InfiniteScrollReply[Event, UUID]] =
    ZIO.scoped {
      eventRepository
        .findAll(organizationId, infiniteScrollRequest, filters)
        .map(reply => reply.flatMapData(_.toEvent))
        .flatMapError { e =>
          val message = s"Cannot list audit log events for organization $organizationId"
          ZIO
            .logThrowable(message, e)
            .as(Unhandled(message))
        }
    }

}
