/*
 * Serves the identity route objects on a real HTTP server bound to a loopback port. One
 * organization and four users are created once and shared by every test, and the tests run in
 * order, so later tests see what earlier ones created or removed. Each test calls routes as a
 * signed-in user through Fixture.call and checks status codes and fragments of the JSON body
 * instead of parsing it.
 */
package io.alrelin.admin.api.server

import io.alrelin.admin.repository.Repos.email
import io.alrelin.admin.roles.RoleService
import io.alrelin.admin.service.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.v3.repository.RoleRepository
import io.alrelin.config.input.ConsoleConfig
import org.junit.runner.RunWith
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.Server
import zio.test.*

/** The groups, roles, permissions, tokens, users and organizations routes over HTTP, on the real layers (no licence). */
@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class IdentityRoutesSpec extends ZIOSpecDefault {
  import IdentityRoutesSpec.*

  def spec = suite("identity routes over HTTP")(
    test("organizations: a signed-in user creates one and is its admin; a taken slug is 409") {
      for {
        f     <- ZIO.service[Fixture]
        made  <- f.call("POST", "/organizations", f.cy, """{"slug":"beta","name":"Beta"}""")
        taken <- f.call("POST", "/organizations", f.cy, """{"slug":"acme","name":"Other"}""")
        mine  <- f.call("GET", "/organizations", f.cy)
        // The new organization's id is taken by keeping only the body's digits, which works while
        // the id is the only number in the response; Cy then creating a group in it shows the
        // creator became its admin.
        beta   = made._2.filter(_.isDigit)
        group <- f.call("POST", "/groups", f.cy, s"""{"organizationId":$beta,"name":"Ops"}""")
      } yield assertTrue(made._1 == 200, made._2.contains("\"id\""), taken._1 == 409, mine._2.contains("\"slug\":\"beta\""), group._1 == 201)
    },
    test("groups: an admin creates, lists, adds a member; a member may not create; an unknown group and role bindings (free plan) are refused") {
      for {
        f       <- ZIO.service[Fixture]
        created <- f.call("POST", "/groups", f.ann, s"""{"organizationId":${f.org},"name":"Dev Team"}""")
        // Same digit extraction as above, here giving the new group's id.
        id       = created._2.filter(_.isDigit)
        listed  <- f.call("GET", s"/groups?organizationId=${f.org}", f.ann)
        added   <- f.call("POST", s"/groups/$id/users/${f.bobId}", f.ann)
        shown   <- f.call("GET", s"/groups/$id", f.ann)
        denied  <- f.call("POST", "/groups", f.bob, s"""{"organizationId":${f.org},"name":"Ops"}""")
        unknown <- f.call("GET", "/groups/9999", f.ann)
        // Role bindings on a group are refused with 403 and a free tier message, since the layers
        // run with no licence.
        binding <- f.call("PUT", s"/groups/$id/resources?organizationId=${f.org}", f.ann, """[{"action":"add","role":"Viewer","resource":"platform"}]""")
      } yield assertTrue(
        created._1 == 201,
        listed._2.contains("\"slug\":\"dev-team\""),
        added._1 == 200,
        shown._2.contains("bob@example.com"),
        denied._1 == 403,
        unknown._1 == 403,
        binding._1 == 403 && binding._2.contains("free tier")
      )
    },
    test("roles: a member lists the roles but ClusterAdmin; a non-member is 403") {
      for {
        f     <- ZIO.service[Fixture]
        roles <- f.call("GET", s"/roles?organizationId=${f.org}", f.bob)
        // Cy belongs to no organization, so listing Acme's roles must be 403.
        out   <- f.call("GET", s"/roles?organizationId=${f.org}", f.cy)
      } yield assertTrue(roles._1 == 200, roles._2.contains("\"id\":\"Editor\""), !roles._2.contains("ClusterAdmin"), out._1 == 403)
    },
    test("permissions: a member reads a user's permissions on resources; a non-member is 403, a bad resource 400") {
      for {
        f   <- ZIO.service[Fixture]
        // ask builds a permission query for Ann on the given resources; "application/shop" is the
        // malformed case expected to give 400.
        ask  = (r: String) => s"""{"organizationId":${f.org},"user":"ann@example.com","resources":[$r]}"""
        ok  <- f.call("POST", "/p/v4/permissionsjwt", f.bob, ask("\"platform\""))
        out <- f.call("POST", "/p/v4/permissionsjwt", f.cy, ask("\"platform\""))
        bad <- f.call("POST", "/p/v4/permissionsjwt", f.bob, ask("\"application/shop\""))
      } yield assertTrue(ok._1 == 200, ok._2.contains("\"resource\":\"platform\""), ok._2.contains("PlatformUsersManage"), out._1 == 403, bad._1 == 400)
    },
    test("tokens: an admin creates, lists (both routes) and deletes an admin token; a member may not create one") {
      for {
        f       <- ZIO.service[Fixture]
        made    <- f.call("POST", "/token/v1/admin_tokens", f.ann, """{"name":"ci"}""")
        // The id is read by splitting the JSON on quotes: {"id":"abc",...} splits into "{", "id",
        // ":", "abc", ..., so dropping to "id" and then two more pieces leaves "abc".
        id       = made._2.split('"').dropWhile(_ != "id").drop(2).head
        listed  <- f.call("GET", "/token/v1/admin_tokens", f.ann)
        // The organization tokens route must answer exactly like the v1 list, status and body
        // alike.
        old     <- f.call("GET", s"/organizations/${f.org}/tokens", f.ann)
        deleted <- f.call("DELETE", s"/token/v1/$id", f.ann)
        // After the only token is deleted, the list must be 200 with body [].
        after   <- f.call("GET", "/token/v1/admin_tokens", f.ann)
        denied  <- f.call("POST", "/token/v1/admin_tokens", f.bob, """{"name":"mine"}""")
      } yield assertTrue(
        made._1 == 201 && made._2.contains("\"token\""),
        listed._2.contains(s"\"id\":\"$id\"") && !listed._2.contains("\"token\""),
        old == listed,
        deleted._1 == 204,
        after == (200 -> "[]"),
        denied._1 == 403
      )
    },
    test("users: an admin reads and changes a member's role bindings and profile, then removes them; others are refused") {
      for {
        f        <- ZIO.service[Fixture]
        q         = s"?organizationId=${f.org}"
        change    = """[{"action":"add","role":"Editor","resource":"cluster/*"},{"action":"add","role":"Editor","resource":"platform"}]"""
        changed  <- f.call("PUT", s"/users/${f.danId}/resources$q", f.ann, change)
        read     <- f.call("GET", s"/users/${f.danId}/v2/resources$q", f.ann)
        denied   <- f.call("PUT", s"/users/${f.danId}/resources$q", f.bob, change)
        // Cy is not a member of Acme, so changing Cy's bindings there must be 404.
        stranger <- f.call("PUT", s"/users/${f.cyId}/resources$q", f.ann, change)
        profile  <- f.call("PUT", s"/users/${f.danId}$q", f.ann, """{"firstName":"Daniel","lastName":"Doe","marketingOptIn":true}""")
        dan      <- ZIO.serviceWithZIO[UserService](_.findUserByEmail(email("dan")))
        // Dan can create a group now that Dan is platform Editor; that group is used below to
        // check that membership goes when the user does.
        asEditor <- f.call("POST", "/groups", f.dan, s"""{"organizationId":${f.org},"name":"Dan's"}""")
        group     = asEditor._2.filter(_.isDigit)
        _        <- f.call("POST", s"/groups/$group/users/${f.danId}", f.ann)
        removed  <- f.call("DELETE", s"/users/${f.danId}$q", f.ann)
        // A second removal of the same user must be 404.
        again    <- f.call("DELETE", s"/users/${f.danId}$q", f.ann)
        // the permissions of a user on the platform, as the permission system answers for them
        perms     = (name: String) => f.call("POST", "/p/v4/permissionsjwt", f.ann, s"""{"organizationId":${f.org},"user":"$name@example.com","resources":["platform"]}""")
        // Cy, outside the organization, gives the answer for a user with no permissions, which
        // Dan's must equal after removal.
        none     <- perms("cy")
        afterRm  <- perms("dan")
        // created again through the public API, bound and put in the group, then removed there
        admin    <- f.call("POST", "/token/v1/admin_tokens", f.ann, """{"name":"users"}""").map(_._2.split('"').dropWhile(_ != "token").drop(2).head)
        user      = (name: String) => s"""{"apiVersion":"v2","kind":"User","metadata":{"name":"$name@example.com"},"spec":{}}"""
        // Dan is created again through the public IAM route together with a new user Eve, so fresh
        // must equal eve: the recreated Dan starts with no bindings or group left over.
        _        <- f.call("PUT", "/public/iam/v2/user", admin, user("dan")) *> f.call("PUT", "/public/iam/v2/user", admin, user("eve"))
        fresh    <- perms("dan")
        eve      <- perms("eve")
        // Looked up again because the group route below needs the recreated user's id.
        newDan   <- ZIO.serviceWithZIO[UserService](_.findUserByEmail(email("dan")))
        _        <- f.call("PUT", "/public/v1/users/dan@example.com/permissions", admin, """[{"resourceType":"PLATFORM","roleIds":["Editor"]}]""")
        _        <- f.call("POST", s"/groups/$group/users/${newDan.id}", f.ann)
        bound    <- perms("dan")
        // Removal through the public route must also clear Dan's permissions, so afterPub must
        // equal none.
        pubRm    <- f.call("DELETE", "/public/iam/v2/user/dan@example.com", admin)
        afterPub <- perms("dan")
      } yield assertTrue(
        afterRm == none && fresh == eve && bound != eve,
        pubRm._1 == 200 && afterPub == none,
        changed._1 == 200,
        read._1 == 200 && read._2.contains("\"cluster/*\":[\"Editor\"]"),
        denied._1 == 403,
        stranger._1 == 404,
        profile._1 == 204 && dan.fullName == "Daniel Doe" && dan.marketingOptIn,
        asEditor._1 == 201,
        removed._1 == 204,
        again._1 == 404
      )
    }
  ).provideShared(services, Server.defaultWith(_.binding("127.0.0.1", 0)), fixture) @@ TestAspect.sequential
}

object IdentityRoutesSpec {
  /** What the seven route objects need. */
  type Env = Services.All & RoleService & UserOrganizationService & DeletionService

  /**
   * Shared by all tests: the bound port, Acme's id, a signed-in token for each user and the ids of
   * the users whose records tests change.
   */
  final case class Fixture(port: Int, org: Int, ann: String, bob: String, cy: String, dan: String, bobId: Int, cyId: Int, danId: Int) {
    def call(method: String, path: String, token: String, body: String = ""): Task[(Int, String)] = SignedIn.call(port, token, method, path, body)
  }

  /** Acme, with Ann its admin and Bob and Dan plain members; Cy belongs to no organization. */
  val fixture: ZLayer[Env & Server, Nothing, Fixture] = ZLayer.fromZIO {
    // widenedTo lifts each route set to the common Env, so all can be joined into one list and
    // served together.
    val routes = groups.Routes.widenedTo[Env] ++ roles.Routes.widenedTo[Env] ++ permissions.v4.Routes.widenedTo[Env] ++
      tokens.Routes.widenedTo[Env] ++ tokens.PublicApiTokenRoutes.widenedTo[Env] ++ users.Routes.widenedTo[Env] ++
      users.PublicApiRoutes.widenedTo[Env] ++ organizations.Routes.widenedTo[Env]
    // admin None leaves the user outside Acme; Some(true) adds them as admin and Some(false) as a
    // plain member.
    def user(name: String, org: Int, admin: Option[Boolean]) =
      for {
        u <- ZIO.serviceWithZIO[UserService](_.createUser(email(name), None, Some(name), None, None, None, None, None, false))
        _ <- ZIO.foreachDiscard(admin)(a => ZIO.serviceWithZIO[AddUserToOrganizationService](_.addUserToOrganization(u.email, OrganizationId.wrap(org), a)))
      } yield u.id
    (for {
      // The routes are installed before any user exists; install returns the port the server
      // bound, since it asks for port 0.
      port <- Server.install(ZioHttpInterpreter().toHttp(routes))
      org  <- ZIO.serviceWithZIO[OrganizationService](_.create("acme", "Acme"))
      _    <- user("ann", org, Some(true))
      bob  <- user("bob", org, Some(false))
      cy   <- user("cy", org, None)
      dan  <- user("dan", org, Some(false))
      jwt   = (name: String) => SignedIn.token(s"$name@example.com")
    } yield Fixture(port, org, jwt("ann"), jwt("bob"), jwt("cy"), jwt("dan"), bob, cy, dan)).orDieWith(e => new RuntimeException(e.toString))
  }

  /**
   * >+> keeps the base services in the output next to the role, user-organization and deletion
   * layers built on them, so the result covers all of Env.
   */
  val services: TaskLayer[Env] = Services.all(ConsoleConfig("unused")) >+>
    ZLayer.makeSome[Services.All, RoleService & UserOrganizationService & DeletionService](
      RoleRepository.live, RoleService.layer, UserOrganizationService.live, DeletionService.live
    )
}
