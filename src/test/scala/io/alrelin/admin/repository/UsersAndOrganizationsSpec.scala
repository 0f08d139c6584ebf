/*
 * Tests the PostgreSQL user, organization, group and membership repositories from Repos.people
 * against one database shared across tests that run in order. Each test makes its own users and
 * organizations with distinct emails and slugs, mostly through Repos.member, which creates an
 * organization, a user and the link between them. Rows from earlier tests stay in place, so
 * userStats is checked against countAll rather than a fixed number. The clusters helper writes
 * rows with SQL directly on the admin transactor, so numberOfClusters has something to count.
 */
package io.alrelin.admin.repository

import cats.data.NonEmptyList
import doobie.implicits.*
import io.alrelin.admin.domain.models.{Theme, UserStats}
import io.alrelin.admin.repository.GroupRepository.NoAdminGroupForOrganization
import io.alrelin.admin.repository.Repos.{email, member}
import io.alrelin.admin.repository.UserOrganizationRepository.UserAlreadyInOrg
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.PasswordHashingService
import io.alrelin.database.schemas.AdminDataSource
import org.junit.runner.RunWith
import zio.*
import zio.interop.catz.*
import zio.test.*
import zio.test.Assertion.{dies, equalTo}

import java.time.Instant
import java.time.temporal.ChronoUnit

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class UsersAndOrganizationsSpec extends ZIOSpecDefault {

  /**
   * hash is an effect, not a string; each test runs it to get a password hash for the users it
   * creates.
   */
  private val hash = new PasswordHashingService.Live(1).hash("secret")

  /** Three clusters of the organization: an ordinary one, a playground and a personal playground. */
  private def clusters(org: OrganizationId) = ZIO.serviceWithZIO[AdminDataSource] { ds =>
    // generate_series yields n = 1, 2, 3. Row 2 is flagged as a playground and row 3 gets
    // is_personal_playground_of, which leaves row 1 as the one ordinary cluster. technical_id
    // becomes t1, t2 and t3, which keeps the rows distinct.
    sql"""insert into cdk_admin.shared_clusters (id, organization_id, name, bootstrap_servers, created_at, updated_at, monitoring,
            technical_id, is_playground_cluster, is_personal_playground_of)
          select gen_random_uuid(), $org, 'c', 'b:9092', now(), now(), '{}', 't' || n, n = 2, case when n = 3 then 1 end
          from generate_series(1, 3) n""".update.run.transact(ds.doobieTransactor)
  }

  def spec = suite("users and organizations")(
    test("users: create, find by email in any case, update, delete; a taken email is EmailAlreadyExists") {
      for {
        r     <- ZIO.service[UserRepository]
        pw    <- hash
        u     <- r.create(email("ann"), password = Some(pw), firstName = Some("Ann"), lastName = Some("Lee"))
        // flip turns the expected failure into the success value, so the EmailAlreadyExists error
        // can be compared in the assertion.
        dup   <- r.create(email("ann")).flip
        // The lookup uses different letter case from the stored address and still finds the user.
        // findByEmails below does the same and skips the unknown address.
        found <- r.findByEmail(Email.unsafe("ANN@Example.com"))
        many  <- r.findByEmails(NonEmptyList.of(Email.unsafe("Ann@example.com"), email("nobody")))
        byIds <- r.findByIds(Set(u.id))
        noIds <- r.findByIds(Set.empty)
        // The padded " Annie " reads back as a full name of exactly "Annie". updatePassword with
        // None leaves the user with no password. delete returns true once, then false.
        _     <- r.updateInfo(u.id, None, None, Some(" Annie "), Some("pic"), Some("+33"), Some("FR"), marketingOptIn = true)
        _     <- r.updatePassword(u.id, None)
        upd   <- r.find(u.id)
        del   <- r.delete(u.id)
        again <- r.delete(u.id)
        gone  <- r.find(u.id)
      } yield assertTrue(
        u.fullName == "Ann Lee",
        dup == UserRepository.EmailAlreadyExists(u.email),
        found.contains(u),
        many == List(u),
        byIds == List(u) && noIds.isEmpty,
        upd.exists(x => x.fullName == "Annie" && x.country.contains("FR") && x.marketingOptIn && x.password.isEmpty),
        del,
        !again,
        gone.isEmpty
      )
    },
    test("createOrUpdate inserts an unknown email and updates a known one in place, keeping its password") {
      for {
        r    <- ZIO.service[UserRepository]
        pw   <- hash
        u    <- r.create(email("bob"), password = Some(pw))
        // Updating a known email keeps the same id and the password set at creation, and the given
        // names become "Bob Ray". An unknown email creates a separate user.
        up   <- r.createOrUpdate(email("bob"), Some("Bob"), Some("Ray"), None, None, None, Some("DE"), false)
        back <- r.find(u.id)
        nu   <- r.createOrUpdate(email("cy"), None, None, Some("Cy"), None, None, None, true)
      } yield assertTrue(up.id == u.id, up.password.contains(pw), back.contains(up), up.fullName == "Bob Ray", nu.id != u.id)
    },
    test("userStats counts all users and those signed in within 7 and 30 days") {
      for {
        r     <- ZIO.service[UserRepository]
        u     <- r.create(email("dee"))
        // A login ten days ago falls outside the 7-day window and inside the 30-day one. The
        // expected (all, 0, 1) holds only while no other user in the shared database has a recent
        // login.
        _     <- r.updateLastLoginDate(u.id, Instant.now().minus(10, ChronoUnit.DAYS))
        all   <- r.countAll()
        stats <- r.userStats
      } yield assertTrue(stats == UserStats(all.toLong, 0, 1))
    },
    test("users of an organization: listed, found by email there, searched by email or name") {
      for {
        (o, u)  <- member("search", "gil")
        // gilbert also matches the text GI but belongs to another organization, so these lookups
        // must stay within o. The upper-case search text still matches the lower-case name.
        _       <- member("elsewhere", "gilbert")
        r       <- ZIO.service[UserRepository]
        all     <- r.findByOrganization(o.id)
        byEmail <- r.findByEmailAndOrganization(Email.unsafe("GIL@example.com"), o.id)
        notHere <- r.findByEmailAndOrganization(email("gilbert"), o.id)
        byName  <- r.searchInOrganization(o.id, "GI")
        miss    <- r.searchInOrganization(o.id, "zz")
      } yield assertTrue(all == List(u), byEmail.contains(u), notHere.isEmpty, byName == List(u), miss.isEmpty)
    },
    test("an organization is made with its admin group; found by slug, listed and deleted") {
      for {
        orgs   <- ZIO.service[OrganizationRepository]
        o      <- orgs.create("acme", "Acme")
        admin  <- ZIO.serviceWithZIO[GroupRepository](_.getAdminGroup(o.id))
        // getAdminGroup on a missing organization dies with NoAdminGroupForOrganization instead of
        // failing. exit captures that defect for the dies assertion.
        none   <- ZIO.serviceWithZIO[GroupRepository](_.getAdminGroup(OrganizationId(-1))).exit
        bySlug <- orgs.findBySlug("acme")
        exists <- orgs.exist("acme")
        nope   <- orgs.exist("nope")
        all    <- orgs.findAll()
        del    <- orgs.delete(o.id)
        after  <- orgs.find(o.id)
      } yield assertTrue(
        admin.isAdmin && admin.slug == "admin" && admin.organizationId == o.id,
        bySlug.contains(o),
        exists && !nope,
        all.contains(o),
        del && after.isEmpty
      ) && assert(none)(dies(equalTo(NoAdminGroupForOrganization(OrganizationId(-1)))))
    },
    test("a member reads only the organizations they belong to, ordered by name; users and real clusters are counted") {
      for {
        (o, u)   <- member("zeta", "hal")
        orgs     <- ZIO.service[OrganizationRepository]
        b        <- orgs.create("beta", "Beta")
        _        <- ZIO.serviceWithZIO[UserOrganizationRepository](_.create(b.id, u.id, None))
        other    <- orgs.create("gamma", "Gamma")
        mine     <- orgs.findAll(u.id)
        byId     <- orgs.findById(o.id, u.id)
        notMine  <- orgs.findById(other.id, u.id)
        bySlug   <- orgs.findBySlug("beta", u.id)
        notSlug  <- orgs.findBySlug("gamma", u.id)
        users    <- orgs.numberOfUsers(o.id)
        // Of the three inserted clusters only the ordinary one is counted, so the result is 1.
        _        <- clusters(o.id)
        clusters <- orgs.numberOfClusters(o.id)
      } yield assertTrue(mine == Vector(b, o), byId.contains(o), notMine.isEmpty, bySlug.contains(b), notSlug.isEmpty, users == 1L, clusters == 1L)
    },
    test("a user joins an organization once (UserAlreadyInOrg); the theme updates; leaving drops the user's groups there") {
      for {
        (o, u) <- member("links", "ida")
        uo     <- ZIO.service[UserOrganizationRepository]
        ug     <- ZIO.service[UserGroupRepository]
        dup    <- uo.create(o.id, u.id, None).flip
        _      <- uo.update(o.id, u.id, Some(Theme.Dark))
        found  <- uo.find(o.id, u.id)
        bySlug <- uo.findBySlugAndUserId("links", u.id)
        byUser <- uo.findByUser(u.id)
        byOrg  <- uo.findByOrganization(o.id)
        g      <- ZIO.serviceWithZIO[GroupRepository](_.create("devs", None, "devs", o.id, Nil))
        _      <- ug.create(g.id, u.id, externalMapping = false)
        // The map pairs each member of the organization with their groups there: ida with devs
        // only. Leaving the organization returns true, then false, and afterwards groupsOfUser
        // finds no groups for her there.
        map    <- uo.usersAndGroupsOfOrganization(o.id)
        left   <- uo.delete(o.id, u.id)
        again  <- uo.delete(o.id, u.id)
        groups <- ug.groupsOfUser(u.id, o.id)
      } yield assertTrue(
        dup == UserAlreadyInOrg(u.id, o.id),
        found.flatMap(_.theme).contains(Theme.Dark),
        bySlug == found && byUser == found.toList && byOrg == found.toList,
        map == Map(u -> Set(g)),
        left && !again,
        groups.isEmpty
      )
    }
  ).provideShared(Repos.people) @@ TestAspect.sequential
}
