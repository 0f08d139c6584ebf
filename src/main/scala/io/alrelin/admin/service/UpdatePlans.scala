/*
 * Folds role add/remove requests into one plan per resource of role ids to add and to remove;
 * since each step takes the id out of the opposite set, the latest request per role and resource
 * wins and no id sits in both.
 */
package io.alrelin.admin.service

import io.alrelin.admin.service.UpdatePlans.UpdatePlan
import io.alrelin.admin.{UpdateResource, UpdateResourceAction}
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.service.platform.Resource

private [service] final case class UpdatePlans(map: Map[Resource, UpdatePlan] = Map.empty) {
  def remove(resource: Resource, id: RoleId): UpdatePlans =
    UpdatePlans(
      map = map.updatedWith(resource) {
        // A resource seen for the first time starts from an empty plan.
        case None       => Some(UpdatePlan().remove(id))
        case Some(plan) => Some(plan.remove(id))
      },
    )

  def add(resource: Resource, id: RoleId): UpdatePlans =
    UpdatePlans(
      map = map.updatedWith(resource) {
        case None       => Some(UpdatePlan().add(id))
        case Some(plan) => Some(plan.add(id))
      },
    )
}

object UpdatePlans {
  private [service] final case class UpdatePlan(
    toRemove: Set[RoleId] = Set.empty[RoleId],
    toAdd: Set[RoleId] = Set.empty[RoleId],
  ) {
    def nonEmpty: Boolean = toRemove.nonEmpty || toAdd.nonEmpty

    def remove(id: RoleId): UpdatePlan =
      UpdatePlan(
        toRemove + id,
        toAdd - id
      )

    def add(id: RoleId): UpdatePlan =
      UpdatePlan(
        toRemove - id,
        toAdd + id
      )
  }

  /**
   * List order decides the result: Add r then Remove r on one resource leaves r only in toRemove.
   */
  def apply(updateRequests: List[UpdateResource]): UpdatePlans =
    updateRequests.foldLeft(UpdatePlans()) {
      case (plans, UpdateResource(UpdateResourceAction.Add, role, resource)) => plans.add(resource, role)
      case (plans, UpdateResource(UpdateResourceAction.Remove, role, resource)) => plans.remove(resource, role)
    }

}
