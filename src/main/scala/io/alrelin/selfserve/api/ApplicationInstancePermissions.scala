/*
 * Serves get, list, delete, apply and dry-run apply for grants by which one application instance
 * lets another instance read or write a resource it owns. Each handler takes the organization from
 * the ApiCaller and reaches stored grants through ApplicationInstancePermissionRepository, and
 * toOutput turns a stored grant into the metadata and spec pair the API returns. Apply and dry run
 * both go first through checked, which checks rights, both instances, ownership of the resource
 * and the cluster, then builds the create request. A grant can only be created: re-applying one
 * that differs fails with cantBeModified.
 */
package io.alrelin.selfserve.api

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, SegmentInterceptorService, Version}
import io.alrelin.admin.domain.dtos.UpsertApplicationInstancePermissionRequest
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.{ApplicationInstancePermissionRepository, ApplicationInstanceRepository}
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.selfserve.ApplicationInstancePermission.Permission
import io.alrelin.core.domain.selfserve.{ApplicationInstancePermission, PatternType, ResourceType, ResourceWithOwnership}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission.{GovernanceApplicationsEdit, GovernanceApplicationsRead}
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.selfserve.api.SelfServeSupport.{*, given}
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema
import sttp.tapir.ztapir.ZServerEndpoint
import zio.ZIO

/**
 * The ApplicationInstancePermission kind (self-serve v1): application instance `appInstance` lets
 * instance `grantedTo` read or write one of the resources it owns. Besides the editors of the
 * application, the token of the granting instance may apply and delete it.
 */
object ApplicationInstancePermissions {

  /**
   * Holds the grant's own name, the application it belongs to and the granting instance; toOutput
   * fills it from the stored grant's name, applicationName and appInstanceName.
   */
  final case class ApplicationInstancePermissionMetadata(name: ResourceName, application: ResourceName, appInstance: ResourceName)
      derives ConfiguredCodec, Schema
  /**
   * resource carries the type, name, pattern type and optional connect cluster of the granted
   * resource, and grantedTo names the instance that receives the permission.
   */
  final case class ApplicationInstancePermissionSpec(resource: ResourceWithOwnership, permission: Permission, grantedTo: ResourceName)
      derives ConfiguredCodec, Schema

  object endpoints {
    /**
     * ServiceEnv is what the handlers use; Env adds the authentication and interceptor services
     * that the endpoints need on top.
     */
    type ServiceEnv = ApplicationInstancePermissionRepository & ApplicationInstanceRepository & KafkaClusterService & PlatformPermissionService
    type Env        = ServiceEnv & AuthenticationChecker & SegmentInterceptorService

    private def toOutput(p: ApplicationInstancePermission) =
      (
        ApplicationInstancePermissionMetadata(p.name, p.applicationName, p.appInstanceName),
        ApplicationInstancePermissionSpec(
          ResourceWithOwnership(p.resourceType, p.resourceName, p.resourcePatternType, p.resourceConnectCluster),
          p.permission,
          p.grantedTo
        )
      )

    /**
     * An application instance token whose applicationInstanceName equals instance passes with no
     * further check; any other caller, including a token for another instance, must pass require
     * for GovernanceApplicationsEdit on application(app).
     */
    private def mayEdit(caller: ApiCaller, app: ResourceName, instance: ResourceName) = caller match {
      case token: ApiCaller.Token.ApplicationInstanceToken if token.applicationInstanceName == instance => ZIO.unit
      case _                                                                                         => require(caller, GovernanceApplicationsEdit, application(app))
    }

    private def find(caller: ApiCaller, name: ResourceName) =
      ZIO.serviceWithZIO[ApplicationInstancePermissionRepository](_.findByName(caller.organizationId, name))

    /**
     * A missing name gives None without any permission check; a found grant needs read rights on
     * its own application before toOutput runs, and ZIO.foreach over the Option keeps the result
     * an Option.
     */
    private def get(caller: ApiCaller)(name: ResourceName) =
      find(caller, name).flatMap(ZIO.foreach(_)(p => require(caller, GovernanceApplicationsRead, application(p.applicationName)).as(toOutput(p))))

    /**
     * readable gets the organization's whole list together with a selector for each grant's
     * application name, and what it returns is mapped through toOutput.
     */
    private def list(caller: ApiCaller) =
      ZIO
        .serviceWithZIO[ApplicationInstancePermissionRepository](_.list(caller.organizationId))
        .flatMap(readable(caller, _)(_.applicationName))
        .map(_.map(toOutput))

    /**
     * An unknown name answers false without checking rights; a known grant must pass mayEdit for
     * its stored application and instance before the repository's delete result is returned.
     */
    private def delete(caller: ApiCaller)(name: ResourceName): ZIO[ServiceEnv, ErrorInfo, Boolean] =
      find(caller, name).flatMap {
        case None    => ZIO.succeed(false)
        case Some(p) =>
          mayEdit(caller, p.applicationName, p.appInstanceName) *>
            ZIO.serviceWithZIO[ApplicationInstancePermissionRepository](_.delete(caller.organizationId, name))
      }

    /** The request, once both instances are known and the resource is owned by the granting one. */
    private def checked(caller: ApiCaller, metadata: ApplicationInstancePermissionMetadata, spec: ApplicationInstancePermissionSpec) =
      for {
        // Runs before any lookup, so a caller without rights fails first; because the token case
        // matches only the instance name, the application check further down is what ties the
        // instance to metadata.application.
        _ <- mayEdit(caller, metadata.application, metadata.appInstance)
        instance <- ZIO
                      .serviceWithZIO[ApplicationInstanceRepository](_.findByName(caller.organizationId, metadata.appInstance))
                      .someOrFail(notFound(s"Application instance ${metadata.appInstance} not found"))
        // A granting instance that exists but sits under another application is rejected, e.g.
        // instance my-application-dev stored under other-app while metadata.application is
        // my-application.
        _ <- ZIO
               .fail(badRequest(s"Application instance ${metadata.appInstance} belongs to application ${instance.application}"))
               .when(instance.application != metadata.application)
        // The requested resource must be covered by the pattern of at least one resource the
        // granting instance owns; an instance with no resources always fails here.
        _ <- ZIO
               .fail(badRequest(s"${spec.resource.name} (${spec.resource.`type`.entryName}) is not owned by application instance ${metadata.appInstance}"))
               .unless(instance.resources.exists(owned => Pattern.of(owned).covers(Pattern.of(spec.resource))))
        // The receiving instance only has to exist in the organization; the value found is not
        // used.
        _ <- ZIO
               .serviceWithZIO[ApplicationInstanceRepository](_.findByName(caller.organizationId, spec.grantedTo))
               .someOrFail(notFound(s"Application instance ${spec.grantedTo} not found"))
        // The cluster comes from the granting instance's stored cluster, not from the request, so
        // the grant is tied to the cluster that instance is on.
        cluster <- SelfServeSupport.cluster(caller, ResourceName.unsafe(instance.cluster))
      } yield UpsertApplicationInstancePermissionRequest(
        metadata.application,
        cluster.id,
        metadata.appInstance,
        metadata.name,
        spec.resource.`type`,
        spec.resource.name,
        spec.permission,
        spec.resource.patternType,
        spec.resource.connectCluster,
        spec.grantedTo
      )

    private def cantBeModified(name: ResourceName) = badRequest(s"Application instance permission $name already exists and can't be modified")

    private def upsert(caller: ApiCaller)(
        metadata: ApplicationInstancePermissionMetadata,
        spec: ApplicationInstancePermissionSpec
    ): ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
      // create's Boolean answer becomes Created when true and NotChanged when false, and any
      // failure of create is reported as cantBeModified for the name.
      checked(caller, metadata, spec).flatMap(request =>
        ZIO
          .serviceWithZIO[ApplicationInstancePermissionRepository](_.create(caller.organizationId, request))
          .mapBoth(_ => cantBeModified(metadata.name), created => if (created) UpsertResult.Created else UpsertResult.NotChanged)
      )

    /** What upsert would answer: a permission is created once and never changed. */
    private def dryUpsert(caller: ApiCaller)(
        metadata: ApplicationInstancePermissionMetadata,
        spec: ApplicationInstancePermissionSpec
    ): ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
      // Runs the same checks as upsert, then compares the stored grant with the one the request
      // would create, without writing anything.
      for {
        request <- checked(caller, metadata, spec)
        before  <- find(caller, metadata.name)
        result = upsertResult(before, request.toApplicationInstancePermission)
        // Mirrors upsert's refusal to change a grant: a stored grant that differs from the request
        // fails instead of answering Updated.
        _      <- ZIO.fail(cantBeModified(metadata.name)).when(result == UpsertResult.Updated)
      } yield result

    /**
     * The builder gets the kind, version, sample metadata and spec, the required permission and
     * the five handlers in the order get, list, delete, upsert and dry upsert.
     */
    private val api = ApiV2Endpoints
      .kind(ResourceKind.ApplicationInstancePermission)
      .version(Version.V1)
      .metadata(
        ApplicationInstancePermissionMetadata(
          ResourceName.unsafe("read-my-orders"),
          ResourceName.unsafe("my-application"),
          ResourceName.unsafe("my-application-dev")
        )
      )
      .spec(
        ApplicationInstancePermissionSpec(
          ResourceWithOwnership(ResourceType.Topic, "my-application.orders", PatternType.LITERAL, None),
          Permission.Read,
          ResourceName.unsafe("other-application-dev")
        )
      )
      .requirePermissions(Set(GovernanceApplicationsEdit))
      .serverLogic[ServiceEnv](get, list, delete, upsert, dryUpsert)

    /**
     * Both lists come from the same builder and can run with any environment R that provides Env.
     */
    def getPublicEndpoint[R <: Env](): List[ZServerEndpoint[R, Any]]   = api.getPublicEndpoint[R]
    def getInternalEndpoint[R <: Env](): List[ZServerEndpoint[R, Any]] = api.getInternalEndpoint[R]
  }
}
