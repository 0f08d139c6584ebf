/*
 * Serves get, list, delete, apply and dry-run apply for applications, each owned by a group named
 * by its slug. Every handler goes through require with the GovernanceApplications permissions on
 * the application's name, and the stored data lives in ApplicationRepository. One upsert method
 * serves both the real and the dry apply through its dry flag. It resolves the owner group and
 * enforces the license's application limit before either comparing or writing.
 */
package io.alrelin.selfserve.api

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, SegmentInterceptorService, Version}
import io.alrelin.admin.domain.dtos.UpsertApplicationRequest
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.{ApplicationRepository, GroupRepository}
import io.alrelin.admin.service.PlatformLicenseService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.selfserve.Application
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission.{GovernanceApplicationsEdit, GovernanceApplicationsRead}
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.selfserve.api.SelfServeSupport.{*, given}
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema
import sttp.tapir.ztapir.ZServerEndpoint
import zio.ZIO

/** The Application kind (self-serve v1): an application and the group that owns it (`owner`, a group slug). */
object Applications {

  final case class ApplicationMetadata(name: ResourceName) derives ConfiguredCodec, Schema
  /**
   * owner is a group slug; it is resolved through GroupRepository on apply and the stored group id
   * is used for writing.
   */
  final case class ApplicationSpec(title: String, description: Option[String] = None, owner: String) derives ConfiguredCodec, Schema

  object endpoints {
    type ServiceEnv = ApplicationRepository & GroupRepository & PlatformPermissionService & PlatformLicenseService
    type Env        = ServiceEnv & AuthenticationChecker & SegmentInterceptorService

    private def toOutput(a: Application) = (ApplicationMetadata(a.name), ApplicationSpec(a.title, a.description, a.owner))

    /**
     * Unlike the other kinds, rights are checked on the requested name before the lookup, so an
     * unknown name still needs read rights and then gives None.
     */
    private def get(caller: ApiCaller)(name: ResourceName) =
      require(caller, GovernanceApplicationsRead, application(name)) *>
        ZIO.serviceWithZIO[ApplicationRepository](_.findByName(caller.organizationId, name)).map(_.map(toOutput))

    private def list(caller: ApiCaller) =
      ZIO.serviceWithZIO[ApplicationRepository](_.list(caller.organizationId)).flatMap(readable(caller, _)(_.name)).map(_.map(toOutput))

    /**
     * Repository failures on delete become a conflict with the exception message; the repository's
     * own result is returned unchanged.
     */
    private def delete(caller: ApiCaller)(name: ResourceName) =
      require(caller, GovernanceApplicationsEdit, application(name)) *>
        ZIO.serviceWithZIO[ApplicationRepository](_.delete(caller.organizationId, name)).mapError(e => conflict(e.getMessage))

    private def upsert(dry: Boolean)(caller: ApiCaller)(metadata: ApplicationMetadata, spec: ApplicationSpec): ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
      for {
        _     <- require(caller, GovernanceApplicationsEdit, application(metadata.name))
        // An unknown owner slug is a bad request here, not a not-found.
        owner <- ZIO
                   .serviceWithZIO[GroupRepository](_.findBySlug(spec.owner, caller.organizationId))
                   .someOrFail(badRequest(s"Owner group ${spec.owner} not found"))
        before <- ZIO.serviceWithZIO[ApplicationRepository](_.findByName(caller.organizationId, metadata.name))
        // An absent limit means no limit applies; the count comes from countAll without an
        // organization argument.
        limit  <- ZIO.serviceWithZIO[PlatformLicenseService](_.getLicense).map(_.limits.applicationsLimit)
        count  <- ZIO.serviceWithZIO[ApplicationRepository](_.countAll())
        _ <- ZIO
               .fail(ErrorInfo.Forbidden("Applications limit reached", Some(s"The licence allows ${limit.getOrElse(0)} applications")))
               .when(before.isEmpty && limit.exists(count >= _))
        // The dry run compares the stored application with one built from the spec and the owner's
        // slug, while the write sends the owner's id to the repository.
        result <-
          if (dry) ZIO.succeed(upsertResult(before, Application(metadata.name, spec.title, spec.description, owner.slug)))
          else
            ZIO.serviceWithZIO[ApplicationRepository](
              _.upsert(caller.organizationId, UpsertApplicationRequest(metadata.name, spec.title, spec.description, owner.id))
            )
      } yield result

    private val api = ApiV2Endpoints
      .kind(ResourceKind.Application)
      .version(Version.V1)
      .metadata(ApplicationMetadata(ResourceName.unsafe("my-application")))
      .spec(ApplicationSpec("My application", Some("What it does"), "my-group"))
      .requirePermissions(Set(GovernanceApplicationsEdit))
      .serverLogic[ServiceEnv](get, list, delete, upsert(dry = false), upsert(dry = true))

    def getPublicEndpoint[R <: Env](): List[ZServerEndpoint[R, Any]]   = api.getPublicEndpoint[R]
    def getInternalEndpoint[R <: Env](): List[ZServerEndpoint[R, Any]] = api.getInternalEndpoint[R]
  }
}
