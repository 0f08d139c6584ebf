/*
 * Tests the Postgres audit log store. It covers add, find, list and delete directly, and the
 * logUpsert, logDelete and logAction wrappers, which run an effect and record an event depending
 * on its outcome. Every event uses the same caller, and TestClock moves time forward so that two
 * events get different timestamps. The tests share one store and run in order, so the stored
 * helper filters by a name prefix to see only the events of its own test.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.{UpsertResult, User}
import io.alrelin.admin.repository.AuditLogEventRepository.*
import io.alrelin.admin.repository.postgres.PostgresAuditLogEventRepository
import io.alrelin.audit.v3.*
import io.alrelin.audit.v3.AuditLogActionType.{Create, Delete, Update}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.libs.primitives.prelude.types.UserId
import org.junit.runner.RunWith
import zio.*
import zio.test.*

import java.time.Instant

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class AuditLogEventRepositorySpec extends ZIOSpecDefault {

  /**
   * A Forbidden error that the wrapped effects fail with, so the wrappers can be checked to record
   * refused actions as not permitted.
   */
  private object Refused extends ConsoleError(ConsoleErrorKind.Forbidden, "Forbidden", "not allowed")

  private val caller = ApiCaller.User(Repos.email("ann"), OrganizationId(1), Some("10.0.0.1"))
  private def user(name: String) =
    // Every field except the name is fixed, so two users with different names count as different
    // before and after states.
    User(UserId(1), Some(name), None, name, Repos.email(name), None, Instant.EPOCH, Instant.EPOCH, None, None, None, false, None, None)

  /** (resource name, action, permitted, has prior state, has result state) of the events whose name starts so. */
  private def stored(prefix: String) =
    // Lists every event and reduces each one to a tuple, so assertions ignore ids and timestamps.
    // For example, up-1 becomes (up-1, Create, true, false, true).
    ZIO.serviceWithZIO[AuditLogEventRepository](_.list(None)).map(
      _.filter(_.resourceName.startsWith(prefix)).map(e => (e.resourceName, e.eventType.action, e.permitted, e.priorState.isDefined, e.resultState.isDefined)).toSet
    )

  def spec = suite("admin audit log events")(
    test("events read back whole; list is oldest first after a strict bound; deleteEventsUntil includes its bound") {
      val eventType = AuditLogEventType(AuditLogNamespace.Admin, AuditLogResourceType.User, Create)
      for {
        r     <- ZIO.service[AuditLogEventRepository]
        e1    <- AuditLogEvent.createEvent[User](caller, "ann", eventType, before = Some(user("an")), resource = Some(user("ann")))
        // Moving the clock a minute gives e2 a later timestamp than e1.
        _     <- TestClock.adjust(1.minute)
        e2    <- AuditLogEvent.createEvent[None.type](caller, "x", eventType)
        // e2 is added before e1, yet the list below comes back as e1 then e2, so the ordering is
        // by timestamp and not by insertion.
        _     <- r.add(e2) *> r.add(e1)
        found <- r.find(e1.id)
        all   <- r.list(None)
        // The bound is strict: using e1's own timestamp leaves e1 out and returns only e2.
        after <- r.list(Some(e1.timestamp))
        // This deletes events up to and including the bound, which removes e1 and keeps e2.
        _     <- r.deleteEventsUntil(e1.timestamp)
        left  <- r.list(None)
        del   <- r.delete(e2.id)
        // The second delete of the same id returns false.
        again <- r.delete(e2.id)
      } yield assertTrue(found.contains(e1), all == List(e1, e2), after == List(e2), left == List(e2), del && !again)
    },
    test("logUpsert stores creates and updates with their states, nothing in a dry run or unchanged, a refusal as not permitted") {
      for {
        r <- ZIO.service[AuditLogEventRepository]
        // A create with no prior state is stored as Create with only a result state.
        _ <- r.logUpsert[Refused.type, User](caller, "up-1", ZIO.succeed(None), Some(user("a")))(ZIO.succeed(UpsertResult.Created))
        _ <- r.logUpsert[Refused.type, User](caller, "up-2", Some(user("a")), Some(user("b")))(ZIO.succeed(UpsertResult.Updated))
        // The true flag marks a dry run, so nothing is stored for up-3.
        _ <- r.logUpsert[Refused.type, User](caller, "up-3", Some(user("a")), Some(user("b")), true)(ZIO.succeed(UpsertResult.Updated))
        // A NotChanged result stores nothing for up-4.
        _ <- r.logUpsert[Refused.type, User](caller, "up-4", Some(user("a")), Some(user("a")))(ZIO.succeed(UpsertResult.NotChanged))
        // The refusal is still recorded, as Update with permitted false and both states kept. flip
        // turns the expected failure into a value so the for-comprehension goes on.
        _ <- r.logUpsert[Refused.type, User](caller, "up-5", Some(user("a")), Some(user("b")))(ZIO.fail(Refused)).flip
        s <- stored("up-")
      } yield assertTrue(s == Set(("up-1", Create, true, false, true), ("up-2", Update, true, true, true), ("up-5", Update, false, true, true)))
    },
    test("logDelete stores an event only when something was deleted, logAction on every success; refusals as not permitted") {
      for {
        r <- ZIO.service[AuditLogEventRepository]
        _ <- r.logDelete[Refused.type, User](caller, "del-1")(ZIO.succeed(true))
        // A false result means nothing was deleted, so no event is stored for del-2.
        _ <- r.logDelete[Refused.type, User](caller, "del-2")(ZIO.succeed(false))
        _ <- r.logDelete[Refused.type, User](caller, "del-3")(ZIO.fail(Refused)).flip
        // With None given there is no state, so both state flags are false, whether the effect
        // succeeds or is refused.
        _ <- r.logAction[Refused.type, User](Update, caller, "act-1", None)(ZIO.unit)
        _ <- r.logAction[Refused.type, User](Update, caller, "act-2", None)(ZIO.fail(Refused)).flip
        d <- stored("del-")
        a <- stored("act-")
      } yield assertTrue(
        d == Set(("del-1", Delete, true, false, false), ("del-3", Delete, false, false, false)),
        a == Set(("act-1", Update, true, false, false), ("act-2", Update, false, false, false))
      )
    }
  ).provideShared(Repos.admin >>> PostgresAuditLogEventRepository.layer) @@ TestAspect.sequential @@ TestAspect.withLiveRandom
}
