/*
 * Serves one authenticated GET endpoint that returns a platform license summary under an
 * organization's slug path. Before the handler runs, requirePermission passes the slug through
 * organizationIdBySlug and checks PlatformLicensesRead on the Platform resource. The handler then
 * reads the license from PlatformLicenseService and converts it with
 * LightPlatformLicense.fromLicenseV2. Defects are logged with the slug. The JSON instances come
 * from the mixed-in Schemas trait.
 */
package io.alrelin.admin.api.server.licenses

import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.common.EndPoint
import io.alrelin.admin.api.common.ErrorInfoEncoder.*
import io.alrelin.admin.api.endpoints.SecuredEndpoints.*
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.repository.UserRepository
import io.alrelin.admin.service.{CheckAccess, OrganizationService, PlatformLicenseService}
import io.alrelin.core.service.platform.{PlatformPermission, Resource}
import io.alrelin.core.service.platform.codecs.{*, given}
import sttp.tapir.ztapir.*
import sttp.tapir.json.circe.*
import zio.ZIO

object Routes extends TapirRoutes("platform-licenses") with Schemas {

  override type Env = AuthService & UserRepository & OrganizationService & PlatformLicenseService & CheckAccess

  /**
   * The response is the light summary built by fromLicenseV2, encoded with Schemas'
   * lightPlatformLicenseCodec.
   */
  val getPlatformLicenseByOrganizationSlug: ZServerEndpoint[Env, Any] =
    EndPoint.endpointWithToken.get
      .name("get-license-by-organization-technical-id")
      .description("Find an organization SaaS platform license by slug")
      .in("organizations" / organizationSlugInPath / "platform-license")
      .out(jsonBody[LightPlatformLicense])
      .requirePermission(
        organizationIdBySlug,
        Resource.Platform,
        PlatformPermission.PlatformLicensesRead
      ) { case (_, _, slug) =>
        // The slug is used only by the permission check and the log message. getLicense takes no
        // organization, so every slug that passes the check gets the same license back.
        ZIO
          .serviceWithZIO[PlatformLicenseService](_.getLicense)
          .map(LightPlatformLicense.fromLicenseV2)
          .catchAndLogDefect(s"Cannot get the platform license of an organization with the slug $slug")
      }

  /**
   * This is the only endpoint exposed by this object, so a new val above must also be added here.
   */
  override val endpoints = List(
    getPlatformLicenseByOrganizationSlug
  )
}
