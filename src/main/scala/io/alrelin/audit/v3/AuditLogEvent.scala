package io.alrelin.audit.v3

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.circe.Json
import zio.{Clock, Random, UIO}

import java.time.Instant
import java.util.UUID

/**
 * One audited call: who made it, whether it was permitted, what it did to which resource, the
 * request and the resource's state before and after.
 */
final case class AuditLogEvent(
    id: UUID,
    timestamp: Instant,
    apiCaller: LoggedCaller,
    permitted: Boolean,
    authenticated: Boolean,
    sourceIp: Option[String],
    eventType: AuditLogEventType,
    resourceName: String,
    cluster: Option[String],
    parent: Option[String],
    resourceType: AuditLogResourceType,
    request: Json,
    priorState: Option[Json],
    resultState: Option[Json]
)

object AuditLogEvent {

  /**
   * A new event with a fresh id, stamped now. `resource` is the requested state (the request) and
   * `before` the state before the call; the result state is the requested one when the call was
   * permitted, and the unchanged prior state when it was refused. Resource states are written with
   * their [[ToMetadataAndSpec]].
   */
  def createEvent[T: ToMetadataAndSpec](
      apiCaller: ApiCaller,
      resourceName: String,
      eventType: AuditLogEventType,
      permitted: Boolean = true,
      cluster: Option[ClusterSlug] = None,
      parent: Option[String] = None,
      before: Option[T] = None,
      resource: Option[T] = None
  ): UIO[AuditLogEvent] = {
    val toJson: T => Json = ToMetadataAndSpec[T].toJson
    for {
      id  <- Random.nextUUID
      now <- Clock.instant
    } yield AuditLogEvent(
      id = id,
      timestamp = now,
      apiCaller = LoggedCaller.from(apiCaller),
      permitted = permitted,
      authenticated = true,
      sourceIp = sourceIp(apiCaller),
      eventType = eventType,
      resourceName = resourceName,
      cluster = cluster,
      parent = parent,
      resourceType = eventType.resourceType,
      request = resource.fold(Json.obj())(toJson),
      priorState = before.map(toJson),
      resultState = if (permitted) resource.map(toJson) else before.map(toJson)
    )
  }

  /** Only users carry the client address of their call. */
  private def sourceIp(apiCaller: ApiCaller): Option[String] =
    apiCaller match {
      case user: ApiCaller.User => user.ip
      case _: ApiCaller.Token   => None
    }
}
