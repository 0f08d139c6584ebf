package io.alrelin.core.domain.selfserve.policy

import io.alrelin.core.domain.values.ResourceName

/** A named set of constraints that the resources of the application instances following it must meet. */
final case class ApplicationPolicy(name: ResourceName, kind: ApplicationPolicyKind, constraints: List[PolicyConstraint])
