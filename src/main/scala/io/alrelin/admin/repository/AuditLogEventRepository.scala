/*
 * Defines storage for audit log events and extension methods that wrap upsert, delete and generic
 * actions so their outcomes are recorded as events. Each wrapper runs the caller's effect and
 * passes its result or error through unchanged. On success it resolves the resource type through
 * AuditLogResourceResolver, builds an AuditLogEventType and adds the created event to the
 * repository. On a Forbidden ConsoleError it records an event with createEvent's positional false
 * flag before the error continues.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.audit.v3._
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio.{IO, UIO, ZIO}

import java.time.Instant
import java.util.UUID

/** Repository to store audit log events.
  */
trait AuditLogEventRepository:
  /** Add an event. There is no update method.
    */
  def add(event: AuditLogEvent): UIO[Unit]

  /** Delete an event.
    * @return
    *   true if an element has been removed
    */
  def delete(id: UUID): UIO[Boolean]

  /** Find an event
    */
  def find(id: UUID): UIO[Option[AuditLogEvent]]

  /** List all events
    * @param from
    *   only list events after this date (if provided)
    */
  def list(from: Option[Instant]): UIO[List[AuditLogEvent]]

  /** Delete all events until the provided date
    */
  def deleteEventsUntil(timestamp: Instant): UIO[Unit]

object AuditLogEventRepository:

  extension (repo: AuditLogEventRepository)

    /** Automatically log an upsert operation. Some fields of the event will be automatically generated
      */
    def logUpsert[E <: ConsoleError, T: ToMetadataAndSpec: AuditLogResourceResolver](
        apiCaller: ApiCaller,
        resourceName: String,
        priorStateZIO: IO[E, Option[T]],
        request: Option[T],
        dryRun: Boolean = false,
        cluster: Option[ClusterSlug] = None,
        parent: Option[String] = None
    )(
        upsert: IO[E, UpsertResult]
    ): ZIO[Any, E, UpsertResult] = for {
      // Prior state is read before the upsert runs so it captures the state before the change. A
      // failed lookup becomes None instead of stopping the upsert.
      priorState <- priorStateZIO.orElse(ZIO.succeed(None))
      result <-
        upsert
          .tapSome { case res @ (UpsertResult.Created | UpsertResult.Updated) =>
            val action = res match
              case UpsertResult.Created => AuditLogActionType.Create
              case UpsertResult.Updated => AuditLogActionType.Update

            val resourceType = AuditLogResourceResolver[T].resolve()
            val eventType    = AuditLogEventType(resourceType.namespace, resourceType, action)
            val addEvent     = AuditLogEvent
              .createEvent(apiCaller, resourceName, eventType, cluster = cluster, parent = parent, before = priorState, resource = request)
              .flatMap(repo.add)
            // In dry-run mode the upsert still runs, but no event is stored.
            ZIO.when(!dryRun)(addEvent)
          }
          .tapSomeError { case c: ConsoleError if c.kind == ConsoleErrorKind.Forbidden =>
            val resourceType = AuditLogResourceResolver[T].resolve()
            // When the upsert is Forbidden there is no result to read, so the action is inferred
            // from prior state: Some(existing) gives Update and None gives Create. A failed
            // prior-state lookup therefore reports Create.
            val eventType    = AuditLogEventType(
              resourceType.namespace,
              resourceType,
              priorState.map(_ => AuditLogActionType.Update).getOrElse(AuditLogActionType.Create)
            )
            val addEvent     =
              // Arguments are passed positionally here, with false in the slot the success path
              // leaves to createEvent's default, and with priorState and request as before and
              // resource.
              AuditLogEvent.createEvent(apiCaller, resourceName, eventType, false, cluster, parent, priorState, request).flatMap(repo.add)
            ZIO.when(!dryRun)(addEvent)
          }
    } yield result

    /**
     * Convenience overload for an already-known prior state; dryRun is fixed to false.
     */
    def logUpsert[E <: ConsoleError, T: ToMetadataAndSpec: AuditLogResourceResolver](
        apiCaller: ApiCaller,
        resourceName: String,
        priorState: Option[T],
        request: Option[T]
    )(
        upsert: IO[E, UpsertResult]
    ): ZIO[Any, E, UpsertResult] = logUpsert(apiCaller, resourceName, priorState, request, false)(upsert)

    /**
     * Wraps the known prior state in ZIO.succeed, so the main overload's fallback to None never
     * triggers. cluster and parent keep their None defaults.
     */
    def logUpsert[E <: ConsoleError, T: ToMetadataAndSpec: AuditLogResourceResolver](
        apiCaller: ApiCaller,
        resourceName: String,
        priorState: Option[T],
        request: Option[T],
        dryRun: Boolean
    )(
        upsert: IO[E, UpsertResult]
    ): ZIO[Any, E, UpsertResult] = logUpsert(apiCaller, resourceName, ZIO.succeed(priorState), request, dryRun)(upsert)

    /** Automatically log a delete operation. Some fields of the event will be automatically generated
      */
    def logDelete[E <: ConsoleError, T: ToMetadataAndSpec: AuditLogResourceResolver](
        apiCaller: ApiCaller,
        resourceName: String,
        cluster: Option[ClusterSlug] = None,
        parent: Option[String] = None
    )(
        delete: IO[E, Boolean]
    ): ZIO[Any, E, Boolean] =
      // Only a true result, meaning something was removed, is logged; false yields no event.
      // Unlike logUpsert there is no dry-run switch and no before or resource payload.
      delete
        .tapSome { case true =>
          val resourceType = AuditLogResourceResolver[T].resolve()
          val eventType    = AuditLogEventType(resourceType.namespace, resourceType, AuditLogActionType.Delete)
          AuditLogEvent
            .createEvent[T](apiCaller, resourceName, eventType, cluster = cluster, parent = parent)
            .flatMap(repo.add)
        }
        .tapSomeError { case c: ConsoleError if c.kind == ConsoleErrorKind.Forbidden =>
          val resourceType = AuditLogResourceResolver[T].resolve()
          val eventType    = AuditLogEventType(resourceType.namespace, resourceType, AuditLogActionType.Delete)
          // A Forbidden delete is still recorded with the false flag, then the error propagates to
          // the caller.
          AuditLogEvent.createEvent[T](apiCaller, resourceName, eventType, false, cluster = cluster, parent = parent).flatMap(repo.add)
        }
    /**
     * Logs an arbitrary action type after any successful completion. No resource payload exists,
     * so createEvent is typed with None.type.
     */
    def logAction[E <: ConsoleError, T: AuditLogResourceResolver](actionType: AuditLogActionType, apiCaller: ApiCaller, resourceName: String, cluster: Option[ClusterSlug])(
        action: IO[E, Unit]
    ): ZIO[Any, E, Unit] =
      action
        .tap(_ =>
          val resourceType: AuditLogResourceType = AuditLogResourceResolver[T].resolve()
          val eventType: AuditLogEventType       = AuditLogEventType(resourceType.namespace, resourceType, actionType)
          AuditLogEvent.createEvent[None.type](apiCaller, resourceName, eventType, cluster = cluster).flatMap(repo.add)
        )
        .tapSomeError { case c: ConsoleError if c.kind == ConsoleErrorKind.Forbidden =>
          // Forbidden failures are recorded as for upserts and deletes; other errors log nothing.
          val resourceType: AuditLogResourceType = AuditLogResourceResolver[T].resolve()
          AuditLogEvent.createEvent[None.type](apiCaller, resourceName, AuditLogEventType(resourceType.namespace, resourceType, actionType), false, cluster = cluster).flatMap(repo.add)
        }
