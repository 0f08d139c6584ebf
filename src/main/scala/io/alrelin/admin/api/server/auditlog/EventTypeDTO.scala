/*
 * Mirrors a domain EventType as its product namespace and event name, which from copies across
 * unchanged.
 */
package io.alrelin.admin.api.server.auditlog

import io.alrelin.auditlog.domain.{EventType, EventTypeProductNamespace}

final case class EventTypeDTO(productNamespace: EventTypeProductNamespace, event: String)

object EventTypeDTO {
  def from(eventType: EventType): EventTypeDTO =
    EventTypeDTO(productNamespace = eventType.productNamespace, event = eventType.event)
}
