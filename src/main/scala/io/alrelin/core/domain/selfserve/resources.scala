package io.alrelin.core.domain.selfserve

import doobie.{Get, Put}
import enumeratum.{CirceEnum, Enum, EnumEntry}
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.circe.Codec

/** The kind of Kafka resource an application instance owns or is granted. Stored by entryName. */
sealed abstract class ResourceType(override val entryName: String) extends EnumEntry

object ResourceType extends Enum[ResourceType] with CirceEnum[ResourceType] {
  case object Topic         extends ResourceType("TOPIC")
  case object ConsumerGroup extends ResourceType("CONSUMER_GROUP")
  case object Subject       extends ResourceType("SUBJECT")
  case object Connector     extends ResourceType("CONNECTOR")

  override val values: IndexedSeq[ResourceType] = findValues

  implicit val resourceTypeGet: Get[ResourceType] = Get[String].temap(s => withNameEither(s).left.map(_.getMessage))
  implicit val resourceTypePut: Put[ResourceType] = Put[String].contramap(_.entryName)

  implicit val ordering: Ordering[ResourceType] = Ordering.by(indexOf)
}

/** How a resource name is matched: as is, or as the prefix of the names. Stored by entryName. */
sealed trait PatternType extends EnumEntry

object PatternType extends Enum[PatternType] with CirceEnum[PatternType] {
  case object LITERAL  extends PatternType
  case object PREFIXED extends PatternType

  override val values: IndexedSeq[PatternType] = findValues

  implicit val patternTypeGet: Get[PatternType] = Get[String].temap(s => withNameEither(s).left.map(_.getMessage))
  implicit val patternTypePut: Put[PatternType] = Put[String].contramap(_.entryName)

  implicit val ordering: Ordering[PatternType] = Ordering.by(indexOf)
}

/** The pattern type of an application instance's resource: the same values as [[PatternType]]. */
type ResourcePatternType = PatternType
val ResourcePatternType: PatternType.type = PatternType

/**
 * A resource of an application instance: `name` is a literal name or a prefix (see
 * `patternType`); `connectCluster` names the Kafka Connect server of a connector.
 */
final case class Resource(
    `type`: ResourceType,
    name: String,
    patternType: ResourcePatternType,
    connectCluster: Option[KafkaConnectSlug]
)

/**
 * A resource owned by an application instance, as listed with the instance. Its JSON object has
 * the keys `name`, `type`, `patternType` and `connectCluster`.
 */
final case class ResourceWithOwnership(
    `type`: ResourceType,
    name: String,
    patternType: ResourcePatternType,
    connectCluster: Option[KafkaConnectSlug]
) derives Codec.AsObject

object ResourceWithOwnership {
  implicit val ordering: Ordering[ResourceWithOwnership] =
    Ordering.by(r => (r.`type`, r.name, r.patternType, r.connectCluster.map(_.value)))
}
