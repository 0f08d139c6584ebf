package io.alrelin.audit.repository

import io.alrelin.audit.db
import io.alrelin.auditlog.domain.{CreateEvent, EventFilter}
import io.alrelin.common.utils.{InfiniteScrollReply, InfiniteScrollRequest}
import io.alrelin.core.domain.organization.OrganizationId
import zio.Task

import java.time.Instant
import java.util.UUID

/** Repository creating, getting, listing events
  */
trait EventRepository {

  /** Create an event
    * @param request
    *   payload including all the details to create the event
    * @return
    *   The created element
    */
  def create(request: CreateEvent): Task[db.Events]

  /** Get an element by id
    * @param id
    *   uuid of the searched element
    * @return
    *   The element if existing
    */
  def find(id: UUID): Task[Option[db.Events]]

  /** Delete element by id
    * @param id
    *   uuid of the deleted element
    * @return
    *   true if element deleted
    */
  def delete(id: UUID): Task[Boolean]

  /** Delete all elements expired given expiration date
    * @param expiredWhenBefore
    *   delete all record where their expired date is before
    */
  def deleteExpired(expiredWhenBefore: Instant): Task[Unit]

  /** List events with filters and pagination
    * @param organizationId
    *   organization id
    * @param infiniteScrollRequest
    *   infinite scroll request to paginate
    * @param filters
    *   filters to apply
    * @return
    *   a page of events
    */
  def findAll(
      organizationId: OrganizationId,
      infiniteScrollRequest: InfiniteScrollRequest[UUID],
      filters:               Set[EventFilter]
  ): Task[InfiniteScrollReply[db.Events, UUID]]
}

object EventRepository {
  /**
   * Immutable counter: each count returns a new copy, so callers must keep the returned value,
   * typically by folding from empty.
   */
  final case class MigrationStat(migrated: Int, notMigrated: Int) {
    /**
     * Increments are private[repository], so only repository code can change the counts; other
     * callers only read them.
     */
    private[repository] def countNotMigrated: MigrationStat = this.copy(notMigrated = notMigrated + 1)
    private[repository] def countMigrated:    MigrationStat = this.copy(migrated    = migrated + 1)
  }

  object MigrationStat {
    /**
     * Starting point for that fold, with both counts at zero.
     */
    def empty: MigrationStat = MigrationStat(0, 0)
  }
}
