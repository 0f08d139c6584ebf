/*
 * Tests AuditLogService and PostgresEventRepository against the cdk_auditlog.events table. The
 * shared layer builds the repository and a service given an invalid licence status. Tests run
 * sequentially with live randomness and a two-minute timeout. Time comes from TestClock. The
 * listing test advances it one minute per event, giving each event a distinct, ordered timestamp.
 * The retention test advances it two days to age an event.
 */
package io.alrelin.audit

import cats.Order
import cats.data.NonEmptySet
import io.alrelin.TestDatabase
import io.alrelin.admin.license.{LicenseInvalid, LicenseStatus}
import io.alrelin.audit.repository.{EventRepository, PostgresEventRepository}
import io.alrelin.audit.service.AuditLogService
import io.alrelin.auditlog.domain.*
import io.alrelin.auditlog.domain.EventFilter.*
import io.alrelin.auditlog.domain.EventType.Admin
import io.alrelin.common.utils.InfiniteScrollRequest
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.database.schemas.AuditLogDataSource
import io.alrelin.libs.primitives.prelude.types.UserId
import org.junit.runner.RunWith
import zio.*
import zio.test.*

import java.util.UUID
import javax.sql.DataSource

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class AuditLogServiceSpec extends ZIOSpecDefault {

  /**
   * cats NonEmptySet needs an Order on its elements; emails are ordered by their unwrapped string.
   */
  private given Order[Email] = Order.by(Email.unwrap)

  /**
   * A fixed cluster UUID, so that ClusterFilter can match the event created with it.
   */
  private val cluster = UUID.fromString("c1c1c1c1-0000-4000-8000-000000000001")

  /**
   * Builds an event with a fixed message, service and tag and a final None. Only the organization,
   * type, user and resource vary.
   */
  private def event(org: Int, eventType: EventType, user: String, resourceId: ResourceId) =
    CreateEvent(eventType, "message", Service.AdminPortal, OrganizationId(org), Email.unsafe(user), resourceId, List(io.alrelin.auditlog.domain.Tag.unsafe("tag")), None)

  /** Without a licence: the free plan, which keeps one day of events. */
  private val service = ZLayer.succeed[LicenseStatus](LicenseInvalid("", new IllegalStateException("no licence"))) >>> AuditLogService.layer

  def spec = suite("audit log service over cdk_auditlog.events")(
    test("a created event reads back; it is found and deleted by id") {
      for {
        // The event has no context given, so its context must read back as an empty JSON object.
        e     <- ZIO.serviceWithZIO[AuditLogService](_.create(event(9, Admin.Token.Created, "ann@x.io", ResourceId.Admin.Token(UUID.randomUUID()))))
        repo  <- ZIO.service[EventRepository]
        found <- repo.find(e.id)
        del   <- repo.delete(e.id)
        // delete reports whether a row was removed: true the first time, false for an id already
        // gone.
        again <- repo.delete(e.id)
      } yield assertTrue(found.flatMap(_.toEvent).contains(e), e.context == io.circe.Json.obj(), del && !again)
    },
    test("listing pages newest first within the organization and applies every filter") {
      // Advancing TestClock one minute after each creation gives the events strictly increasing
      // timestamps. The newest-first order and DateFilter rely on this.
      def create(ev: CreateEvent) = ZIO.serviceWithZIO[AuditLogService](_.create(ev)) <* TestClock.adjust(1.minute)
      for {
        s     <- ZIO.service[AuditLogService]
        e1    <- create(event(1, Admin.Group.Created, "ann@x.io", ResourceId.Admin.Group(77)))
        e2    <- create(event(1, Admin.Cluster.Updated, "bob@x.io", ResourceId.Admin.Cluster(ClusterId.wrap(cluster))))
        e3    <- create(event(1, Admin.User.Permission.Added, "Ann@x.io", ResourceId.Admin.User(UserId(3))))
        // An organization 2 event with the same group and type; it must not appear in any
        // organization 1 listing or filter result.
        _     <- create(event(2, Admin.Group.Created, "ann@x.io", ResourceId.Admin.Group(77)))
        // With page size 2 over e1, e2, e3, newest first, the first page is [e3, e2] with e2's id
        // as the token. The second page resumes after e2 with [e1] and no further token.
        page1 <- s.listEvents(OrganizationId(1), InfiniteScrollRequest.first(2), Set())
        page2 <- s.listEvents(OrganizationId(1), InfiniteScrollRequest(2, page1.tokenForMore), Set())
        list  = (f: EventFilter) => s.listEvents(OrganizationId(1), InfiniteScrollRequest.first(10), Set(f)).map(_.data)
        // The resource name filter matches the group id 77 given as text.
        name  <- list(ResourceNameFilter("77"))
        kind  <- list(EventTypeFilter(NonEmptySet.one(Admin.Cluster.Updated)))
        rtype <- list(ResourceTypeFilter(NonEmptySet.one(ResourceType.User)))
        users <- list(UserFilter(NonEmptySet.one(Email.unsafe("ANN@x.io"))))
        clus  <- list(ClusterFilter(NonEmptySet.one(cluster)))
        // The bounds are e2.timestamp and e3.timestamp, and only e2 is expected. The lower bound
        // is inclusive and the upper one exclusive.
        dates <- list(DateFilter(e2.timestamp, e3.timestamp))
        last  <- s.listLastTenElementsForResourceMatchingType(OrganizationId(1), "77", Admin.Group.Created)
      } yield assertTrue(
        page1.data == List(e3, e2) && page1.tokenForMore.contains(e2.id),
        page2.data == List(e1) && page2.tokenForMore.isEmpty,
        name == List(e1) && last == List(e1),
        kind == List(e2) && clus == List(e2) && dates == List(e2),
        rtype == List(e3),
        users == List(e3, e1)
      )
    },
    test("without a licence the service deletes, when it starts, the events older than one day") {
      for {
        repo   <- ZIO.service[EventRepository]
        // Created through the repository directly, bypassing the service, at the current test
        // time.
        old    <- repo.create(event(5, Admin.Group.Deleted, "ann@x.io", ResourceId.Admin.Group(1)))
        // Two days later, the first event is older than the one-day retention and the second is
        // fresh.
        _      <- TestClock.adjust(2.days)
        recent <- repo.create(event(5, Admin.Group.Deleted, "ann@x.io", ResourceId.Admin.Group(1)))
        // Building a fresh service layer runs its start-up cleanup; provideSome supplies the
        // shared repository to it.
        _      <- ZIO.service[AuditLogService].provideSome[EventRepository](service)
        // The cleanup may finish after the layer is built, so find is retried until the old row is
        // gone. The test timeout bounds this loop.
        gone   <- repo.find(old.id).repeatUntil(_.isEmpty)
        kept   <- repo.find(recent.id)
      } yield assertTrue(gone.isEmpty, kept.contains(recent))
    }
  ).provideShared(
    TestDatabase.dataSource >>> ZLayer.fromFunction(AuditLogDataSource(_: DataSource)) >>> PostgresEventRepository.layer >+> service
  ) @@ TestAspect.sequential @@ TestAspect.withLiveRandom @@ TestAspect.timeout(2.minutes)
}
