/*
 * Tests the group and membership repositories on organizations made by member, which returns an
 * organization together with a user who belongs to it. Each organization starts with an admin
 * group, which is why "admin" appears in some listings and memberships. The tests share one
 * database and run in order, and each builds its own organization so its lookups stay scoped to
 * it.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.{GroupWithDetails, UserWithExternalMapping}
import io.alrelin.admin.repository.Repos.{email, member}
import io.alrelin.admin.repository.UserGroupRepository.UserAlreadyInGroup
import io.alrelin.core.domain.values.Email
import org.junit.runner.RunWith
import zio.*
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class GroupsSpec extends ZIOSpecDefault {

  def spec = suite("groups and memberships")(
    test("groups: create, find, update, search (admin group left out, members counted), external-group overlap, delete") {
      for {
        (o, u) <- member("grp", "ann")
        groups <- ZIO.service[GroupRepository]
        // The arguments are name, description, slug, organization and external groups.
        g      <- groups.create("Data Team", Some("streams"), "data-team", o.id, List("ldap-data"))
        _      <- ZIO.serviceWithZIO[UserGroupRepository](_.create(g.id, u.id, externalMapping = false))
        _      <- groups.update(g.id, "Data", Some("Kafka streams"), List("ldap-data", "ldap-x"))
        _      <- groups.updateSlug(g.id, "data")
        found  <- groups.findBySlug("data", o.id)
        // The search expects "STREAM" to match the description "Kafka streams", so case is
        // ignored. The result carries a member count of 1, from the membership added above.
        search <- groups.searchInOrganization(o.id, "STREAM")
        // An empty search returns the same list, which shows the admin group is left out of
        // searches.
        noAdm  <- groups.searchInOrganization(o.id, "")
        // Groups match when any external group overlaps: "ldap-x" matches and "other" does not. An
        // empty list returns nothing.
        ext    <- groups.findByExternalGroups(o.id, List("ldap-x", "other"))
        noExt  <- groups.findByExternalGroups(o.id, Nil)
        // Unlike search, listing by organization includes the admin group.
        byOrg  <- groups.findByOrganizationId(o.id)
        count  <- groups.countAll()
        del    <- groups.delete(g.id)
        gone   <- groups.find(g.id)
      } yield {
        // This is the expected group after the update and the slug change; all other fields keep
        // the values from creation.
        val updated = g.copy(name = "Data", description = Some("Kafka streams"), slug = "data", externalGroups = List("ldap-data", "ldap-x"))
        assertTrue(
          found.contains(updated),
          search == List(GroupWithDetails(updated, 1)),
          noAdm == search,
          ext == List(updated),
          noExt.isEmpty,
          byOrg.map(_.name).toSet == Set("admin", "Data"),
          count == 2,
          del && gone.isEmpty
        )
      }
    },
    test("memberships: a user joins a group once (UserAlreadyInGroup); groups of a user per organization, across them, external only") {
      for {
        (o, u) <- member("mem", "bob")
        (p, _) <- member("mem2", "cy")
        // The user also joins the second organization, so that he can belong to that
        // organization's group.
        _      <- ZIO.serviceWithZIO[UserOrganizationRepository](_.create(p.id, u.id, None))
        groups <- ZIO.service[GroupRepository]
        ug     <- ZIO.service[UserGroupRepository]
        other  <- groups.create("b", None, "b", p.id, Nil)
        _      <- ug.create(other.id, u.id, externalMapping = true)
        // the user is in groups of another organization only: still a member here, with no group
        alone  <- ug.findWithGroupByEmail(o.id, Email.unsafe("BOB@example.com"))
        // The user appears in the map with an empty set of groups.
        map    <- ZIO.serviceWithZIO[UserOrganizationRepository](_.usersAndGroupsOfOrganization(o.id))
        g      <- groups.create("a", None, "a", o.id, Nil)
        m      <- ug.create(g.id, u.id, externalMapping = false)
        // Joining the same group again is refused even with the other mapping kind.
        dup    <- ug.create(g.id, u.id, externalMapping = true).flip
        found  <- ug.find((g.id, u.id))
        here   <- ug.groupsOfUser(u.id, o.id)
        all    <- ug.groupsOfUserCrossOrganization(u.id)
        // Only groups joined through an external mapping count. The group in the first
        // organization was joined manually, so that organization gives an empty list.
        ext    <- ug.externalGroupsOfUser(u.id, p.id)
        noExt  <- ug.externalGroupsOfUser(u.id, o.id)
        // Each user comes with its mapping flag, which is true here because the user joined this
        // group through an external mapping.
        users  <- ug.usersOfGroup(other.id)
        withG  <- ug.findWithGroupByEmail(o.id, email("bob"))
      } yield assertTrue(
        alone.contains(u -> Nil),
        map.get(u).contains(Set.empty),
        dup == UserAlreadyInGroup(u.id, g.id),
        found.contains(m),
        here == List(g),
        all.toSet == Set(g, other),
        ext == List(other) && noExt.isEmpty,
        users == List(UserWithExternalMapping(u, true)),
        withG.map(_._2).contains(List(g))
      )
    },
    test("admin group membership is added once; memberships are removed by pair, mapping kind, group, user and organization") {
      for {
        (o, u)   <- member("adm", "dee")
        groups   <- ZIO.service[GroupRepository]
        ug       <- ZIO.service[UserGroupRepository]
        // The first add returns true and the second returns false.
        added    <- ug.addUserToAdminGroup(o.id, u.id)
        again    <- ug.addUserToAdminGroup(o.id, u.id)
        admins   <- ug.usersOfAdminGroup(o.id)
        g        <- groups.create("g", None, "g", o.id, Nil)
        _        <- ug.create(g.id, u.id, externalMapping = true)
        // A membership is removed only when the mapping kind matches. This one was external, so
        // the manual attempt returns false and the external one returns true.
        manual   <- ug.deleteMembership((g.id, u.id), isExternalMapping = false)
        external <- ug.deleteMembership((g.id, u.id), isExternalMapping = true)
        _        <- ug.create(g.id, u.id, externalMapping = false)
        pair     <- ug.delete(g.id, u.id)
        _        <- ug.create(g.id, u.id, externalMapping = false)
        byGroup  <- ug.deleteByGroup(g.id)
        _        <- ug.create(g.id, u.id, externalMapping = false)
        // Two rows go: the manual membership of g and the admin group membership added at the
        // start.
        byOrg    <- ug.deleteByUserAndOrganization(o.id, u.id)
        _        <- ug.addUserToAdminGroup(o.id, u.id)
        // Only the admin membership added again just before is left, so one row is removed.
        byUser   <- ug.deleteByUser(u.id)
      } yield assertTrue(
        added && !again,
        admins == List(UserWithExternalMapping(u, false)),
        !manual && external && pair,
        byGroup == 1 && byOrg == 2 && byUser == 1
      )
    }
  ).provideShared(Repos.people) @@ TestAspect.sequential
}
