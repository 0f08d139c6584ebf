/*
 * Tests role bindings and permission resolution in PlatformPermissionService over a shared test
 * database. Everything happens in the realm of organization 1 unless a test names another. Roles
 * are bound to users or groups on resources such as the Platform, a cluster, all clusters, topics
 * and subjects. resolvePermissions and getPermissions return what those bindings grant on the
 * resources asked about. Tests run sequentially on one database and each uses its own user, so one
 * test's grants do not reach another's assertions. The last tests cover Check, which resolves in a
 * given organization's realm, and the text form of every resource kind.
 */
package io.alrelin.core.service.platform

import io.alrelin.TestDatabase
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermission.*
import io.alrelin.core.service.platform.Resource.*
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.database.schemas.AdminDataSource
import org.junit.runner.RunWith
import zio.*
import zio.test.*

import javax.sql.DataSource

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class PlatformPermissionServiceSpec extends ZIOSpecDefault {

  private val realm   = Realm.fromOrganizationId(OrganizationId(1))
  private val other   = Realm.fromOrganizationId(OrganizationId(2))
  /**
   * Two fixed cluster ids. c2 also serves as a connect UUID in the round-trip test.
   */
  private val c1      = "6a1c0d9e-0000-4000-8000-000000000001"
  private val c2      = "6a1c0d9e-0000-4000-8000-000000000002"
  private def email(s: String) = Email.unsafe(s"$s@example.com")

  /**
   * Resolves the user's permissions on several resources at once, returning a map keyed by
   * resource.
   */
  private def on(user: String, resources: SealedResource*) =
    ZIO.serviceWithZIO[PlatformPermissionService](_.getPermissions(realm, email(user), resources.toSet))

  def spec = suite("PlatformPermissionService")(
    test("a role bound directly grants its permissions on that resource only, in that realm only") {
      for {
        s     <- ZIO.service[PlatformPermissionService]
        _     <- s.addUserRoles(realm, email("ann"), Cluster(c1), Set(BuiltinRole.Viewer.id))
        mine  <- s.resolvePermissions(realm, email("ann"), Cluster(c1))
        // Asking about several resources returns an entry for each. Where nothing is bound the
        // entry holds an empty set; it is not left out.
        two   <- s.resolvePermissions(realm, email("ann"), resources = Set(Cluster(c1), Cluster(c2)))
        // Same user and resource, but in organization 2's realm: bindings do not cross realms.
        else_ <- s.resolvePermissions(other, email("ann"), Cluster(c1))
        none  <- s.resolvePermissions(realm, email("nobody"), Platform)
      } yield assertTrue(
        mine == BuiltinRole.Viewer.permissions,
        two == Map(Cluster(c1) -> BuiltinRole.Viewer.permissions, Cluster(c2) -> Set.empty[PlatformPermission]),
        else_.isEmpty,
        none.isEmpty
      )
    },
    test("a role bound to a group applies to its members until they leave") {
      for {
        s      <- ZIO.service[PlatformPermissionService]
        // Group "7" is known only by its name within the realm. Binding its role and adding its
        // members are separate steps.
        _      <- s.addGroupRoles(realm, "7", Platform, Set(BuiltinRole.UserView.id))
        _      <- s.addGroupMembers(realm, "7", List(email("bob")))
        member <- s.resolvePermissions(realm, email("bob"), Platform)
        _      <- s.removeGroupMembers(realm, "7", List(email("bob")))
        left   <- s.resolvePermissions(realm, email("bob"), Platform)
      } yield assertTrue(member == Set(PlatformUsersRead), left.isEmpty)
    },
    test("the cluster wildcard covers every cluster and what it holds; Platform covers all") {
      for {
        s    <- ZIO.service[PlatformPermissionService]
        // ClusterAdmin on Env.AllClusters must reach resources inside a cluster, such as a topic
        // on c1, but not Platform.
        _    <- s.addUserRoles(realm, email("cid"), Env.AllClusters, Set(BuiltinRole.ClusterAdmin.id))
        // TaasView on Platform must give exactly GovernanceApplicationsRead on every resource
        // asked about, including a cluster and a topic with no cluster.
        _    <- s.addUserRoles(realm, email("dan"), Platform, Set(BuiltinRole.TaasView.id))
        cid  <- on("cid", Cluster(c2), Topic("t", Some(c1)), Platform)
        dan  <- on("dan", Cluster(c2), Topic("t", None))
      } yield assertTrue(
        cid(Cluster(c2)).contains(KafkaClustersConnect),
        cid(Topic("t", Some(c1))).contains(KafkaClustersConnect),
        cid(Platform).isEmpty,
        dan.values.forall(_ == Set(GovernanceApplicationsRead))
      )
    },
    test("PREFIXED names cover names that start with the prefix, LITERAL names only themselves") {
      val viewer = BuiltinRole.Viewer.permissions
      for {
        s <- ZIO.service[PlatformPermissionService]
        // orders* is a prefixed name bound on cluster c1 only. It covers orders-eu on c1, but not
        // orders-eu on c2 and not order, which lacks the prefix.
        _ <- s.addUserRoles(realm, email("eve"), Topic("orders*", Some(c1)), Set(BuiltinRole.Viewer.id))
        // A subject bound with no cluster covers that name on any cluster. As a literal name it
        // does not cover payments-value.
        _ <- s.addUserRoles(realm, email("eve"), Subject("payments", None), Set(BuiltinRole.Viewer.id))
        p <- on("eve", Topic("orders-eu", Some(c1)), Topic("orders-eu", Some(c2)), Topic("order", Some(c1)),
                Subject("payments", Some(c2)), Subject("payments-value", Some(c2)))
      } yield assertTrue(
        p(Topic("orders-eu", Some(c1))) == viewer,
        p(Topic("orders-eu", Some(c2))).isEmpty,
        p(Topic("order", Some(c1))).isEmpty,
        p(Subject("payments", Some(c2))) == viewer,
        p(Subject("payments-value", Some(c2))).isEmpty
      )
    },
    test("removal, role replacement and cluster deletion take effect; unknown roles are refused") {
      for {
        s       <- ZIO.service[PlatformPermissionService]
        _       <- s.addUserRoles(realm, email("fay"), Platform, Set(BuiltinRole.Editor.id, BuiltinRole.UserView.id))
        // Removing Editor leaves UserView, so only PlatformUsersRead remains.
        _       <- s.removeUserRoles(realm, email("fay"))(Platform, Set(BuiltinRole.Editor.id))
        removed <- s.resolvePermissions(realm, email("fay"), Platform)
        // Binds Viewer on topic x of cluster c1. Deleting c1 next must drop that binding, so only
        // the Platform UserView binding remains.
        _       <- s.setUserRoles(realm, email("fay"))(Topic("x", Some(c1)), Set(BuiltinRole.Viewer.id))
        _       <- s.deleteCluster(realm, io.alrelin.core.domain.clusters.values.ClusterId(java.util.UUID.fromString(c1)))
        roles   <- s.getUserRoles(realm, email("fay"))
        // An unknown role id fails with UnknownDefinition naming it; it is not bound.
        unknown <- s.addUserRoles(realm, email("fay"), Platform, Set(io.alrelin.core.domain.permissions.RoleId.unsafe("Nope"))).flip
      } yield assertTrue(
        removed == Set(PlatformUsersRead),
        roles.rolesByResource == Map[SealedResource, Set[io.alrelin.core.domain.permissions.RoleId]](Platform -> Set(BuiltinRole.UserView.id)),
        unknown == io.alrelin.core.v3.request.PermissionError.UnknownDefinition("Nope")
      )
    },
    test("members of the admin group hold every permission; Check asks in the caller's realm") {
      // Every PlatformPermission value as a set; an admin group member must hold all of them on
      // any resource.
      val all = PlatformPermission.values.toSet
      for {
        s     <- ZIO.service[PlatformPermissionService]
        // Membership in Group.Admin alone, with no role bound, must grant every permission.
        _     <- s.addGroupMembers(realm, Group.Admin.name, List(email("gus")))
        admin <- s.resolvePermissions(realm, email("gus"), Cluster(c1))
        // In organization 1 gus is in the admin group, so the check passes. In organization 2 he
        // holds nothing, so hasAllPermissions yields false and the OrFail variant fails with
        // Check.Denied.
        yes   <- Check.that(OrganizationId(1), email("gus")).hasPermission(PlatformOrganizationDelete).onResource(Platform).hasAllPermissions
        no    <- Check.that(OrganizationId(2), email("gus")).hasPermissions(Set(PlatformUsersRead)).onResource(Platform).hasAllPermissions()
        fail  <- Check.that(OrganizationId(2), email("gus")).hasPermissions(Set(PlatformUsersRead)).onResource(Platform).hasAllPermissionsOrFail.flip
      } yield assertTrue(admin == all, yes, !no, fail.isInstanceOf[Check.Denied])
    },
    test("the string form of every resource reads back") {
      // One resource of each kind, with names holding * and /, and every KafkaConnect namespace.
      val resources: List[Resource] = List(
        Platform, Cluster(c1), Env.AllClusters, Topic("a/b*", Some(c1)), Subject("s", None), ConsumerGroup("*", Some("*")),
        KsqlDB("k", None), KafkaConnect(KafkaConnectNamespace.Root, "c*"), KafkaConnect(KafkaConnectNamespace.ClusterId(c2), "c"),
        KafkaConnect(KafkaConnectNamespace.ClusterIdAndConnectId(c1, java.util.UUID.fromString(c2)), "x/y"),
        GovernanceApplication(io.alrelin.core.domain.values.ResourceName.unsafe("app"))
      )
      // toCRN followed by fromCRN must return an equal resource for each entry.
      assertTrue(resources.forall(r => Resource.fromCRN(r.toCRN) == Right(r)))
    }
  ).provideShared(
    TestDatabase.dataSource >>> ZLayer.fromFunction(AdminDataSource(_: DataSource)) >>> PlatformPermissionService.live
  ) @@ TestAspect.sequential
}
