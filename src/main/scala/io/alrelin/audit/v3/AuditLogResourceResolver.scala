package io.alrelin.audit.v3

/** The kind of resource that values of T describe. */
trait AuditLogResourceResolver[T] {
  def resolve(): AuditLogResourceType
}

object AuditLogResourceResolver {
  def apply[T](using resolver: AuditLogResourceResolver[T]): AuditLogResourceResolver[T] = resolver

  def instance[T](resourceType: AuditLogResourceType): AuditLogResourceResolver[T] = () => resourceType
}
