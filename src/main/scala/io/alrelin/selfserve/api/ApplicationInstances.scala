/*
 * Serves get, list, delete, apply and dry-run apply for application instances, that is an
 * application placed on one cluster with an optional service account, topic policy references and
 * owned resources. Reads and deletes look up instances by name in ApplicationInstanceRepository
 * and need rights on the instance's application. Apply and dry run share checked, which validates
 * the application, cluster, policies and ownership clashes and builds the upsert request. The real
 * apply leaves the final decision to the repository's upsert, while the dry run rechecks name and
 * service-account conflicts itself from the stored list.
 */
package io.alrelin.selfserve.api

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, SegmentInterceptorService, Version}
import io.alrelin.admin.domain.dtos.UpsertApplicationInstanceRequest
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.{ApplicationInstanceRepository, ApplicationPolicyRepository, ApplicationRepository}
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.selfserve.policy.ApplicationPolicyKind.TopicKind
import io.alrelin.core.domain.selfserve.{ApplicationInstance, PatternType, Resource, ResourceType, ResourceWithOwnership}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission.{GovernanceApplicationsEdit, GovernanceApplicationsRead}
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.selfserve.api.SelfServeSupport.{*, given}
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema
import sttp.tapir.ztapir.ZServerEndpoint
import zio.ZIO

/**
 * The ApplicationInstance kind (self-serve v1): an application on one cluster, with its service
 * account, the topic policies it follows and the resources it owns.
 */
object ApplicationInstances {

  final case class ApplicationInstanceMetadata(name: ResourceName, application: ResourceName) derives ConfiguredCodec, Schema
  /**
   * cluster is required; a missing service account, policy set or resource list defaults to None,
   * empty or Nil.
   */
  final case class ApplicationInstanceSpec(
      cluster: ResourceName,
      serviceAccount: Option[String] = None,
      topicPolicyRef: Set[ResourceName] = Set.empty,
      resources: List[ResourceWithOwnership] = Nil
  ) derives ConfiguredCodec, Schema

  object endpoints {
    type ServiceEnv = ApplicationInstanceRepository & ApplicationRepository & ApplicationPolicyRepository & KafkaClusterService &
      PlatformPermissionService
    type Env = ServiceEnv & AuthenticationChecker & SegmentInterceptorService

    /**
     * The stored cluster string is wrapped back with ResourceName.unsafe, the stored policies fill
     * topicPolicyRef, and the resource collection is turned into a List.
     */
    private def toOutput(i: ApplicationInstance) =
      (ApplicationInstanceMetadata(i.name, i.application), ApplicationInstanceSpec(ResourceName.unsafe(i.cluster), i.serviceAccount, i.policies, i.resources.toList))

    private def find(caller: ApiCaller, name: ResourceName) =
      ZIO.serviceWithZIO[ApplicationInstanceRepository](_.findByName(caller.organizationId, name))

    private def get(caller: ApiCaller)(name: ResourceName) =
      // As with the other kinds, a missing name gives None with no permission check, and a found
      // instance needs read rights on its application.
      find(caller, name).flatMap(ZIO.foreach(_)(i => require(caller, GovernanceApplicationsRead, application(i.application)).as(toOutput(i))))

    private def list(caller: ApiCaller) =
      ZIO
        .serviceWithZIO[ApplicationInstanceRepository](_.list(caller.organizationId, None))
        .flatMap(readable(caller, _)(_.application))
        .map(_.map(toOutput))

    /**
     * An unknown name answers false; any repository failure on delete becomes a conflict carrying
     * the exception message.
     */
    private def delete(caller: ApiCaller)(name: ResourceName): ZIO[ServiceEnv, ErrorInfo, Boolean] =
      find(caller, name).flatMap {
        case None => ZIO.succeed(false)
        case Some(i) =>
          require(caller, GovernanceApplicationsEdit, application(i.application)) *>
            ZIO.serviceWithZIO[ApplicationInstanceRepository](_.delete(caller.organizationId, name)).mapError(e => conflict(e.getMessage))
      }

    /** The request, once its application, cluster and policies are known and its resources are its own. */
    private def checked(caller: ApiCaller, metadata: ApplicationInstanceMetadata, spec: ApplicationInstanceSpec) =
      for {
        // Edit rights on the named application are checked before anything is looked up.
        _ <- require(caller, GovernanceApplicationsEdit, application(metadata.application))
        _ <- ZIO
               .serviceWithZIO[ApplicationRepository](_.findByName(caller.organizationId, metadata.application))
               .someOrFail(notFound(s"Application ${metadata.application} not found"))
        // Only the validation matters: if slugOf returns a Left the request fails, and a Right
        // value is discarded.
        _       <- ZIO.fromEither(slugOf(spec.cluster))
        cluster <- SelfServeSupport.cluster(caller, spec.cluster)
        // Policy names are sorted first so the error lists them in order; each one is looked up as
        // a TopicKind policy, and those not found are kept, e.g. unknown refs {b, a} give "Unknown
        // topic policies: a, b".
        unknown <- ZIO.filter(spec.topicPolicyRef.toList.sorted)(p =>
                     ZIO.serviceWithZIO[ApplicationPolicyRepository](_.findByName(caller.organizationId, TopicKind, p)).map(_.isEmpty)
                   )
        _ <- ZIO.fail(badRequest(s"Unknown topic policies: ${unknown.mkString(", ")}")).when(unknown.nonEmpty)
        // Fetches (owner, resource) pairs on this cluster from findResourceOfClusterNotOwnByApp,
        // keyed by the instance name.
        others <- ZIO.serviceWithZIO[ApplicationInstanceRepository](_.findResourceOfClusterNotOwnByApp(caller.organizationId, cluster.id, metadata.name))
        // Pairs every requested resource with every foreign resource and keeps those whose
        // patterns overlap, so one resource overlapping two owners yields two messages, all joined
        // with "; ".
        clashes = for {
                    mine             <- spec.resources
                    (owner, theirs) <- others
                    if Pattern.of(mine).overlaps(Pattern(theirs.`type`, theirs.name, theirs.patternType, theirs.connectCluster.map(_.value)))
                  } yield s"${mine.name} (${mine.`type`.entryName}) is owned by application instance $owner"
        _ <- ZIO.fail(badRequest(clashes.mkString("; "))).when(clashes.nonEmpty)
      } yield UpsertApplicationInstanceRequest(
        metadata.name,
        metadata.application,
        spec.serviceAccount,
        cluster.id,
        spec.resources.map(r => Resource(r.`type`, r.name, r.patternType, r.connectCluster)).toSet,
        spec.topicPolicyRef
      )

    /**
     * Repository failures on upsert become a bad request carrying the exception message.
     */
    private def upsert(caller: ApiCaller)(metadata: ApplicationInstanceMetadata, spec: ApplicationInstanceSpec): ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
      checked(caller, metadata, spec).flatMap(request =>
        ZIO.serviceWithZIO[ApplicationInstanceRepository](_.upsert(caller.organizationId, request)).mapError(e => badRequest(e.getMessage))
      )

    /** What upsert would answer, from the stored instances. */
    private def dryUpsert(caller: ApiCaller)(metadata: ApplicationInstanceMetadata, spec: ApplicationInstanceSpec): ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
      // Nothing is written, so the conflicts that upsert's repository call would meet are checked
      // here against the organization's full instance list.
      for {
        request <- checked(caller, metadata, spec)
        slug     = ClusterSlug.fromResourceName(spec.cluster)
        all     <- ZIO.serviceWithZIO[ApplicationInstanceRepository](_.list(caller.organizationId, None))
        before   = all.find(_.name == metadata.name)
        // Re-applying an existing name is allowed only with the same application and cluster slug,
        // e.g. stored on my-cluster but requested on other-cluster fails.
        _ <- ZIO
               .fail(badRequest(s"Application instance with name ${metadata.name} already exists"))
               .when(before.exists(b => b.application != metadata.application || b.cluster != slug))
        // A service account may not be linked to another instance on the same cluster; the
        // instance with the same name is left out, so re-applying its own account passes.
        _ <- ZIO
               .fail(badRequest(s"Service account ${spec.serviceAccount.getOrElse("")} is already linked to another app instance"))
               .when(spec.serviceAccount.exists(sa => all.exists(i => i.name != metadata.name && i.cluster == slug && i.serviceAccount.contains(sa))))
      } yield upsertResult(before, request.toApplicationInstance(slug))

    /**
     * Sample values show an instance on my-cluster with one prefixed topic resource and one topic
     * policy reference.
     */
    private val api = ApiV2Endpoints
      .kind(ResourceKind.ApplicationInstance)
      .version(Version.V1)
      .metadata(ApplicationInstanceMetadata(ResourceName.unsafe("my-application-dev"), ResourceName.unsafe("my-application")))
      .spec(
        ApplicationInstanceSpec(
          ResourceName.unsafe("my-cluster"),
          Some("sa-my-application-dev"),
          Set(ResourceName.unsafe("my-topic-policy")),
          List(ResourceWithOwnership(ResourceType.Topic, "my-application.", PatternType.PREFIXED, None))
        )
      )
      .requirePermissions(Set(GovernanceApplicationsEdit))
      .serverLogic[ServiceEnv](get, list, delete, upsert, dryUpsert)

    def getPublicEndpoint[R <: Env](): List[ZServerEndpoint[R, Any]]   = api.getPublicEndpoint[R]
    def getInternalEndpoint[R <: Env](): List[ZServerEndpoint[R, Any]] = api.getInternalEndpoint[R]
  }
}
