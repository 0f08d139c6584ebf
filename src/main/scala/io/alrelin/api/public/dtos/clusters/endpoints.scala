/*
 * Describes the v2 cluster endpoints as tapir values and defines the filter enum for partial
 * listing. Every endpoint needs a user token and sits under v2/organizations/{organizationId}, so
 * the handler receives the organization id first, then the inputs added after it. Most routes
 * start from the shared clusters base and add a method and a path or body. Partial listing builds
 * its own base because its last path segment differs.
 */
package io.alrelin.api.public.dtos.clusters

import enumeratum.{CirceEnum, Enum, EnumEntry}
import io.alrelin.admin.api.common.EndPoint
import io.alrelin.admin.api.common.Parameters.organizationIdInPath
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import sttp.model.StatusCode
import sttp.tapir.*
import sttp.tapir.codec.enumeratum.plainCodecEnumEntry
import sttp.tapir.json.circe.jsonBody

/** The cluster endpoints of the internal API (a signed-in user's token). */
object endpoints {

  /** Which clusters a partial list gives: those the user may see (default), or all of the organization. */
  sealed trait ClusterPartialListFilter extends EnumEntry

  /**
   * The filter is encoded as each case object's entry name, which defaults to the object's name:
   * Accessible or All.
   */
  object ClusterPartialListFilter extends Enum[ClusterPartialListFilter] with CirceEnum[ClusterPartialListFilter] {
    /**
     * findValues collects the case objects declared in this object, so adding one here also makes
     * it a valid query value.
     */
    override val values: IndexedSeq[ClusterPartialListFilter] = findValues

    case object Accessible extends ClusterPartialListFilter
    case object All        extends ClusterPartialListFilter

    /**
     * Parses the filter query parameter by exact entry name, so "All" decodes, while "all" or an
     * unknown word fails decoding.
     */
    implicit val codec: Codec[String, ClusterPartialListFilter, CodecFormat.TextPlain] = plainCodecEnumEntry(using this)
  }

  object v2 {
    private val clusterIdInPath = path[ClusterId]("clusterId").description("Id of the cluster")
    private val clusterSlugInQuery =
      // An absent slug means no filtering by slug.
      query[Option[ClusterSlug]]("clusterSlug").description("Only the cluster with this slug (technical id)")

    /**
     * The base for create, update, delete, get, list and import-jks, so each one's inputs follow
     * the organization id.
     */
    private val clusters = EndPoint.endpointWithToken[Any].in("v2" / "organizations" / organizationIdInPath / "clusters")

    val createCluster =
      clusters.post
        .name("create-cluster")
        .description("Create a cluster, with its Kafka Connect and ksqlDB servers")
        .in(jsonBody[CreateKafkaClusterRequestV2])
        .out(statusCode(StatusCode.Created).and(jsonBody[KafkaClusterResponseV2]))

    val updateCluster =
      clusters.put
        .name("update-cluster")
        .description("Replace the configuration of a cluster; Kafka Connect and ksqlDB servers keep their ids when matched by id or slug")
        .in(clusterIdInPath)
        .in(jsonBody[UpdateKafkaClusterRequestV2])
        .out(jsonBody[KafkaClusterResponseV2])

    val deleteCluster =
      clusters.delete
        .name("delete-cluster")
        .description("Delete a cluster")
        .in(clusterIdInPath)

    val getCluster =
      clusters.get
        .name("get-cluster")
        .description("Get a cluster the user may see")
        .in(clusterIdInPath)
        .out(jsonBody[KafkaClusterResponseV2])

    val getClusters =
      clusters.get
        .name("list-clusters")
        .description("List the clusters the user may see")
        .in(clusterSlugInQuery)
        .out(jsonBody[List[KafkaClusterResponseV2]])

    /**
     * Uses its own base because the path ends in partial-clusters instead of clusters. An absent
     * filter leaves the choice to the handler.
     */
    val getPartialClusters =
      EndPoint.endpointWithToken[Any].get
        .in("v2" / "organizations" / organizationIdInPath / "partial-clusters")
        .name("list-partial-clusters")
        .description("List clusters without their configuration: the ones the user may see, or all with filter=All and no slug")
        .in(clusterSlugInQuery)
        .in(query[Option[ClusterPartialListFilter]]("filter"))
        .out(jsonBody[List[KafkaClusterPartialResponseV2]])

    /**
     * The path is clusters/import-jks, and the key store comes as a multipart form, not as JSON.
     */
    val importJks =
      clusters.post
        .in("import-jks")
        .name("import-jks")
        .description("Read the private key and certificate chain of a key store (JKS or PKCS12), as PEM")
        .in(multipartBody[ImportJksRequest])
        .out(jsonBody[ImportJksResponse])
  }
}
