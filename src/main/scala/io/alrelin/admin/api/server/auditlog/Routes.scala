/*
 * Serves two audit-log HTTP endpoints, each requiring the platform audit-log read permission. The
 * listing endpoint passes the organization id, page size, continuation token and filter to
 * AuditLogService. It then maps each returned event to EventDTO and turns service errors into HTTP
 * error info. The catalog endpoint returns a freshly built event catalog.
 */
package io.alrelin.admin.api.server.auditlog

import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.common.ErrorInfo.ServerError
import io.alrelin.admin.api.common.ErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.{ZIODefectOps, ZIOErrInfoOps}
import io.alrelin.admin.api.endpoints.SecuredEndpoints
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.api.server.auditlog.endpoints as auditLogEndpoints
import io.alrelin.admin.service.CheckAccess
import io.alrelin.audit.auth.KeyValidator
import io.alrelin.audit.service.AuditLogService
import io.alrelin.audit.service.AuditLogService.{Error, Unhandled}
import io.alrelin.auditlog.domain.AuditEventCatalog
import io.alrelin.auditlog.domain.AuditLogKey
import io.alrelin.common.utils.InfiniteScrollRequest
import io.alrelin.core.service.platform.PlatformPermission.PlatformAuditlogRead
import io.alrelin.core.service.platform.Resource.Platform
import io.alrelin.core.service.platform.codecs.given
import sttp.tapir.ztapir.ZServerEndpoint
import zio.ZIO

object Routes extends TapirRoutes("audit-log") {

  /**
   * Unhandled is the only case here, and its message becomes a ServerError.
   */
  implicit val auditLogServiceErrorInfoEncoder: ErrorInfoEncoder[Error] = {
    case Unhandled(message) => ServerError(message)
  }

  val listEventsV2: ZServerEndpoint[Env, Any] =
    // requirePermission receives the first input element, the organization id, together with
    // Platform and PlatformAuditlogRead.
    SecuredEndpoints
      .requirePermission(auditLogEndpoints.listEventsV2)(input => ZIO.succeed(input._1), Platform, PlatformAuditlogRead) {
        // The user and realm are bound but unused.
        case (user, realm, (organizationId, take, tokenForMore, filter)) =>
          // Typed errors pass through the encoder above, while defects are logged with the
          // organization id and caught.
          ZIO
            .serviceWithZIO[AuditLogService](
              _.listEvents(
                organizationId,
                InfiniteScrollRequest(take, tokenForMore),
                filter
              )
            )
            .map(_.mapData(EventDTO.from))
            .errorInfo
            .catchAndLogDefect(s"Cannot list audit log events for organization $organizationId")
      }

  val catalog: ZServerEndpoint[Env, Any] =
    // The whole input is passed to the permission check, and the handler ignores its three
    // arguments.
    SecuredEndpoints
      .requirePermission(auditLogEndpoints.catalog)(input => ZIO.succeed(input), Platform, PlatformAuditlogRead) { (_, _, _) =>
        ZIO.succeed(AuditEventCatalog.build())
      }

  /**
   * Env is the combined environment required by both endpoints and their permission checks.
   */
  override type Env = KeyValidator[AuditLogKey] & AuthService & AuditLogService & CheckAccess
  /**
   * Only endpoints listed here are exposed.
   */
  override val endpoints: List[ZServerEndpoint[Env, Any]] = List(catalog, listEventsV2)
}
