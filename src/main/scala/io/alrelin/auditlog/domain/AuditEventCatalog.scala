package io.alrelin.auditlog.domain

import io.circe.Codec
import sttp.tapir.Schema

/** What can be found in the audit log: every event type and resource type, as the list filters take them. */
final case class AuditEventCatalog(eventTypes: List[EventType], resourceTypes: List[ResourceType]) derives Codec.AsObject

object AuditEventCatalog {
  def build(): AuditEventCatalog = AuditEventCatalog(EventType.values.toList, ResourceType.values.toList)

  implicit val schema: Schema[AuditEventCatalog] = Schema.derived
}
