/*
 * Converts RBAC resource permissions between the public API shapes (the v1 and v2
 * ResourcePermissions DTOs) and the domain's sealed Resource values, turning cluster, Kafka
 * Connect and ksqlDB slugs into ids on the way in and ids back into slugs on the way out. Inbound,
 * toSealedResource and toSealedResourceV2 resolve a cluster slug through
 * fetchClusterByClusterSlug. Outbound, toResource and toResourceV2, run over a whole map by
 * toPermissionResources(V2), resolve cluster ids through fetchClusterById. Both lookups share a
 * ZState[State] that caches repository results by slug and by id, so the caller must provide that
 * state, starting from State.empty. V2 carries a name plus a PatternType, which the domain stores
 * as one string with a trailing "*"; v1 passes the pattern string through unchanged.
 */
package io.alrelin.admin.api.server

import eu.timepit.refined.auto._
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.ErrorInfo.{BadRequest, NotFound}
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.ErrorInfoEncoder._
import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.api.public.dtos.v2.rbac.ResourcePermissions
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.Token.AdminToken
import io.alrelin.core.domain.cluster.EncryptedKafkaCluster
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.cluster.KsqlDB.{KsqlDBId, KsqlDBSlug}
import io.alrelin.core.domain.clusters.values
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug, ClusterSlugOrWildcard, UUIDOrWildcard}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.selfserve.PatternType
import io.alrelin.core.service.platform.Resource
import io.alrelin.core.service.platform.Resource.SealedResource
import io.alrelin.core.service.platform.Resource.{ConsumerGroup, Platform}
import io.alrelin.core.v3.repository.{
  PublicClusterRoleId,
  PublicConsumerGroupRoleId,
  PublicKafkaConnectRoleId,
  PublicKsqlDBRoleId,
  PublicPlatformRoleId,
  PublicSubjectRoleId,
  PublicTopicRoleId
}
import zio.ZIO

import java.util.UUID

object RbacApiHelpers {

  /**
   * Both environment aliases expand to the same type, so effects built for either direction
   * compose in one for-comprehension and share one cached State.
   */
  type ByClusterIdEnv   = KafkaClusterRepository with zio.ZState[State]
  type ByClusterSlugEnv = KafkaClusterRepository with zio.ZState[State]

  /**
   * Per-run lookup cache with two independent maps: byId feeds the outbound id-to-slug path and
   * byClusterSlug feeds the inbound slug-to-id path. A cluster fetched by slug is not visible to a
   * lookup by id, and the reverse also holds. Entries are only ever added, never evicted.
   */
  case class State(
      byId: Map[ClusterId, KafkaClusterToClusterSlugMapping],
      byClusterSlug: Map[ClusterSlug, KafkaClusterFromClusterSlugMapping]
  ) {
    def get(clusterId: ClusterId): Option[KafkaClusterToClusterSlugMapping] = {
      byId.get(clusterId)
    }

    def get(clusterSlug: ClusterSlug): Option[KafkaClusterFromClusterSlugMapping] = {
      byClusterSlug.get(clusterSlug)
    }

    /**
     * Returns a new State instead of mutating, so it is applied through ZIO.updateState. Adding an
     * existing key replaces the previous mapping.
     */
    def add(id: ClusterId, cluster: KafkaClusterToClusterSlugMapping): State = {
      State(byId = byId + (id -> cluster), byClusterSlug)
    }

    def add(clusterSlug: ClusterSlug, cluster: KafkaClusterFromClusterSlugMapping): State = {
      State(byId, byClusterSlug + (clusterSlug -> cluster))
    }
  }

  object State {
    /**
     * Starting value for the ZState that callers must supply before running any of the
     * lookup-based methods.
     */
    val empty: State = State(Map.empty, Map.empty)
  }

  /**
   * Slug-keyed view of one cluster, used when a request names connectors and ksqlDB servers by
   * slug and the domain needs their ids.
   */
  final case class KafkaClusterFromClusterSlugMapping(
      clusterId: ClusterId,
      kafkaConnects: Map[KafkaConnectSlug, KafkaConnectId],
      ksqlDBs: Map[KsqlDBSlug, KsqlDBId]
  )

  /**
   * Id-keyed view of one cluster, used when stored permissions hold ids and the response needs
   * slugs. Despite its name, the clusterId field holds the cluster's ClusterSlug.
   */
  final case class KafkaClusterToClusterSlugMapping(
      clusterId: ClusterSlug,
      kafkaConnects: Map[KafkaConnectId, KafkaConnectSlug],
      ksqlDBs: Map[KsqlDBId, KsqlDBSlug]
  )

  /**
   * Builds slug-to-id maps from the repository's cluster. With toMap, a repeated slug keeps the
   * last connector or ksqlDB in the list.
   */
  private def fromClusterSlugMapping(cluster: EncryptedKafkaCluster): KafkaClusterFromClusterSlugMapping = {
    val kafkaConnects = cluster.kafkaConnects.map(kc => kc.slug -> kc.id).toMap
    val ksqlDBs       = cluster.ksqlDBs.map(ksqlDB => ksqlDB.slug -> ksqlDB.id).toMap
    KafkaClusterFromClusterSlugMapping(cluster.id, kafkaConnects, ksqlDBs)
  }

  /**
   * Inverse of fromClusterSlugMapping, keyed by id, with the cluster's slug stored in the
   * clusterId field.
   */
  private def toClusterSlugMapping(cluster: EncryptedKafkaCluster): KafkaClusterToClusterSlugMapping = {
    val kafkaConnects = cluster.kafkaConnects.map(kc => kc.id -> kc.slug).toMap
    val ksqlDBs       = cluster.ksqlDBs.map(ksqlDB => ksqlDB.id -> ksqlDB.slug).toMap
    KafkaClusterToClusterSlugMapping(cluster.clusterSlug, kafkaConnects, ksqlDBs)
  }

  /**
   * Encodes a v2 name and pattern type as the single domain string, for example ("orders",
   * PREFIXED) gives "orders*" and ("orders", LITERAL) gives "orders".
   */
  private def toNameOrPattern(name: String, pattern: PatternType): String = pattern match {
    case PatternType.LITERAL  => name
    case PatternType.PREFIXED => s"$name*"
  }

  /**
   * Decodes a domain string back into v2 form, for example "orders*" gives ("orders", PREFIXED)
   * and "orders" gives ("orders", LITERAL). The lone "*" is checked first so that it stays a
   * literal wildcard instead of becoming an empty prefix. As a result, ("", PREFIXED), which
   * encodes to "*", reads back as ("*", LITERAL).
   */
  private def fromNameOrPattern(nameOrPattern: String): (String, PatternType) = nameOrPattern match {
    case "*"                        => ("*", PatternType.LITERAL) // special case of the wildcard pattern
    case name if name.endsWith("*") => (name.dropRight(1), PatternType.PREFIXED)
    case name                       => (name, PatternType.LITERAL)
  }

  /**
   * Shared driver for the outbound converters. It applies f to each map entry and keeps only the
   * Some results. The error channel is adapted through the errorInfo extension from the
   * ErrorInfoEncoder import.
   */
  private def _toPermissionResources[V](
      resources: Map[Resource.SealedResource, Set[RoleId]]
  )(
      f: (Resource.SealedResource, Set[RoleId]) => ZIO[ByClusterIdEnv, ErrorInfo, Option[V]]
  ) =
    // ZIO.foreach runs the entries one after another, so a cluster cached by one entry is reused
    // by later entries. The output order follows the map's iteration order.
    ZIO
      .foreach(resources.toList) { case (resource, roleIds) => f(resource, roleIds.toSet) }
      .map(_.flatten)
      .errorInfo

  /**
   * Outbound v2 conversion. A resource type that toResourceV2 does not handle is left out of the
   * list instead of failing the call.
   */
  def toPermissionResourcesV2(
      resources: Map[Resource.SealedResource, Set[RoleId]]
  ): ZIO[ByClusterIdEnv, ErrorInfo, List[ResourcePermissions]] = {
    _toPermissionResources(resources) { (resource, roleIds) => toResourceV2(resource, roleIds) }
  }

  /**
   * Outbound v1 conversion over the wider Resource key type.
   */
  def toPermissionResources(
      resources: Map[Resource, List[RoleId]]
  ): ZIO[ByClusterIdEnv, ErrorInfo, List[io.alrelin.api.public.dtos.rbac.ResourcePermissions]] = {
    // Only SealedResource keys pass the collect, so other resources are silently skipped. Each
    // role list becomes a set, which collapses duplicate role ids.
    _toPermissionResources(resources.collect { case (r: SealedResource, roles) => (r, roles.toSet) }) { (resource, roleIds) =>
      toResource(resource, roleIds)
    }
  }

  /**
   * Turns one v1 request permission into a domain resource for the organization that owns the
   * admin token. Any cluster slug other than "*" must exist in that organization, or the effect
   * fails with NotFound.
   */
  def toSealedResource(
      token: AdminToken
  )(
      resource: io.alrelin.api.public.dtos.rbac.ResourcePermissions
  ): ZIO[ByClusterSlugEnv, ErrorInfo, (Resource.SealedResource, Set[RoleId])] = {
    resource match {
      case io.alrelin.api.public.dtos.rbac.ResourcePermissions.Platform(roleIds) =>
        ZIO.succeed[(Resource.SealedResource, Set[RoleId])](Platform -> roleIds.toList.toSet)

      case io.alrelin.api.public.dtos.rbac.ResourcePermissions.Cluster(clusterIdOrWildcard, roleIds) =>
        for {
          optCluster <- getClusterResource(token.organizationId, clusterIdOrWildcard)

          // A wildcard cluster becomes Env.AllClusters, not a Cluster resource holding "*".
          resource = optCluster match {
            case Some(cluster) => Resource.Cluster(cluster.clusterId.toString)
            case None          => Resource.Env.AllClusters
          }
        } yield resource -> roleIds.toList.toSet
      case io.alrelin.api.public.dtos.rbac.ResourcePermissions.KafkaConnect(
            clusterIdOrWildcard,
            optConnectorId,
            connectNamePattern,
            roleIds
          ) =>
        for {
          optCluster           <- getClusterResource(token.organizationId, clusterIdOrWildcard)
          // Decision table for the Connect namespace: (wildcard cluster, wildcard connector) gives
          // Root; (named cluster, wildcard connector) gives ClusterId; (named cluster, specific
          // connector) gives ClusterIdAndConnectId. Only the remaining combination, a wildcard
          // cluster with a specific connector, reaches the BadRequest case.
          connectNamespace     <- (optCluster, optConnectorId) match {
                                    case (None, UUIDOrWildcard.Wildcard)          => ZIO.succeed(Resource.KafkaConnectNamespace.Root)
                                    case (Some(cluster), UUIDOrWildcard.Wildcard) =>
                                      ZIO.succeed(Resource.KafkaConnectNamespace.ClusterId(cluster.clusterId.toString))
                                    // In v1 the connector is given directly as a UUID string, so
                                    // it is parsed rather than looked up in the cluster's
                                    // connectors.
                                    case (Some(cluster), connectorId)             =>
                                      ZIO.succeed(
                                        Resource.KafkaConnectNamespace.ClusterIdAndConnectId(
                                          cluster.clusterId.toString,
                                          UUID.fromString(connectorId.value)
                                        )
                                      )
                                    case _                                        =>
                                      ZIO.fail(
                                        BadRequest(
                                          "Invalid connector definition: Can't define a specific connector on all clusters."
                                        )
                                      )
                                  }
          // The v1 name pattern is stored exactly as received, and any trailing "*" keeps its
          // prefix meaning.
          kafkaConnectResource  = Resource.KafkaConnect(connectNamespace, connectNamePattern)
        } yield kafkaConnectResource -> roleIds.toList.toSet
      case io.alrelin.api.public.dtos.rbac.ResourcePermissions.Topic(
            clusterIdOrWildcard,
            topicPattern,
            roleIds
          ) =>
        for {
          optCluster <- getClusterResource(token.organizationId, clusterIdOrWildcard)
          // A wildcard cluster leaves the cluster as None on Topic, Subject, ConsumerGroup and
          // KsqlDB resources, whereas Cluster permissions use Env.AllClusters.
          resource    = Resource.Topic(topicPattern, optCluster.map(_.clusterId.toString))
        } yield resource -> roleIds.toList.toSet
      case io.alrelin.api.public.dtos.rbac.ResourcePermissions.Subject(
            clusterIdOrWildcard,
            subjectPattern,
            roleIds
          ) =>
        for {
          optCluster <- getClusterResource(token.organizationId, clusterIdOrWildcard)
          resource    = Resource.Subject(subjectPattern, optCluster.map(_.clusterId.toString))
        } yield resource -> roleIds.toList.toSet
      case io.alrelin.api.public.dtos.rbac.ResourcePermissions.ConsumerGroup(
            clusterIdOrWildcard,
            consumerGroupPattern,
            roleIds
          ) =>
        for {
          optCluster <- getClusterResource(token.organizationId, clusterIdOrWildcard)
          resource    = ConsumerGroup(consumerGroupPattern, optCluster.map(_.clusterId.toString))
        } yield resource -> roleIds.toList.toSet
      case io.alrelin.api.public.dtos.rbac.ResourcePermissions.KsqlDB(
            clusterId,
            ksqlDBServerSlug,
            roleIds
          ) =>
        for {
          optCluster <- getClusterResource(token.organizationId, clusterId)
          resource    = Resource.KsqlDB(ksqlDBServerSlug, optCluster.map(_.clusterId.toString))
        } yield resource -> roleIds.toList.toSet
    }
  }

  /**
   * V2 counterpart of toSealedResource, scoped by the caller's organization. It differs in three
   * ways: connectors are named by slug and resolved to ids through the cached cluster, names
   * arrive with an explicit PatternType, and ksqlDB slugs are checked against the cluster.
   */
  def toSealedResourceV2(
      caller: ApiCaller
  )(
      resource: io.alrelin.api.public.dtos.v2.rbac.ResourcePermissions
  ): ZIO[ByClusterSlugEnv, ErrorInfo, (Resource.SealedResource, Set[RoleId])] = {
    resource match {
      case ResourcePermissions.Platform(roleIds) =>
        ZIO.succeed[(Resource.SealedResource, Set[RoleId])](Platform -> roleIds.toList.toSet)

      case ResourcePermissions.Cluster(clusterIdOrWildcard, roleIds) =>
        for {
          optCluster <- getClusterResource(caller.organizationId, clusterIdOrWildcard)

          resource = optCluster match {
            case Some(cluster) => Resource.Cluster(cluster.clusterId.toString)
            case None          => Resource.Env.AllClusters
          }
        } yield resource -> roleIds.toList.toSet

      // The connector is matched against ClusterSlugOrWildcard.Wildcard, so a connector name of
      // "*" means every connector in scope.
      case ResourcePermissions.KafkaConnect(clusterIdOrWildcard, kafkaConnectName, connectNamePattern, patternType, roleIds) =>
        for {
          optCluster       <- getClusterResource(caller.organizationId, clusterIdOrWildcard)
          connectNamespace <- (optCluster, kafkaConnectName) match {
                                case (None, ClusterSlugOrWildcard.Wildcard) =>
                                  ZIO.succeed(Resource.KafkaConnectNamespace.Root)
                                case (Some(cluster), ClusterSlugOrWildcard.Wildcard) =>
                                  ZIO.succeed(Resource.KafkaConnectNamespace.ClusterId(cluster.clusterId.toString))
                                // The slug is looked up in the cluster's slug-to-id map, and an
                                // unknown slug fails with NotFound. NonEmptyString.unsafeFrom
                                // throws on an empty string, and inside ZIO.succeed that throw
                                // surfaces as a defect, not as an ErrorInfo.
                                case (Some(cluster), connectSlug) =>
                                  for {
                                    // The extractor unwraps the KafkaConnectId into the UUID that
                                    // ClusterIdAndConnectId carries.
                                    KafkaConnectId(connectId) <-
                                      ZIO
                                        .succeed(cluster.kafkaConnects.get(KafkaConnectSlug.unsafe(NonEmptyString.unsafeFrom(connectSlug))))
                                        .someOrFail(NotFound(s"Connector $connectSlug not found"))
                                  } yield Resource.KafkaConnectNamespace.ClusterIdAndConnectId(
                                    cluster.clusterId.toString,
                                    connectId
                                  )
                                // Reached only with a wildcard cluster and a specific connector
                                // slug, because a connector cannot be resolved without a cluster.
                                case _ =>
                                  ZIO.fail(
                                    BadRequest(
                                      "Invalid connector definition: Can't define a specific connector on all clusters."
                                    )
                                  )
                              }
          // Folds the v2 name and pattern type into one string, so ("sink", PREFIXED) is stored as
          // "sink*".
          resource          = Resource.KafkaConnect(connectNamespace, toNameOrPattern(connectNamePattern, patternType))
        } yield resource -> roleIds.toList.toSet

      case ResourcePermissions.Topic(clusterIdOrWildcard, topicPattern, patternType, roleIds) =>
        for {
          optCluster <- getClusterResource(caller.organizationId, clusterIdOrWildcard)
          resource    = Resource.Topic(toNameOrPattern(topicPattern, patternType), optCluster.map(_.clusterId.toString))
        } yield resource -> roleIds.toList.toSet
      case ResourcePermissions.Subject(clusterIdOrWildcard, subjectPattern, patternType, roleIds) =>
        for {
          optCluster <- getClusterResource(caller.organizationId, clusterIdOrWildcard)
          resource    = Resource.Subject(toNameOrPattern(subjectPattern, patternType), optCluster.map(_.clusterId.toString))
        } yield resource -> roleIds.toList.toSet
      case ResourcePermissions.ConsumerGroup(clusterIdOrWildcard, consumerGroupPattern, patternType, roleIds) =>
        for {
          optCluster <- getClusterResource(caller.organizationId, clusterIdOrWildcard)
          resource    = Resource.ConsumerGroup(toNameOrPattern(consumerGroupPattern, patternType), optCluster.map(_.clusterId.toString))
        } yield resource -> roleIds.toList.toSet
      case ResourcePermissions.Ksqldb(clusterId, ksqlDBServerSlug, roleIds) =>
        for {
          optCluster <- getClusterResource(caller.organizationId, clusterId)

          // For "*" no lookup runs. With a named cluster, the slug must appear in that cluster's
          // ksqlDBs, otherwise the effect fails with NotFound.
          ksqlDBId <-
            if (ksqlDBServerSlug == "*") ZIO.succeed[String]("*")
            else
              // ZIO.foreach over an Option does nothing for None, so with a wildcard cluster a
              // specific ksqlDB slug is accepted without any check.
              ZIO.foreach(optCluster) { cluster =>
                ZIO
                  .succeed(cluster.ksqlDBs.get(KsqlDBSlug.unsafe(NonEmptyString.unsafeFrom(ksqlDBServerSlug))))
                  .someOrFail(NotFound(s"KSQLDB $ksqlDBServerSlug not found"))
              }

          // The resource stores the slug, not an id. This matches toSealedResource and the way
          // toResourceV2 reads the value back.
          resource = Resource.KsqlDB(ksqlDBServerSlug, optCluster.map(_.clusterId.toString))
        } yield resource -> roleIds.toList.toSet
    }
  }

  /**
   * Turns one domain resource into its v1 response DTO, resolving stored cluster ids to slugs
   * through the id cache. A stored id that no longer exists fails the whole conversion with
   * NotFound.
   */
  def toResource(
      resource: SealedResource,
      roleIds: Set[RoleId]
  ): ZIO[ByClusterIdEnv, ErrorInfo, Option[io.alrelin.api.public.dtos.rbac.ResourcePermissions]] = {

    resource match {
      // Env.AllClusters needs no lookup and maps straight to the wildcard Cluster DTO.
      case Resource.Env.AllClusters =>
        ZIO.some(
          io.alrelin.api.public.dtos.rbac.ResourcePermissions.Cluster(
            clusterSlugOrWildcard = ClusterSlugOrWildcard.Wildcard,
            roleIds               = roleIds.map(PublicClusterRoleId.unsafe)
          )
        )
      case Resource.Cluster(clusterIdOrWildcard) =>
        for {
          clusterSlug <- clusterIdOrWildcardToClusterSlugOrWildcard(clusterIdOrWildcard)
          resource     = io.alrelin.api.public.dtos.rbac.ResourcePermissions.Cluster(
                           clusterSlug,
                           roleIds.map(PublicClusterRoleId.unsafe)
                         )
        } yield Some(resource)
      case Resource.Platform =>
        ZIO
          .succeed(io.alrelin.api.public.dtos.rbac.ResourcePermissions.Platform(roleIds.map(PublicPlatformRoleId.unsafe)))
          .asSome
      case Resource.ConsumerGroup(nameOrPattern, optClusterIdOrWildcard) =>
        for {
          clusterSlug <- clusterIdOrWildcardToClusterSlugOrWildcard(optClusterIdOrWildcard)
          resource     = io.alrelin.api.public.dtos.rbac.ResourcePermissions.ConsumerGroup(
                           clusterSlug,
                           nameOrPattern,
                           roleIds.map(PublicConsumerGroupRoleId.unsafe)
                         )
        } yield Some(resource)

      // A Connect namespace is split into an optional cluster id and an optional connector id.
      // Root has neither and therefore maps to wildcards in the DTO.
      case Resource.KafkaConnect(namespace, connectorNameOrPattern) =>
        val clusterIdOrWildcard = namespace match {
          case Resource.KafkaConnectNamespace.ClusterId(clusterIdOrWildcard)      => Some(clusterIdOrWildcard)
          case Resource.KafkaConnectNamespace.ClusterIdAndConnectId(clusterId, _) => Some(clusterId)
          case Resource.KafkaConnectNamespace.Root                                => None
        }
        val connectorId = namespace match {
          case Resource.KafkaConnectNamespace.ClusterIdAndConnectId(_, connectId) => Some(connectId)
          case _                                                                  => None
        }
        for {
          clusterSlug <- clusterIdOrWildcardToClusterSlugOrWildcard(clusterIdOrWildcard)
          // V1 exposes the connector by UUID, so no connector lookup is needed. Only the cluster
          // id is translated to a slug.
          resource     = io.alrelin.api.public.dtos.rbac.ResourcePermissions.KafkaConnect(
                           clusterSlug,
                           connectorId.fold[UUIDOrWildcard](UUIDOrWildcard.Wildcard)(UUIDOrWildcard.fromUUID),
                           connectorNameOrPattern,
                           roleIds.map(PublicKafkaConnectRoleId.unsafe)
                         )
        } yield Some(resource)

      case Resource.Subject(nameOrPattern, optClusterIdOrWildcard) =>
        for {
          clusterSlug <- clusterIdOrWildcardToClusterSlugOrWildcard(optClusterIdOrWildcard)
          resource     = io.alrelin.api.public.dtos.rbac.ResourcePermissions.Subject(
                           clusterSlug,
                           nameOrPattern,
                           roleIds.map(PublicSubjectRoleId.unsafe)
                         )
        } yield Some(resource)
      case Resource.Topic(nameOrPattern, optClusterIdOrWildcard) =>
        for {
          clusterSlug <- clusterIdOrWildcardToClusterSlugOrWildcard(optClusterIdOrWildcard)
          resource     = io.alrelin.api.public.dtos.rbac.ResourcePermissions.Topic(
                           clusterSlug,
                           nameOrPattern,
                           roleIds.map(PublicTopicRoleId.unsafe)
                         )
        } yield Some(resource)
      // Any other sealed resource, including KsqlDB in this v1 mapping, yields None and is dropped
      // by _toPermissionResources.
      case _ =>
        ZIO.none
    }
  }

  /**
   * V2 counterpart of toResource. It also splits each stored name back into name plus PatternType,
   * and it maps connector ids to slugs, which requires the connector to still exist in the
   * cluster.
   */
  def toResourceV2(
      resource: SealedResource,
      roleIds: Set[RoleId]
  ): ZIO[ByClusterIdEnv, ErrorInfo, Option[io.alrelin.api.public.dtos.v2.rbac.ResourcePermissions]] = {

    resource match {
      case Resource.Env.AllClusters =>
        ZIO
          .some(
            ResourcePermissions.Cluster(
              clusterSlugOrWildcard = ClusterSlugOrWildcard.Wildcard,
              roleIds               = roleIds.map(PublicClusterRoleId.unsafe)
            )
          )

      case Resource.Cluster(clusterIdOrWildcard) =>
        for {
          clusterSlug <- clusterIdOrWildcardToClusterSlugOrWildcard(clusterIdOrWildcard)
          resource     = io.alrelin.api.public.dtos.v2.rbac.ResourcePermissions.Cluster(
                           clusterSlug,
                           roleIds.map(PublicClusterRoleId.unsafe)
                         )
        } yield Some(resource)

      case Resource.Platform =>
        ZIO
          .succeed(io.alrelin.api.public.dtos.v2.rbac.ResourcePermissions.Platform(roleIds.map(PublicPlatformRoleId.unsafe)))
          .asSome

      case Resource.ConsumerGroup(nameOrPattern, optClusterIdOrWildcard) =>
        for {
          // A cluster id of None or "*" both come back as the wildcard slug.
          clusterSlug <- clusterIdOrWildcardToClusterSlugOrWildcard(optClusterIdOrWildcard)

          (name, patternType) = fromNameOrPattern(nameOrPattern)
          resource            = ResourcePermissions.ConsumerGroup(
                                  clusterSlug,
                                  name,
                                  patternType,
                                  roleIds.map(PublicConsumerGroupRoleId.unsafe)
                                )
        } yield Some(resource)

      // The namespace match produces an effect yielding the cluster slug plus an optional
      // connector slug, and the for-comprehension below then destructures it.
      case Resource.KafkaConnect(namespace, connectorNameOrPattern) =>
        val clusterIdOrWildcard = namespace match {
          case Resource.KafkaConnectNamespace.ClusterId(clusterIdOrWildcard) =>
            clusterIdOrWildcardToClusterSlugOrWildcard(clusterIdOrWildcard).map(_ -> None)
          // Fetches the cluster by id, through the cache, and maps the connector id to its slug. A
          // connector removed since the permission was stored fails with NotFound.
          case Resource.KafkaConnectNamespace.ClusterIdAndConnectId(clusterId, connectId) =>
            for {
              cluster     <- fetchClusterById(clusterId)
              connectSlug <- ZIO
                               .succeed(cluster.kafkaConnects.get(KafkaConnectId(connectId)))
                               .someOrFail(NotFound(s"Connector $connectId not found"))
            } yield ClusterSlugOrWildcard.wrap(cluster.clusterId) -> Some(connectSlug)
          case Resource.KafkaConnectNamespace.Root =>
            ZIO.succeed(ClusterSlugOrWildcard.Wildcard).map(_ -> None)
        }
        // The cluster lookup runs before the name is split, so a NotFound from it stops the
        // conversion before any DTO is built.
        for {
          (clusterSlug, connectSlug) <- clusterIdOrWildcard

          (name, patternType) = fromNameOrPattern(connectorNameOrPattern)
          // A connector slug of None, from the Root or cluster-only namespaces, is reported as the
          // wildcard.
          resource            = ResourcePermissions.KafkaConnect(
                                  clusterSlug,
                                  connectSlug.fold(ClusterSlugOrWildcard.Wildcard)(slug => ClusterSlugOrWildcard.wrap(slug.value.toString)),
                                  name,
                                  patternType,
                                  roleIds.map(PublicKafkaConnectRoleId.unsafe)
                                )
        } yield Some(resource)

      case Resource.Subject(nameOrPattern, optClusterIdOrWildcard) =>
        for {
          clusterSlug <- clusterIdOrWildcardToClusterSlugOrWildcard(optClusterIdOrWildcard)

          (name, patternType) = fromNameOrPattern(nameOrPattern)
          resource            = ResourcePermissions.Subject(
                                  clusterSlug,
                                  name,
                                  patternType,
                                  roleIds.map(PublicSubjectRoleId.unsafe)
                                )
        } yield Some(resource)

      case Resource.Topic(nameOrPattern, optClusterIdOrWildcard) =>
        for {
          clusterSlug <- clusterIdOrWildcardToClusterSlugOrWildcard(optClusterIdOrWildcard)

          (name, patternType) = fromNameOrPattern(nameOrPattern)
          resource            = ResourcePermissions.Topic(
                                  clusterSlug,
                                  name,
                                  patternType,
                                  roleIds.map(PublicTopicRoleId.unsafe)
                                )
        } yield Some(resource)

      // The stored string is either the server's slug or "*", so it is wrapped as-is with no id
      // lookup.
      case Resource.KsqlDB(ksqlDBServerSlug, optClusterIdOrWildcard) =>
        for {
          clusterSlug <- clusterIdOrWildcardToClusterSlugOrWildcard(optClusterIdOrWildcard)

          // The resource holds the ksqlDB server's slug (or "*"), as both write paths store it.
          ksqlDBSlug = ClusterSlugOrWildcard.wrap(ksqlDBServerSlug)
          resource  = ResourcePermissions.Ksqldb(
                        clusterSlug,
                        ksqlDBSlug,
                        roleIds.map(PublicKsqlDBRoleId.unsafe)
                      )
        } yield Some(resource)

      // Sealed resources without a v2 representation produce None and are filtered out upstream.
      case _ =>
        ZIO.none
    }
  }

  /**
   * Returns None for the wildcard, which callers read as "all clusters". Otherwise it returns the
   * slug-keyed cluster mapping, failing with NotFound when the slug is unknown.
   */
  private def getClusterResource(
      organizationId: OrganizationId,
      clusterSlugOrWildcard: ClusterSlugOrWildcard
  ): ZIO[ByClusterSlugEnv with zio.ZState[State], ErrorInfo, Option[KafkaClusterFromClusterSlugMapping]] = clusterSlugOrWildcard match {
    // The wildcard is recognised only as the exact string "*".
    case "*"         => ZIO.none
    case clusterSlug => fetchClusterByClusterSlug(organizationId, ClusterSlug.unsafe(clusterSlug)).asSome
  }

  /**
   * Cached slug lookup. It reads the State first and queries the repository only on a miss.
   */
  private def fetchClusterByClusterSlug(
      organizationId: OrganizationId,
      clusterSlug: values.ClusterSlug
  ): ZIO[ByClusterSlugEnv, ErrorInfo, KafkaClusterFromClusterSlugMapping] = {
    // The cache key is the slug alone, so a cached entry is returned whatever organizationId is
    // passed for the rest of that State's life.
    zio.ZIO
      .getState[State]
      .map(_.get(clusterSlug))
      .flatMap {
        // The call to .some turns an absent cluster into a failure. mapBoth then reports both that
        // case and any repository error as NotFound. Only successes are cached, so an unknown slug
        // queries the repository again every time.
        case None            =>
          ZIO
            .serviceWithZIO[KafkaClusterRepository](_.findByClusterSlug(organizationId, clusterSlug))
            .some
            .mapBoth(_ => NotFound(s"Cluster $clusterSlug not found."), fromClusterSlugMapping)
            .tap(mapping => ZIO.updateState[State](_.add(clusterSlug, mapping)))
        case Some(cluster)   => ZIO.succeed(cluster)
      }
  }

  /**
   * Translates a stored cluster id string to the public slug form. "*" maps to the wildcard
   * without a lookup. For example, a stored id whose cluster has slug "prod" yields "prod".
   */
  private def clusterIdOrWildcardToClusterSlugOrWildcard(
      clusterIdStr: String
  ): ZIO[ByClusterIdEnv, ErrorInfo, ClusterSlugOrWildcard] = clusterIdStr match {
    case "*" => ZIO.succeed[ClusterSlugOrWildcard](ClusterSlugOrWildcard.Wildcard)
    case _   =>
      for {
        cluster <- fetchClusterById(clusterIdStr)
      } yield ClusterSlugOrWildcard.unsafe(cluster.clusterId)
  }

  /**
   * Overload for resources whose cluster is optional, where None means all clusters, just like
   * "*".
   */
  private def clusterIdOrWildcardToClusterSlugOrWildcard(
      clusterIdStr: Option[String]
  ): ZIO[ByClusterIdEnv, ErrorInfo, ClusterSlugOrWildcard] = clusterIdStr match {
    case None               =>
      ZIO.succeed[ClusterSlugOrWildcard](ClusterSlugOrWildcard.Wildcard)
    case Some(clusterIdStr) => clusterIdOrWildcardToClusterSlugOrWildcard(clusterIdStr)
  }

  /**
   * Cached id lookup, mirroring fetchClusterByClusterSlug but keyed by ClusterId and producing the
   * id-to-slug mapping.
   */
  private def fetchClusterById(clusterIdStr: String): ZIO[ByClusterIdEnv, ErrorInfo, KafkaClusterToClusterSlugMapping] = {
    for {
      // A string that is not a UUID makes orDie end the fiber with a defect rather than an
      // ErrorInfo, so callers see no NotFound for such input.
      clusterId <- ZIO.attempt(UUID.fromString(clusterIdStr)).map(ClusterId(_)).orDie
      cluster   <- zio.ZIO
                     .getState[State]
                     .map(s => s.get(clusterId))
                     .flatMap {
                       // On a miss, the repository is queried by id. An absent cluster or a
                       // repository error becomes NotFound, and only a found mapping is written
                       // into the byId cache.
                       case None          =>
                         ZIO
                           .serviceWithZIO[KafkaClusterRepository](_.find(clusterId))
                           .some
                           .mapBoth(_ => NotFound(s"Cluster $clusterId not found."), toClusterSlugMapping)
                           .tap(mapping => ZIO.updateState[State](_.add(clusterId, mapping)))
                       case Some(cluster) => ZIO.succeed(cluster)
                     }
    } yield cluster
  }
}
