/*
 * Serves one secured GET endpoint that lists an organization's roles as JSON. The caller's access
 * to the organization is checked first and a failure becomes Forbidden; only then are roles read,
 * filtered and converted to RoleResponse.
 */
package io.alrelin.admin.api.server.roles

import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.common.ErrorInfoEncoder._
import io.alrelin.admin.api.common.{ErrorInfo, ErrorInfoEncoder, Parameters}
import io.alrelin.admin.api.endpoints.SecuredEndpoints._
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.api.server.roles.dto.RoleResponse
import io.alrelin.admin.roles.RoleService
import io.alrelin.admin.roles.RoleService.Error
import io.alrelin.admin.service.OrganizationService
import io.alrelin.core.v3.repository.BuiltinRole
import sttp.tapir.json.circe._
import sttp.tapir.ztapir._
import zio.ZIO

object Routes extends TapirRoutes("roles") {

  /**
   * The endpoint's logic draws each of these three services from the environment via
   * serviceWithZIO.
   */
  override type Env = AuthService & RoleService & OrganizationService

  /**
   * Any RoleService error becomes a ServerError carrying only its message.
   */
  implicit val roleServiceErrorInfoEncoder: ErrorInfoEncoder[Error] = e => ErrorInfo.ServerError(e.message)

  val listAllRoles: ZServerEndpoint[Env, Any] =
    // The `*>` discards the organization lookup's result and runs the role query only if that
    // lookup succeeds.
    secureEndpoint.get
      .name("list-roles")
      .in("roles" / Parameters.organizationIdInQuery)
      .out(jsonBody[List[RoleResponse]])
      .serverLogic(authUser =>
        organizationId =>
          // Only a member of the organization lists its roles, as for the permissions endpoint.
          ZIO
            .serviceWithZIO[OrganizationService](_.findById(organizationId, authUser.email))
            .mapError(e => ErrorInfo.Forbidden(e.message)) *>
          ZIO
            .serviceWithZIO[RoleService](_.listAllRoles(organizationId))
            // the ClusterAdmin built-in role is left out of the listing
            .map(_.filterNot(_ == BuiltinRole.ClusterAdmin).map(RoleResponse.from))
            .errorInfo
            .catchAndLogDefect("Cannot list all roles")
      )

  /**
   * Only endpoints listed here are served, so a new one must be added to this list.
   */
  override val endpoints: List[ZServerEndpoint[Env, Any]] = listAllRoles :: Nil
}
