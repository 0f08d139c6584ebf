package io.alrelin.core.domain.selfserve

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.{Email, ResourceName}

import scala.collection.immutable.SortedSet
import scala.math.Ordering.Implicits.seqOrdering

/**
 * A group of users given roles on the resources of an application's instances. Members come
 * either directly (`members`) or through the external groups of the identity provider
 * (`membersFromExternalGroups`).
 */
final case class ApplicationGroup(
    name: ResourceName,
    appName: ResourceName,
    displayName: String,
    description: String,
    permissions: SortedSet[ApplicationGroup.ApplicationResourcePermission],
    externalGroups: SortedSet[String],
    members: SortedSet[Email],
    membersFromExternalGroups: SortedSet[Email]
) {

  /** Whether this group differs in anything from its previous state. */
  def isUpdated(previous: ApplicationGroup): Boolean = this != previous
}

object ApplicationGroup {

  /** The kinds of resources a group is given roles on: those of the application instances. */
  type ResourceType = io.alrelin.core.domain.selfserve.ResourceType
  val ResourceType: io.alrelin.core.domain.selfserve.ResourceType.type = io.alrelin.core.domain.selfserve.ResourceType

  /**
   * Roles on the resources of one application instance whose names match `name` (literally or as
   * a prefix); `connectCluster` names the Kafka Connect server of connectors.
   */
  final case class ApplicationResourcePermission(
      appInstance: ResourceName,
      resourceType: ResourceType,
      patternType: PatternType,
      connectCluster: Option[NonEmptyString],
      name: String,
      permissions: SortedSet[RoleId]
  )

  object ApplicationResourcePermission {
    implicit val ordering: Ordering[ApplicationResourcePermission] =
      Ordering.by(p =>
        (
          p.appInstance: String,
          p.resourceType,
          p.patternType,
          p.connectCluster.map(_.value),
          p.name,
          p.permissions.toList.map(id => id: String)
        )
      )
  }
}
