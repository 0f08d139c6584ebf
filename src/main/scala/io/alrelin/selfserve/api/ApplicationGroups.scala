/*
 * Exposes the ApplicationGroup kind through the ApiV2Endpoints builder, with metadata and spec as
 * its manifest shape. Its handlers load groups from ApplicationGroupRepository and check the
 * caller's governance permission on the group's application with require and readable. They
 * convert between the stored group, which uses sorted sets, and the plain spec. An upsert rebuilds
 * the whole group from the manifest and carries over only the members that came from external
 * groups.
 */
package io.alrelin.selfserve.api

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, SegmentInterceptorService, Version}
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.ApplicationGroupRepository
import io.alrelin.admin.repository.ApplicationGroupRepository.Error.{WrongApplicationError, WrongApplicationInstanceError}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.NonEmptyStringInstances.given
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.selfserve.ApplicationGroup.ApplicationResourcePermission
import io.alrelin.core.domain.selfserve.{ApplicationGroup, PatternType, ResourceType}
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.service.platform.PlatformPermission.{GovernanceApplicationsEdit, GovernanceApplicationsRead}
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.selfserve.api.SelfServeSupport.{*, given}
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema
import sttp.tapir.ztapir.ZServerEndpoint
import zio.ZIO

import scala.collection.immutable.SortedSet

/**
 * The ApplicationGroup kind (self-serve v1): users, given directly or through external groups,
 * with roles on the resources of the application's instances. Its members from external groups
 * are not part of the manifest: they are kept as stored.
 */
object ApplicationGroups {

  final case class ApplicationGroupMetadata(name: ResourceName, application: ResourceName) derives ConfiguredCodec, Schema

  /** Roles on the resources of one instance whose names match `name` (as is or as a prefix). */
  final case class ApplicationGroupPermission(
      appInstance: ResourceName,
      resourceType: ResourceType,
      patternType: PatternType,
      connectCluster: Option[NonEmptyString] = None,
      name: String,
      roles: Set[RoleId]
  ) derives ConfiguredCodec, Schema

  final case class ApplicationGroupSpec(
      displayName: String,
      description: String = "",
      permissions: List[ApplicationGroupPermission] = Nil,
      members: Set[Email] = Set.empty,
      externalGroups: Set[String] = Set.empty
  ) derives ConfiguredCodec, Schema

  object endpoints {
    /**
     * ServiceEnv is what the handlers use. Env adds the AuthenticationChecker and
     * SegmentInterceptorService that the endpoints need.
     */
    type ServiceEnv = ApplicationGroupRepository & PlatformPermissionService
    type Env        = ServiceEnv & AuthenticationChecker & SegmentInterceptorService

    /**
     * Converts sorted sets back to a plain List and Sets. membersFromExternalGroups is left out,
     * so the output keeps the manifest shape.
     */
    private def toOutput(g: ApplicationGroup) =
      (
        ApplicationGroupMetadata(g.name, g.appName),
        ApplicationGroupSpec(
          g.displayName,
          g.description,
          g.permissions.toList.map(p => ApplicationGroupPermission(p.appInstance, p.resourceType, p.patternType, p.connectCluster, p.name, p.permissions.toSet)),
          g.members.toSet,
          g.externalGroups.toSet
        )
      )

    private def find(name: ResourceName) = ZIO.serviceWithZIO[ApplicationGroupRepository](_.findByName(name))

    /**
     * A missing name yields None without any permission check. A found group is returned only
     * after require succeeds on its application.
     */
    private def get(caller: ApiCaller)(name: ResourceName) =
      find(name).flatMap(ZIO.foreach(_)(g => require(caller, GovernanceApplicationsRead, application(g.appName)).as(toOutput(g))))

    /**
     * Lists every group across applications, then hands them to readable keyed by each group's
     * appName, before converting them.
     */
    private def list(caller: ApiCaller) =
      ZIO.serviceWithZIO[ApplicationGroupRepository](_.list(None)).flatMap(readable(caller, _)(_.appName)).map(_.map(toOutput))

    /**
     * An unknown name returns false without a permission check. For a known group, edit permission
     * on its application is required before the repository delete, whose Boolean is returned.
     */
    private def delete(caller: ApiCaller)(name: ResourceName): ZIO[ServiceEnv, ErrorInfo, Boolean] =
      find(name).flatMap {
        case None    => ZIO.succeed(false)
        case Some(g) => require(caller, GovernanceApplicationsEdit, application(g.appName)) *> ZIO.serviceWithZIO[ApplicationGroupRepository](_.delete(name))
      }

    private def upsert(dry: Boolean)(caller: ApiCaller)(metadata: ApplicationGroupMetadata, spec: ApplicationGroupSpec): ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
      for {
        _      <- require(caller, GovernanceApplicationsEdit, application(metadata.application))
        before <- find(metadata.name)
        // A name already used under another application is refused, not moved. For example, a
        // group stored under app-a and sent with application app-b gives a bad request naming
        // app-a.
        _ <- ZIO
               .fail(badRequest(s"Application group ${metadata.name} belongs to application ${before.map(_.appName).mkString}"))
               .when(before.exists(_.appName != metadata.application))
        // The manifest replaces the display name, description, permissions, external groups and
        // members. membersFromExternalGroups comes from the stored group, or is empty for a new
        // one.
        group = ApplicationGroup(
                  metadata.name,
                  metadata.application,
                  spec.displayName,
                  spec.description,
                  SortedSet.from(
                    spec.permissions.map(p => ApplicationResourcePermission(p.appInstance, p.resourceType, p.patternType, p.connectCluster, p.name, SortedSet.from(p.roles)))
                  ),
                  SortedSet.from(spec.externalGroups),
                  SortedSet.from(spec.members),
                  before.fold(SortedSet.empty[Email])(_.membersFromExternalGroups)
                )
        // The dry and real runs get the same group and the same error mapping, so a dry run
        // reports the errors a real one would.
        result <- ZIO
                    .serviceWithZIO[ApplicationGroupRepository](repository => if (dry) repository.dryUpsert(group) else repository.upsert(group))
                    .mapError {
                      case _: WrongApplicationInstanceError => badRequest("A permission names an application instance that does not exist in this application")
                      case _: WrongApplicationError         => notFound(s"Application ${metadata.application} not found")
                    }
      } yield result

    /**
     * The builder takes a sample metadata and spec plus the required permissions. serverLogic
     * receives the handlers by position, so get, list, delete, the real upsert and the dry upsert
     * must stay in this order.
     */
    private val api = ApiV2Endpoints
      .kind(ResourceKind.ApplicationGroup)
      .version(Version.V1)
      .metadata(ApplicationGroupMetadata(ResourceName.unsafe("my-application-ops"), ResourceName.unsafe("my-application")))
      .spec(
        ApplicationGroupSpec(
          "Operations",
          "Who runs the application",
          List(
            ApplicationGroupPermission(
              ResourceName.unsafe("my-application-dev"),
              ResourceType.Topic,
              PatternType.PREFIXED,
              None,
              "my-application.",
              Set(RoleId.unsafe("Viewer"))
            )
          ),
          Set(Email.unsafe("someone@example.com")),
          Set("ldap-ops")
        )
      )
      .requirePermissions(Set(GovernanceApplicationsEdit))
      .serverLogic[ServiceEnv](get, list, delete, upsert(dry = false), upsert(dry = true))

    def getPublicEndpoint[R <: Env](): List[ZServerEndpoint[R, Any]]   = api.getPublicEndpoint[R]
  }
}
