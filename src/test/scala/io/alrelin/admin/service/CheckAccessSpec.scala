/*
 * Tests CheckAccess and MemberPermissionInit against the test database, sharing one
 * PlatformPermissionService layer. Roles are bound in the realm of organization 1. The access
 * helper then asks CheckAccess about one permission on the Platform resource and turns the outcome
 * into an Either of strings, so results can be compared directly. The tests run sequentially on
 * the same data, so each uses its own users (ann, bob, cid) to keep its grants apart.
 */
package io.alrelin.admin.service

import io.alrelin.TestDatabase
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermission.*
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.database.schemas.AdminDataSource
import org.junit.runner.RunWith
import zio.*
import zio.test.*

import javax.sql.DataSource

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class CheckAccessSpec extends ZIOSpecDefault {

  private val org   = OrganizationId(1)
  private val realm = Realm.fromOrganizationId(org)
  private def email(s: String) = Email.unsafe(s"$s@example.com")

  /**
   * Asks CheckAccess about the user on Platform. A denial becomes Left, holding the error message
   * prefixed by "forbidden:". An authorization becomes Right, naming the realm passed to the
   * action. .either keeps the failure as a value so the assertions can inspect it.
   */
  private def access(user: String, permission: PlatformPermission) =
    ZIO.serviceWithZIO[CheckAccess](
      _.apply(org, email(user), permission, Resource.Platform)(
        whenForbidden = e => s"forbidden: ${e.getMessage}",
        whenAuthorized = r => ZIO.succeed(s"authorized in ${Realm.unwrap(r)}")
      ).either
    )

  def spec = suite("CheckAccess and MemberPermissionInit")(
    test("the action runs only when the permission is among those resolved") {
      for {
        // Editor on Platform is expected to include PlatformGroupsCreate but not
        // PlatformUsersManage, so the same user gets one Right and one Left.
        _       <- ZIO.serviceWithZIO[PlatformPermissionService](_.addUserRoles(realm, email("ann"), Resource.Platform, Set(BuiltinRole.Editor.id)))
        allowed <- access("ann", PlatformGroupsCreate)
        denied  <- access("ann", PlatformUsersManage)
        // bob has no binding at all, and this must end in Left rather than in a defect.
        unknown <- access("bob", PlatformGroupsRead)
      } yield assertTrue(
        allowed == Right(s"authorized in ${Realm.unwrap(realm)}"),
        denied.left.exists(_.startsWith("forbidden:")),
        unknown.isLeft
      )
    },
    test("a new member gets the minimal view roles on Platform, and nothing more") {
      for {
        // addToMemberUserMinimalRoles must bind exactly four view roles on Platform. The map
        // equality below fails if any other resource or role appears.
        _     <- ZIO.serviceWithZIO[MemberPermissionInit](_.addToMemberUserMinimalRoles(email("cid"), org))
        roles <- ZIO.serviceWithZIO[PlatformPermissionService](_.getUserRoles(realm, email("cid")))
        read  <- access("cid", PlatformUsersRead)
        // UserView grants PlatformUsersRead, but none of the four view roles grants
        // PlatformUsersManage, so read is Right and edit is Left.
        edit  <- access("cid", PlatformUsersManage)
      } yield assertTrue(
        roles.rolesByResource == Map[Resource.SealedResource, Set[io.alrelin.core.domain.permissions.RoleId]](
          Resource.Platform -> Set(BuiltinRole.DatamaskingView, BuiltinRole.UserView, BuiltinRole.TaasView, BuiltinRole.NotificationChannelView).map(_.id)
        ),
        read.isRight,
        edit.isLeft
      )
    }
  ).provideShared(
    TestDatabase.dataSource >>> ZLayer.fromFunction(AdminDataSource(_: DataSource)) >>> PlatformPermissionService.live,
    CheckAccess.live,
    MemberPermissionInit.live
  ) @@ TestAspect.sequential
}
