/*
 * Stores, looks up, deletes and pages through audit events in the cdk_auditlog.events table of a
 * Postgres database via doobie, with each query run through DoobieUtils.run. Resource ids are kept
 * as JSON and tags as a text array, using the codecs declared at the top of the class. Listing
 * uses keyset pagination: the request's token is the id of the last event already shown, and one
 * extra row is fetched to tell whether another page exists.
 */
package io.alrelin.audit.repository

import cats.data.NonEmptyList
import cats.implicits.*
import doobie.*
import doobie.implicits.*
import doobie.postgres.circe.jsonb.implicits.*
import doobie.postgres.implicits.*
import doobie.util.Read
import io.circe.Json
import io.alrelin.audit.db.Events
import io.alrelin.auditlog.domain.*
import io.alrelin.auditlog.domain.EventFilter.*
import io.alrelin.common.utils.{InfiniteScrollReply, InfiniteScrollRequest}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.database.schemas.AuditLogDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.devtools.api.common.types.extensions.*
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{Clock, Random, Task, UIO, URLayer}

import java.time.Instant
import java.util.UUID

class PostgresEventRepository(val database: Database) extends EventRepository with DoobieUtils:
  /**
   * Resource ids are written and read as jsonb through ResourceIdDbCodec; a decode failure becomes
   * a doobie error carrying the decoder's message.
   */
  implicit val resourceIdPut: Put[ResourceId] = Put[Json].tcontramap(ResourceIdDbCodec.jsonEncoder.apply)

  implicit val resourceIdGet: Get[ResourceId] = Get[Json].temap(ResourceIdDbCodec.jsonDecoder.decodeJson(_).left.map(e => e.message))

  /**
   * The column order here must match both the Read for Events and the value order in createEvents.
   */
  private val eventsField = fr"""
      id,
      timestamp,
      event_type,
      event_type_v1,
      message,
      service_v1,
      service,
      organization_id,
      user_email,
      resource_id_v1,
      resource_id,
      resource_type_v1,
      resource_type,
      resource_name,
      tags,
      context"""

  private type ReadList[T] = Read[List[T]]
  private type PutList[T]  = Put[List[T]]

  // tags are stored as a postgres text array
  implicit val tagRead: ReadList[Tag] = Tag.unsafeAll(Read[List[String]])

  implicit val tagPut: PutList[Tag] = Tag.unsafeAll(Put[List[String]])

  /**
   * Yields the number of inserted rows; the values follow the eventsField column order.
   */
  private def createEvents(events: Events): UIO[Int] =
    run(sql"""insert into cdk_auditlog.events ($eventsField) values (${events.id}, ${events.timestamp}, ${events.eventType}, ${events.eventTypeV1}, ${events.message}, ${events.serviceV1},
                 ${events.service}, ${events.organizationId}, ${events.userEmail}, ${events.resourceIdV1}, ${events.resourceId}, ${events.resourceTypeV1}, ${events.resourceType}, ${events.resourceName}, ${events.tags}, ${events.context})""".update.run)

  /**
   * The id and timestamp come from ZIO Random and Clock, so the returned Events holds exactly what
   * was inserted.
   */
  override def create(request: CreateEvent): Task[Events] =
    for
      uuid <- Random.nextUUID
      now  <- Clock.instant
      events = Events.fromCreateEvent(request, uuid, now)
      _ <- createEvents(events)
    yield events

  override def find(id: UUID): Task[Option[Events]] =
    run(sql"select $eventsField from cdk_auditlog.events where id = $id".query[Events].option)

  override def delete(id: UUID): Task[Boolean] =
    // True when at least one row with that id was removed.
    run(sql"delete from cdk_auditlog.events where id = $id".update.run).map(_ > 0)

  private def eventFilterToAppliedFragment(eventFilter: EventFilter): Fragment =
    eventFilter match
      case ClusterFilter(clustersIds) =>
        // Compares the clusterId key of the resource_id JSON, read as text by ->>, against the ids
        // as strings.
        Fragments.in(fr"resource_id ->>'clusterId'", clustersIds.map(_.toString).toNonEmptyList)
      case EventTypeFilter(eventsType) =>
        Fragments.in(fr"event_type", eventsType.map(_.entryName.toLowerCase).toNonEmptyList)
      case ResourceNameFilter(contains) =>
        // The search text is a bound parameter and position() does no pattern matching, so % or _
        // in it are matched literally.
        fr"position(${contains} in resource_name) > 0"
      case ResourceTypeFilter(resourceType) =>
        Fragments.in(fr"resource_type", resourceType.map(_.entryName.toLowerCase).toNonEmptyList)
      case UserFilter(users) =>
        val emails = users.map(email => Email.unwrap(email).toLowerCase)
        // Both sides are lowercased, making the email match case-insensitive.
        Fragments.in(fr"lower(user_email)", emails.toNonEmptyList)
      case DateFilter(startInclusive, endExclusive) =>
        // Half-open range: an event exactly at endExclusive is left out.
        fr"timestamp >= $startInclusive AND timestamp < $endExclusive"

  /**
   * With take 2 and three rows, the first two are returned and the token is the second one's id;
   * with two rows or fewer the token is None.
   */
  private def buildInfiniteScrollReply(take: Int, toReturnPlusOneIfAny: List[Events]): InfiniteScrollReply[Events, UUID] = {
    // more results returned than requested means there is a next page
    val (returnedEvents, nextEvent) = toReturnPlusOneIfAny.splitAt(take)
    InfiniteScrollReply(
      returnedEvents,
      if (nextEvent.isEmpty) None else returnedEvents.lastOption.map(_.id) // you can't have the last one if you don't return results
    )
  }

  override def findAll(
      organizationId: OrganizationId,
      infiniteScrollRequest: InfiniteScrollRequest[UUID],
      filters: Set[EventFilter]
  ): Task[InfiniteScrollReply[Events, UUID]] =
    val takeOneMore = infiniteScrollRequest.take + 1
    // Keeps only rows strictly after the token row in the descending (timestamp, id) order; an
    // unknown token id joins nothing, so the page comes back empty.
    val joinPart    = infiniteScrollRequest.tokenForMore.map(token => fr"""JOIN (SELECT timestamp as previous_timestamp, id as previous_id FROM cdk_auditlog.EVENTS WHERE id = $token) as previous ON ((timestamp, id) < (previous_timestamp, previous_id))""").getOrElse(Fragment.empty)
    // format: off
    val filter =
      // The organization condition is always applied, and every filter is ANDed to it.
      Fragments.whereAnd(NonEmptyList.of(fr"organization_id = $organizationId", filters.map(eventFilterToAppliedFragment).toList*))
    def request =
      // The id tie-break gives rows with equal timestamps a fixed order, which the row comparison
      // in joinPart relies on.
      sql"""select $eventsField FROM cdk_auditlog.events $joinPart $filter order by timestamp desc, id desc limit $takeOneMore"""
    // format: on
    run(request.query[Events].to[List]).map(buildInfiniteScrollReply(infiniteScrollRequest.take, _))

  override def deleteExpired(expiredWhenBefore: Instant): Task[Unit] =
    // The cutoff is inclusive: events stamped exactly at expiredWhenBefore are deleted too.
    run(sql"""delete from cdk_auditlog.events where timestamp <= $expiredWhenBefore""".update.run).unit

object PostgresEventRepository:
  def layer: URLayer[AuditLogDataSource, EventRepository] = DoobieUtils.buildLayer(_.dataSource, new PostgresEventRepository(_))
