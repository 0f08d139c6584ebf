package io.alrelin.auditlog.domain

import cats.data.NonEmptySet
import io.alrelin.core.domain.values.Email

import java.time.Instant
import java.util.UUID

/** A condition on listed events; the filters of one listing are ANDed. */
sealed trait EventFilter

object EventFilter {

  /** Events about one of these Kafka clusters (ClusterIds are UUIDs). */
  final case class ClusterFilter(clustersIds: NonEmptySet[UUID]) extends EventFilter

  final case class EventTypeFilter(eventsType: NonEmptySet[EventType]) extends EventFilter

  /** Events whose resource name contains this text (case-sensitive). */
  final case class ResourceNameFilter(contains: String) extends EventFilter

  final case class ResourceTypeFilter(resourceType: NonEmptySet[ResourceType]) extends EventFilter

  /** Events made by one of these users (emails compared without case). */
  final case class UserFilter(users: NonEmptySet[Email]) extends EventFilter

  /** Events in the half-open range [startInclusive, endExclusive). */
  final case class DateFilter(startInclusive: Instant, endExclusive: Instant) extends EventFilter
}
