/*
 * Declares the tapir descriptions of the audit log endpoints: one lists an organization's events
 * page by page and one fetches the catalog. Both build on auditLogRoot, which adds token
 * authentication, GET and the organization id path segment. The list endpoint adds paging
 * parameters and seven optional query parameters. These are decoded into a Set of EventFilter
 * values, and a set is encoded back into the same parameters.
 */
package io.alrelin.admin.api.server.auditlog

import cats.Order
import cats.data.{NonEmptyList, NonEmptySet}
import io.alrelin.admin.api.common.EndPoint
import io.alrelin.admin.api.common.Parameters.organizationIdInPath
import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.auditlog.domain.{AuditEventCatalog, EventFilter, EventType, ResourceType}
import io.alrelin.common.utils.InfiniteScrollReply
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.circe.Codec
import sttp.tapir.*
import sttp.tapir.codec.enumeratum.plainCodecEnumEntry
import sttp.tapir.json.circe.*

import java.time.Instant
import java.util.UUID

/** The audit log endpoints (the logic is in [[Routes]]), and the JSON instances of the events they return. */
object endpoints {

  /**
   * These codecs and schemas are what jsonBody needs for the EventDTO pages returned by
   * listEventsV2.
   */
  implicit val eventTypeDTOCodec: Codec[EventTypeDTO]   = Codec.AsObject.derived
  implicit val eventTypeDTOSchema: Schema[EventTypeDTO] = Schema.derived
  implicit val eventDTOCodec: Codec[EventDTO]           = Codec.AsObject.derived
  implicit val eventDTOSchema: Schema[EventDTO]         = Schema.derived

  /**
   * Text codecs for the repeatable eventType and resourceType parameters, built from the
   * enumeratum entries, so each value must match an entry name to decode.
   */
  private given sttp.tapir.Codec[String, EventType, CodecFormat.TextPlain]    = plainCodecEnumEntry[EventType](using EventType)
  private given sttp.tapir.Codec[String, ResourceType, CodecFormat.TextPlain] = plainCodecEnumEntry[ResourceType](using ResourceType)
  /**
   * toNes in nonEmptySet needs a cats Order for emails, derived here from Email's scala Ordering.
   */
  private given Order[Email]                                        = Order.fromOrdering

  /**
   * If take is omitted it is 20, and values outside 1 to 500 fail validation, so a page is never
   * empty or unbounded.
   */
  private val takeInQuery: EndpointInput.Query[Int] =
    query[Int]("take").default(20).validate(Validator.inRange(1, 500)).description("Number of events to return")

  private val tokenForMoreInQuery: EndpointInput.Query[Option[UUID]] =
    query[Option[UUID]]("tokenForMore").description("The tokenForMore of the previous page, to get the next one")

  /**
   * An empty list becomes None, so a repeatable parameter that is not given adds no filter.
   * Otherwise the values become a sorted set without duplicates: user=b&user=a&user=a gives a and
   * b.
   */
  private def nonEmptySet[A: Order](values: List[A]): Option[NonEmptySet[A]] = NonEmptyList.fromList(values).map(_.toNes)

  /**
   * The filters, all optional and ANDed: each repeatable parameter keeps the events matching one of
   * its values; `from` and `to` go together (`from` inclusive, `to` exclusive).
   */
  private val filtersInQuery: EndpointInput[Set[EventFilter]] =
    query[List[UUID]]("clusterId").description("Events about one of these clusters")
      .and(query[List[EventType]]("eventType").description("Events of one of these types"))
      .and(query[Option[String]]("resourceName").description("Events whose resource name contains this text"))
      .and(query[List[ResourceType]]("resourceType").description("Events about one of these resource types"))
      .and(query[List[Email]]("user").description("Events made by one of these users"))
      .and(query[Option[Instant]]("from").description("Events at or after this time (with `to`)"))
      .and(query[Option[Instant]]("to").description("Events before this time (with `from`)"))
      .mapDecode { case (clusters, eventTypes, resourceName, resourceTypes, users, from, to) =>
        // from and to are checked as a pair. Both together give one DateFilter, neither gives no
        // date filter, and only one of them fails decoding on from/to.
        val dates: DecodeResult[Option[EventFilter]] = (from, to) match {
          case (Some(start), Some(end)) => DecodeResult.Value(Some(EventFilter.DateFilter(start, end)))
          case (None, None)             => DecodeResult.Value(None)
          case _                        => DecodeResult.Error("from/to", new IllegalArgumentException("from and to must be given together"))
        }
        // Each parameter that is given adds one filter, so a request without filter parameters
        // decodes to the empty set.
        dates.map { date =>
          Set.empty[EventFilter] ++
            nonEmptySet(clusters).map(EventFilter.ClusterFilter(_)) ++
            nonEmptySet(eventTypes).map(EventFilter.EventTypeFilter(_)) ++
            resourceName.map(EventFilter.ResourceNameFilter(_)) ++
            nonEmptySet(resourceTypes).map(EventFilter.ResourceTypeFilter(_)) ++
            nonEmptySet(users).map(EventFilter.UserFilter(_)) ++
            date
        }
      } { filters =>
        // Encoding works the other way round. Each filter kind is flattened back into its
        // parameter list in sorted order, and for resourceName and the dates only the first
        // matching filter is used.
        val list = filters.toList
        (
          list.collect { case EventFilter.ClusterFilter(ids) => ids.toSortedSet.toList }.flatten,
          list.collect { case EventFilter.EventTypeFilter(types) => types.toSortedSet.toList }.flatten,
          list.collectFirst { case EventFilter.ResourceNameFilter(contains) => contains },
          list.collect { case EventFilter.ResourceTypeFilter(types) => types.toSortedSet.toList }.flatten,
          list.collect { case EventFilter.UserFilter(users) => users.toSortedSet.toList }.flatten,
          list.collectFirst { case EventFilter.DateFilter(start, _) => start },
          list.collectFirst { case EventFilter.DateFilter(_, end) => end }
        )
      }

  /**
   * The organization id comes first in every endpoint's input; Routes reads it for the
   * PlatformAuditlogRead check.
   */
  private val auditLogRoot = EndPoint.endpointWithToken.get.in("audit-log" / organizationIdInPath)

  /** `GET /audit-log/{organizationId}/v2/events`: one page of the organization's events, newest first. */
  val listEventsV2
      : Endpoint[AuthToken, (OrganizationId, Int, Option[UUID], Set[EventFilter]), ErrorInfo, InfiniteScrollReply[EventDTO, UUID], Any] =
    // The input tuple is organization id, take, tokenForMore and the filter set, in the order
    // Routes destructures it.
    auditLogRoot
      .in("v2" / "events")
      .in(takeInQuery)
      .in(tokenForMoreInQuery)
      .in(filtersInQuery)
      .name("list-audit-log-events")
      .description("List the audit log events of an organization, newest first, page by page")
      .out(jsonBody[InfiniteScrollReply[EventDTO, UUID]])

  /** `GET /audit-log/{organizationId}/catalog`: the event types and resource types the filters take. */
  val catalog: Endpoint[AuthToken, OrganizationId, ErrorInfo, AuditEventCatalog, Any] =
    // The only input is the organization id, which Routes uses just for the permission check
    // before building the catalog.
    auditLogRoot
      .in("catalog")
      .name("get-audit-log-catalog")
      .description("List the event types and resource types of the audit log")
      .out(jsonBody[AuditEventCatalog])
}
