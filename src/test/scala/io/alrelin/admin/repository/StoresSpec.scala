/*
 * Tests four small PostgreSQL-backed stores against one database shared by all four tests: label
 * colours, session values, refresh tokens and manual migration status. Each test takes its
 * repository from the layer built on the admin data source, writes through it, then reads back and
 * asserts. The tests run one after another and each uses keys of its own, so state left by one
 * does not reach another's assertions.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.repository.postgres.*
import io.alrelin.core.domain.catalog.{ReservedLabelKey, UserDefinedLabelKey}
import io.circe.Json
import org.junit.runner.RunWith
import zio.*
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class StoresSpec extends ZIOSpecDefault {

  /**
   * Arrays compare by reference, so byte values are turned into lists before equality checks; for
   * example "3" becomes List(51).
   */
  private def bytes(s: String) = s.getBytes("UTF-8").toList

  def spec = suite("label colours, sessions, refresh tokens, manual migrations")(
    test("label colours: one colour per label, the last one set; reserved keys read back; deleted per label") {
      val (team, env) = (UserDefinedLabelKey("team"), ReservedLabelKey("env"))
      for {
        r    <- ZIO.service[LabelColorRepository]
        // Setting a colour twice for the same label keeps only the second one, so the map read
        // back holds blue for team, not red. Deleting team's colour leaves env's in place.
        _    <- r.setColorOfLabel(team, "red")
        _    <- r.setColorOfLabel(team, "blue")
        _    <- r.setColorOfLabel(env, "green")
        both <- r.getColors()
        _    <- r.deleteColorOfLabels(team)
        left <- r.getColors()
      } yield assertTrue(both == Map(team -> "blue", env -> "green"), left == Map(env -> "green"))
    },
    test("sessions: values upserted per key, read one by one or all together, deleted per session") {
      for {
        r     <- ZIO.service[SessionValueRepository]
        _     <- r.update("s1", Map("a" -> "1".getBytes, "b" -> "2".getBytes))
        // updateValue replaces one key inside s1, so a becomes 3 while b from the bulk update
        // stays. Session s2 is kept apart to show that deleteSession only removes s1, whose
        // deletion returns true and then false.
        _     <- r.updateValue("s1", "a", "3".getBytes)
        _     <- r.updateValue("s2", "a", "x".getBytes)
        a     <- r.getValue("s1", "a")
        none  <- r.getValue("s1", "c")
        all   <- r.get("s1")
        del   <- r.deleteSession("s1")
        again <- r.deleteSession("s1")
        other <- r.get("s2")
      } yield assertTrue(
        a.map(_.toList).contains(bytes("3")),
        none.isEmpty,
        all.map((k, v) => k -> v.toList) == Map("a" -> bytes("3"), "b" -> bytes("2")),
        del && !again,
        other.keySet == Set("a")
      )
    },
    test("refresh tokens: read only before they expire, removed on demand; clean drops the expired ones") {
      val content = Json.obj("sub" -> Json.fromString("ann"))
      for {
        r        <- ZIO.service[RefreshTokenRepository]
        now      <- Clock.instant
        _        <- r.set("live", content, now.plusSeconds(60))
        _        <- r.set("old", content, now.minusSeconds(60))
        // get compares against the instant it is given, not the clock. live expires at now+60, so
        // it is returned at now but not at exactly now+60. old, already expired, is still returned
        // when read as of now-120.
        live     <- r.get("live", now)
        expired  <- r.get("live", now.plusSeconds(60))
        oldEarly <- r.get("old", now.minusSeconds(120))
        // clean drops old even though get at an earlier instant returned it, and keeps live, which
        // has not expired.
        _        <- r.clean()
        cleaned  <- r.get("old", now.minusSeconds(120))
        kept     <- r.get("live", now)
        _        <- r.remove("live")
        removed  <- r.get("live", now)
      } yield assertTrue(live.contains(content), expired.isEmpty, oldEarly.contains(content), cleaned.isEmpty, kept.isDefined, removed.isEmpty)
    },
    test("manual migration status: none until set, then the latest one") {
      for {
        r      <- ZIO.service[ManualMigrationRepository]
        // A status that was never set reads as None; of two updates, getStatus returns the later
        // one, done.
        before <- r.getStatus("m1")
        _      <- r.updateStatus("m1", "running")
        _      <- r.updateStatus("m1", "done")
        after  <- r.getStatus("m1")
      } yield assertTrue(before.isEmpty, after.contains("done"))
    }
  ).provideShared(
    Repos.admin >>> (PostgresLabelColorRepository.layer ++ PostgresSessionValueRepository.layer ++
      PostgresRefreshTokenRepository.layer ++ PostgresManualMigrationRepository.layer)
  ) @@ TestAspect.sequential
}
