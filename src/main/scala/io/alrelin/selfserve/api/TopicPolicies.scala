/*
 * Converts a TopicPolicy manifest, a map from field path to constraint, into a stored
 * ApplicationPolicy of TopicKind and back, and hands get, list, delete, apply and dry-run apply to
 * the generic v2 endpoint builder. Each handler first requires a platform-wide permission: read
 * for get and list, edit for delete and both upserts. Only then does it touch the repository. A
 * dry run reads the stored policy and compares it with the converted one through upsertResult,
 * writing nothing, while a real apply passes the policy to the repository's upsert.
 */
package io.alrelin.selfserve.api

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, SegmentInterceptorService, Version}
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.ApplicationPolicyRepository
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.selfserve.policy.ApplicationPolicyKind.TopicKind
import io.alrelin.core.domain.selfserve.policy.{ApplicationPolicy, PolicyConstraint}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission.{GovernanceApplicationsEdit, GovernanceApplicationsRead}
import io.alrelin.core.service.platform.{PlatformPermissionService, Resource as PlatformResource}
import io.alrelin.selfserve.api.SelfServeSupport.*
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema
import sttp.tapir.ztapir.ZServerEndpoint
import zio.ZIO

/**
 * The TopicPolicy kind (self-serve v1): the constraints the topics of the application instances
 * that follow the policy must meet, each on the field named by its key. A policy belongs to no
 * application, so its permissions are asked on the whole platform.
 */
object TopicPolicies {

  /**
   * The case name goes in a "constraint" field, so a constraint reads as
   * {"constraint":"Range","min":1,"max":12}, and withDefaults lets a manifest leave out
   * `required`, which then falls back to false.
   */
  private given constraintJson: Configuration = Configuration.default.withDefaults.withDiscriminator("constraint")
  /**
   * The tapir schema uses the same discriminator name, so the documented shape matches what the
   * circe codec reads and writes.
   */
  private given constraintSchemas: sttp.tapir.generic.Configuration = sttp.tapir.generic.Configuration.default.withDiscriminator("constraint")

  /** A rule on one field; a `required` field must be present. */
  sealed trait TopicPolicyConstraint derives ConfiguredCodec, Schema

  object TopicPolicyConstraint {
    final case class Range(min: Long, max: Long, required: Boolean = false) extends TopicPolicyConstraint
    final case class OneOf(values: List[String], required: Boolean = false) extends TopicPolicyConstraint
    final case class NoneOf(values: List[String], required: Boolean = false) extends TopicPolicyConstraint
    final case class Match(pattern: String, required: Boolean = false) extends TopicPolicyConstraint
  }

  final case class TopicPolicyMetadata(name: ResourceName) derives ConfiguredCodec, Schema
  /**
   * Keys are field paths such as "spec.partitions"; being a Map, a manifest can give each path one
   * constraint only.
   */
  final case class TopicPolicySpec(policies: Map[String, TopicPolicyConstraint]) derives ConfiguredCodec, Schema

  object endpoints {
    type ServiceEnv = ApplicationPolicyRepository & PlatformPermissionService
    type Env        = ServiceEnv & AuthenticationChecker & SegmentInterceptorService

    import TopicPolicyConstraint.*

    /**
     * Turns a stored policy back into manifest parts; if two stored constraints shared a path,
     * toMap would keep the last one.
     */
    private def toOutput(p: ApplicationPolicy) =
      (
        TopicPolicyMetadata(p.name),
        TopicPolicySpec(p.constraints.map {
          case PolicyConstraint.Range(path, required, min, max) => path -> Range(min, max, required)
          case PolicyConstraint.OneOf(path, required, values)   => path -> OneOf(values, required)
          case PolicyConstraint.NoneOf(path, required, values)  => path -> NoneOf(values, required)
          case PolicyConstraint.Match(path, required, regex)    => path -> Match(regex, required)
        }.toMap)
      )

    /** The constraints in the order of their paths, so that equal specs make equal policies. */
    private def toPolicy(metadata: TopicPolicyMetadata, spec: TopicPolicySpec) =
      ApplicationPolicy(
        metadata.name,
        TopicKind,
        spec.policies.toList.sortBy(_._1).map {
          // Each manifest case becomes the PolicyConstraint of the same name, with the path moved
          // first and `required` second, the reverse of toOutput's mapping.
          case (path, Range(min, max, required)) => PolicyConstraint.Range(path, required, min, max)
          case (path, OneOf(values, required))   => PolicyConstraint.OneOf(path, required, values)
          case (path, NoneOf(values, required))  => PolicyConstraint.NoneOf(path, required, values)
          case (path, Match(pattern, required))  => PolicyConstraint.Match(path, required, pattern)
        }
      )

    /**
     * Fetched inside each effect, so the repository comes from the environment the endpoint runs
     * in.
     */
    private def policies = ZIO.service[ApplicationPolicyRepository]

    /**
     * The permission check runs first through *>, so a caller without read gets Forbidden even for
     * a name that doesn't exist; a missing policy yields None.
     */
    private def get(caller: ApiCaller)(name: ResourceName) =
      require(caller, GovernanceApplicationsRead, PlatformResource.Platform) *>
        policies.flatMap(_.findByName(caller.organizationId, TopicKind, name)).map(_.map(toOutput))

    /**
     * The repository is asked for every policy of the organization (no kind filter), and only the
     * TopicKind ones are kept here.
     */
    private def list(caller: ApiCaller) =
      require(caller, GovernanceApplicationsRead, PlatformResource.Platform) *>
        policies.flatMap(_.list(caller.organizationId, None)).map(_.filter(_.kind == TopicKind).map(toOutput))

    /**
     * Any failure the repository raises on delete is turned into a Conflict carrying the
     * exception's message.
     */
    private def delete(caller: ApiCaller)(name: ResourceName): ZIO[ServiceEnv, ErrorInfo, Boolean] =
      require(caller, GovernanceApplicationsEdit, PlatformResource.Platform) *>
        policies.flatMap(_.delete(caller.organizationId, TopicKind, name)).mapError(e => conflict(e.getMessage))

    /**
     * The dry flag is fixed at wiring time. In a dry run, with no stored policy the result is
     * Created, and with a stored policy equal to the converted one it is NotChanged; because
     * toPolicy sorts by path, the same map gives an equal policy whatever its order.
     */
    private def upsert(dry: Boolean)(caller: ApiCaller)(metadata: TopicPolicyMetadata, spec: TopicPolicySpec): ZIO[ServiceEnv, ErrorInfo, UpsertResult] = {
      val policy = toPolicy(metadata, spec)
      require(caller, GovernanceApplicationsEdit, PlatformResource.Platform) *>
        policies.flatMap(repository =>
          if (dry) repository.findByName(caller.organizationId, TopicKind, metadata.name).map(upsertResult(_, policy))
          else repository.upsert(caller.organizationId, policy)
        )
    }

    /**
     * The example manifest passed to the builder has a required partition range of 1 to 12, a
     * cleanup policy limited to delete or compact, and a name pattern; the handlers go in as get,
     * list, delete, apply and dry run.
     */
    private val api = ApiV2Endpoints
      .kind(ResourceKind.TopicPolicy)
      .version(Version.V1)
      .metadata(TopicPolicyMetadata(ResourceName.unsafe("my-topic-policy")))
      .spec(
        TopicPolicySpec(
          Map(
            "spec.partitions"             -> Range(1, 12, required = true),
            "spec.configs.cleanup.policy" -> OneOf(List("delete", "compact")),
            "metadata.name"               -> Match("^my-application\\..*")
          )
        )
      )
      .requirePermissions(Set(GovernanceApplicationsEdit))
      .serverLogic[ServiceEnv](get, list, delete, upsert(dry = false), upsert(dry = true))

    /**
     * R must offer the authentication checker and segment interceptor on top of the repository and
     * permission service the handlers use.
     */
    def getPublicEndpoint[R <: Env](): List[ZServerEndpoint[R, Any]] = api.getPublicEndpoint[R]
  }
}
