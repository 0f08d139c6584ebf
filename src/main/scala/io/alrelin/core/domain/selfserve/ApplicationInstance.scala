package io.alrelin.core.domain.selfserve

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.values.ResourceName

import scala.collection.immutable.SortedSet

/**
 * An instance of an application on one cluster: its service account, the topic policies it
 * follows and the resources it owns.
 */
final case class ApplicationInstance(
    name: ResourceName,
    application: ResourceName,
    serviceAccount: Option[String],
    cluster: ClusterSlug,
    policies: Set[ResourceName],
    resources: SortedSet[ResourceWithOwnership]
)
