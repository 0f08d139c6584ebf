/*
 * Declares four tapir endpoint definitions on one clusters base: upsert, read and delete by slug,
 * plus a list without one.
 */
package io.alrelin.api.public.clusters

import io.alrelin.admin.api.common.EndPoint
import io.alrelin.admin.api.common.EndPoint.{definition, EndpointDefinition}
import io.alrelin.api.public.dtos.clusters.{PublicKafkaClusterResponse, UpsertKafkaClusterRequest}
import io.alrelin.core.domain.clusters.values.ClusterSlug
import sttp.tapir.*
import sttp.tapir.json.circe.jsonBody

// The cluster endpoints of the public API (served under /public/v1 with an admin token, see publicApi).

private val clusters        = EndPoint.baseEndpoint[Any].in("clusters").tag("clusters")
/**
 * The segment is decoded as ClusterSlug, so a value that fails to decode is refused by tapir
 * before any server logic runs.
 */
private val clusterSlugInPath = path[ClusterSlug]("clusterSlug").description("Slug (technical id) of the cluster")

val upsertCluster: EndpointDefinition[(ClusterSlug, UpsertKafkaClusterRequest), PublicKafkaClusterResponse] =
  // The input tuple is (slug, body) because the path segment is added before the JSON body.
  clusters.put
    .in(clusterSlugInPath)
    .name("upsert-cluster")
    .description("Create or replace the cluster with this slug")
    .in(jsonBody[UpsertKafkaClusterRequest])
    .out(jsonBody[PublicKafkaClusterResponse])
    .definition

val getCluster: EndpointDefinition[ClusterSlug, PublicKafkaClusterResponse] =
  clusters.get
    .in(clusterSlugInPath)
    .name("get-cluster-by-slug")
    .description("Get the cluster with this slug")
    .out(jsonBody[PublicKafkaClusterResponse])
    .definition

val getClusters: EndpointDefinition[Unit, List[PublicKafkaClusterResponse]] =
  // A GET on the bare clusters path, so it takes no input (Unit). It differs from getCluster only
  // by the missing slug segment.
  clusters.get
    .name("list-clusters-of-organization")
    .description("List the clusters of the organization")
    .out(jsonBody[List[PublicKafkaClusterResponse]])
    .definition

val deleteCluster: EndpointDefinition[ClusterSlug, Unit] =
  // DELETE on clusters/{clusterSlug}; no output is declared, so success has an empty body.
  clusters.delete
    .in(clusterSlugInPath)
    .name("delete-cluster-by-slug")
    .description("Delete the cluster with this slug")
    .definition
