/*
 * Serves one secured GET hook at internal/hook/userConnection that passes the authenticated user's
 * email and roles to GroupService to synchronize external groups.
 */
package io.alrelin.admin.api.server.hook

import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.endpoints.SecuredEndpoints.secureEndpoint
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.service.GroupService
import sttp.tapir.ztapir._
import zio._

object Routes extends TapirRoutes("hook") {
  type Env = AuthService & GroupService

  val newUserConnectionHook = secureEndpoint.get
    .name("create-user-connection-hook")
    .description("Create user connection hook")
    .in("internal" / "hook" / "userConnection")
    .serverLogic(authUser => _ => {
      // Absent roles are sent as an empty list, and orDie turns any service failure into a defect
      // instead of a typed endpoint error.
      ZIO.serviceWithZIO[GroupService](service =>
        service.synchronizeExternalGroups(authUser.email, authUser.roles.getOrElse(List.empty))
      )
    }.orDie)

  override val endpoints: List[ZServerEndpoint[Env, Any]] =
    List(newUserConnectionHook)
}
