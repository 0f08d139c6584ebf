/*
 * Defines the "permissions" v4 HTTP endpoints as Tapir/ZIO server endpoints. The JWT-secured POST
 * first resolves the organization for the caller's email, then asks PlatformPermissionService for
 * the given user's permissions on the given resources within that organization's realm. The three
 * deprecated RBAC endpoints pass through SecuredEndpoints.requirePermission on Resource.Platform,
 * with a read or edit permission. All four are then collected for TapirRoutes.
 */
package io.alrelin.admin.api.server.permissions.v4

import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.common.ErrorInfo.{BadRequest, Forbidden, ServerError}
import io.alrelin.admin.api.common.{EndPoint, ErrorInfoEncoder, Parameters}
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.api.endpoints.SecuredEndpoints
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.api.server.permissions.v4.dto.{GetPermissionOut, GetPermissions}
import io.alrelin.admin.domain.models.Organization
import io.alrelin.admin.service.{CheckAccess, OrganizationService}
import io.alrelin.core.service.platform.{PlatformPermission, Resource}
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.service.platform.codecs.resourcePlatformCodec
import io.alrelin.core.v3.request.PermissionError
import sttp.tapir.json.circe.jsonBody
import sttp.tapir.ztapir._
import zio.ZIO

object Routes extends TapirRoutes("permissions"){

  /**
   * Combined environment for every endpoint here, so they can share one ZServerEndpoint type and
   * one list.
   */
  type Env = PlatformPermissionService with AuthService with CheckAccess with OrganizationService

  implicit val permErrorInfoEncoder: ErrorInfoEncoder[PermissionError] = {
    case _: PermissionError.NoLicensesFound => ServerError("NoLicensesFound")
    case _: PermissionError.SchemaNotRespected => ServerError("SchemaNotRespected")
    case _: PermissionError.CycleError => BadRequest("Cycle detected")
    case PermissionError.UnknownDefinition(name) => BadRequest(s"UnknownDefinition: $name")
  }

  val getPermissionsJwt: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.secureEndpoint.post
      .in("p" / "v4" / "permissionsjwt")
      .name("Get permissions on resources")
      .description("Get permissions on resources")
      .in(jsonBody[GetPermissions])
      .out(jsonBody[Set[GetPermissionOut]])
      .serverLogic[Env](authUser => input => {
        for {
          // Acts as a gate: if the lookup for this organization and caller email fails, the error
          // becomes Forbidden and the permission query never runs.
          organization <- ZIO.serviceWithZIO[OrganizationService](_.findById(input.organizationId,authUser.email))
          .mapError(e => Forbidden(e.message))
          // The realm comes from the request's organizationId, and the returned map is turned into
          // the output set.
          result <- ZIO.serviceWithZIO[PlatformPermissionService](_.getPermissions(Organization.realm(input.organizationId), input.user, input.resources))
                        .map(GetPermissionOut.fromMap).errorInfo
        } yield (result)
      })

  val getRBACStatus: ZServerEndpoint[Env, Any] =
    // The identity function, Resource.Platform and PlatformSettingsRead are passed to
    // requirePermission, which hands the handler a (user, realm, organizationId) tuple.
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.get
        .in("p" / "v4" / "organization" / Parameters.organizationIdInPath / "rbac" / "status")
        .name("Get RBAC status")
        .description("Get RBAC activation status")
        .deprecated()
        .out(jsonBody[Boolean])
    )( x => ZIO.succeed(x), Resource.Platform, PlatformPermission.PlatformSettingsRead){
      // The handler ignores its arguments and succeeds with true.
      case(user, realm, organizationId) => ZIO.succeed(true)
    }

  val enablingRbac: ZServerEndpoint[Env, Any] =
    // Same wrapping as the status endpoint, but requires PlatformSettingsEdit.
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.post
        .in("p" / "v4" / "organization" / Parameters.organizationIdInPath / "rbac" / "enable")
        .name("Enable RBAC")
        .description("Enabling RBAC")
        .deprecated()
    )( x => ZIO.succeed(x), Resource.Platform, PlatformPermission.PlatformSettingsEdit){
      case(user, realm, organizationId) => ZIO.unit
    }

  val disablingRbac: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.post
        .in("p" / "v4" / "organization" / Parameters.organizationIdInPath / "rbac" / "disable")
        .name("Disable RBAC")
        .description("Disabling RBAC")
        .deprecated()
    )( x => ZIO.succeed(x), Resource.Platform, PlatformPermission.PlatformSettingsEdit){
      case(user, realm, organizationId) => ZIO.unit
    }

  /**
   * Registers these four endpoints with TapirRoutes, which serves them under the "permissions"
   * prefix.
   */
  override val endpoints = List(
    getPermissionsJwt,
    getRBACStatus,
    enablingRbac,
    disablingRbac
  )
}
