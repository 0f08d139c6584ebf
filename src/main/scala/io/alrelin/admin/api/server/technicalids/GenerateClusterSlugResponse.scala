package io.alrelin.admin.api.server.technicalids

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.circe.Codec
import sttp.tapir.Schema

/** A freshly generated cluster slug (not stored anywhere). */
final case class GenerateClusterSlugResponse(clusterSlug: ClusterSlug) derives Codec.AsObject, Schema
