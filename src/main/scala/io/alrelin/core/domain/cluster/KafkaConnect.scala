/*
 * Models a cluster's Kafka Connect server in five shapes that differ only in whether they carry an
 * id, labels or encrypted secrets. withId, withoutId and withLabels convert between these shapes
 * by copying every field by position. Authentication is a sealed family of four cases, mirrored by
 * a stored family in which the basic-auth password becomes EncryptedString. Ids are UUID subtypes
 * that doobie maps to Postgres uuid columns, and slugs are non-empty strings that name a server
 * within its cluster.
 */
package io.alrelin.core.domain.cluster

import doobie.{Get, Put}
import doobie.postgres.implicits.UuidType
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.ClusterJson.given
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.NonEmptyStringInstances.ExtendedNonEmptyString
import io.alrelin.core.domain.clusters.values.NonEmptyStringInstances.given
import io.alrelin.core.service.crypto.types.EncryptedString
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import io.circe.Codec
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema
import zio.prelude.Subtype
import zio.{Random, UIO}

import java.util.UUID

object KafkaConnectValues {

  object KafkaConnectId extends Subtype[UUID] with ExtendedSub[UUID] {
    /**
     * This val holds an effect, not an id: each run draws a new random UUID, so two runs give two
     * different ids.
     */
    val random: UIO[KafkaConnectId] = Random.nextUUID.map(wrap(_))

    /**
     * wrapAll lifts doobie's UUID Get and Put to the subtype, so id columns map without manual
     * unwrapping.
     */
    implicit val kafkaConnectIdGet: Get[KafkaConnectId] = wrapAll(UuidType.get)
    implicit val kafkaConnectIdPut: Put[KafkaConnectId] = wrapAll(UuidType.put)
  }
  type KafkaConnectId = KafkaConnectId.Type

  /** The id of a Kafka Connect server within its cluster, readable. */
  object KafkaConnectSlug extends Subtype[NonEmptyString] with ExtendedNonEmptyString
  type KafkaConnectSlug = KafkaConnectSlug.Type
}

/** How the program authenticates to a Kafka Connect server. */
sealed trait KafkaConnectSecurity

object KafkaConnectSecurity {
  /**
   * The password is a plain String, so unlike user it may be empty.
   */
  case object KafkaConnectNoSecurity extends KafkaConnectSecurity
  final case class KafkaConnectBasicAuth(user: NonEmptyString, password: String) extends KafkaConnectSecurity
  final case class KafkaConnectBearerToken(token: NonEmptyString) extends KafkaConnectSecurity
  final case class KafkaConnectSSLAuth(key: NonEmptyString, certificateChain: NonEmptyString) extends KafkaConnectSecurity

  /**
   * A case object is written with only its discriminator, e.g. KafkaConnectNoSecurity as
   * {"type":"KafkaConnectNoSecurity"}; the other cases add their fields next to `type`.
   */
  implicit val codec: Codec[KafkaConnectSecurity]   = ConfiguredCodec.derived
  implicit val schema: Schema[KafkaConnectSecurity] = Schema.derived
}

/** KafkaConnectSecurity as stored: every secret holds its encrypted text. */
sealed trait EncryptedKafkaConnectSecurity

object EncryptedKafkaConnectSecurity {
  case object KafkaConnectNoSecurity extends EncryptedKafkaConnectSecurity
  /**
   * The password is the only field whose type differs from
   * KafkaConnectSecurity.KafkaConnectBasicAuth.
   */
  final case class KafkaConnectBasicAuth(user: NonEmptyString, password: EncryptedString) extends EncryptedKafkaConnectSecurity
  final case class KafkaConnectBearerToken(token: NonEmptyString) extends EncryptedKafkaConnectSecurity
  final case class KafkaConnectSSLAuth(key: NonEmptyString, certificateChain: NonEmptyString) extends EncryptedKafkaConnectSecurity

  implicit val codec: Codec[EncryptedKafkaConnectSecurity] = ConfiguredCodec.derived
}

/** A Kafka Connect server of a cluster, before it is given an id. */
final case class KafkaConnect(
    slug: KafkaConnectSlug,
    url: NonEmptyString,
    name: NonEmptyString,
    security: KafkaConnectSecurity,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean,
    labels: Map[LabelKey, String]
) {
  /**
   * Arguments go by position, so a field added to one shape has to be added to every shape and to
   * each of these conversions.
   */
  def withId(id: KafkaConnectId): KafkaConnectWithId =
    KafkaConnectWithId(id, slug, url, name, security, headers, ignoreUntrustedCertificate, labels)
}

final case class KafkaConnectWithId(
    id: KafkaConnectId,
    slug: KafkaConnectSlug,
    url: NonEmptyString,
    name: NonEmptyString,
    security: KafkaConnectSecurity,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean,
    labels: Map[LabelKey, String]
) {
  /**
   * Drops only the id; x.withoutId.withId(x.id) equals x.
   */
  def withoutId: KafkaConnect = KafkaConnect(slug, url, name, security, headers, ignoreUntrustedCertificate, labels)
}

/** A Kafka Connect server as the API gives it, without labels. */
final case class KafkaConnectWithoutLabel(
    slug: KafkaConnectSlug,
    url: NonEmptyString,
    name: NonEmptyString,
    security: KafkaConnectSecurity,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean
) {
  /**
   * The labels come only from the argument, and the result has no id yet.
   */
  def withLabels(labels: Map[LabelKey, String]): KafkaConnect =
    KafkaConnect(slug, url, name, security, headers, ignoreUntrustedCertificate, labels)
}

final case class EncryptedKafkaConnect(
    slug: KafkaConnectSlug,
    url: NonEmptyString,
    name: NonEmptyString,
    security: EncryptedKafkaConnectSecurity,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean,
    labels: Map[LabelKey, String]
) {
  /**
   * Same copy as KafkaConnect.withId, with the encrypted security kept as it is.
   */
  def withId(id: KafkaConnectId): EncryptedKafkaConnectWithId =
    EncryptedKafkaConnectWithId(id, slug, url, name, security, headers, ignoreUntrustedCertificate, labels)
}

final case class EncryptedKafkaConnectWithId(
    id: KafkaConnectId,
    slug: KafkaConnectSlug,
    url: NonEmptyString,
    name: NonEmptyString,
    security: EncryptedKafkaConnectSecurity,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean,
    labels: Map[LabelKey, String]
)
