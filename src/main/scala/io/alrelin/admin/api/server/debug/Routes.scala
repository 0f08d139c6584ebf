/*
 * Serves one hidden debug endpoint under debug/rbac that returns, as plain text, the RBAC DAG for
 * the realm of the calling organization. The handler first checks that the authenticated caller
 * holds PlatformRolesRead on the platform resource, and only then loads and renders the DAG.
 */
package io.alrelin.admin.api.server.debug

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{EndPoint, EndpointImplicitHelpers, ErrorInfo, SegmentInterceptorService}
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.v3.domain
import sttp.tapir.*
import sttp.tapir.ztapir.ZServerEndpoint

object Routes extends TapirRoutes("debug") with EndpointImplicitHelpers {

  /**
   * Union of the three services the endpoint handler needs, so the endpoints list can be typed
   * with one environment.
   */
  override type Env = PlatformPermissionService & AuthenticationChecker & SegmentInterceptorService

  private val debugRoot = endpoint
    .in("debug")
    .tag(EndPoint.hiddenTag)

  private val logRBACDag: ZServerEndpoint[AuthenticationChecker & PlatformPermissionService & SegmentInterceptorService, Any] = debugRoot
    .in("rbac")
    .name("log-rbac-dag")
    .description("Log all RBAC Dag")
    .errorOut(
      oneOf(
        EndPoint.notAllowed(),
        EndPoint.notAuthenticated(),
        EndPoint.internalServerError()
      )
    )
    .out(stringBody)
    .definition.withApiCaller() { apiCaller =>
      // The second argument is ignored, because the endpoint's result depends only on the caller.
      _ =>
        import io.alrelin.core.service.platform.{Check, PlatformPermission, Resource}
        import zio.ZIO

        for {
          // Only callers allowed to read platform roles may see the DAG
          isAdmin <- Check
            .that(apiCaller)
            .hasPermission(PlatformPermission.PlatformRolesRead)
            .onResource(Resource.Platform)
            .hasAllPermissions
            .orDie
          // `unless` fails only when the check returned false, so the DAG is never loaded for an
          // unauthorized caller.
          _ <- ZIO.fail(ErrorInfo.Unauthorized("Missing PlatformRolesRead on Platform")).unless(isAdmin)
          // The realm comes from the caller's organization id, so each caller sees only their own
          // organization's DAG; load errors become defects through orDie.
          dag <- ZIO
            .serviceWithZIO[PlatformPermissionService](_.loadAllDag(domain.Realm.fromOrganizationId(apiCaller.organizationId)))
            .map(_.toString)
            .orDie
        } yield dag
    }

  override val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    logRBACDag
  )

}
