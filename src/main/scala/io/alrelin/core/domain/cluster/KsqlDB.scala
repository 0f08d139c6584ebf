/*
 * Models a cluster's ksqlDB server in four shapes: clear or encrypted, each with or without an id.
 * A sealed authentication family of four cases is mirrored by a stored family in which only the
 * basic-auth password becomes EncryptedString. Unlike Kafka Connect servers, ksqlDB servers carry
 * no labels. KsqlDB and EncryptedKsqlDB list url before slug, while the WithId forms list slug
 * before url; withId and withoutId pass arguments by position in each target's order.
 */
package io.alrelin.core.domain.cluster

import doobie.{Get, Put}
import doobie.postgres.implicits.UuidType
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.domain.cluster.ClusterJson.given
import io.alrelin.core.domain.cluster.KsqlDB.{KsqlDBId, KsqlDBSlug}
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

/** How the program authenticates to a ksqlDB server. */
sealed trait KsqlDBSecurity

object KsqlDBSecurity {
  case object KsqlDBNoSecurity extends KsqlDBSecurity
  final case class KsqlDBBasicAuth(user: NonEmptyString, password: String) extends KsqlDBSecurity
  final case class KsqlDBBearerToken(token: NonEmptyString) extends KsqlDBSecurity
  final case class KsqlDBSSLAuth(key: NonEmptyString, certificateChain: NonEmptyString) extends KsqlDBSecurity

  /**
   * Example: KsqlDBBasicAuth(u, p) is written as {"type":"KsqlDBBasicAuth","user":u,"password":p}.
   */
  implicit val codec: Codec[KsqlDBSecurity]   = ConfiguredCodec.derived
  implicit val schema: Schema[KsqlDBSecurity] = Schema.derived
}

/** KsqlDBSecurity as stored: every secret holds its encrypted text. */
sealed trait EncryptedKsqlDBSecurity

object EncryptedKsqlDBSecurity {
  case object KsqlDBNoSecurity extends EncryptedKsqlDBSecurity
  final case class KsqlDBBasicAuth(user: NonEmptyString, password: EncryptedString) extends EncryptedKsqlDBSecurity
  final case class KsqlDBBearerToken(token: NonEmptyString) extends EncryptedKsqlDBSecurity
  final case class KsqlDBSSLAuth(key: NonEmptyString, certificateChain: NonEmptyString) extends EncryptedKsqlDBSecurity

  implicit val codec: Codec[EncryptedKsqlDBSecurity] = ConfiguredCodec.derived
}

/** A ksqlDB server of a cluster, before it is given an id. */
final case class KsqlDB(
    url: NonEmptyString,
    slug: KsqlDBSlug,
    name: NonEmptyString,
    security: KsqlDBSecurity,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean
) {
  /**
   * Reorders url and slug for KsqlDBWithId. Because KsqlDBSlug is a subtype of NonEmptyString, a
   * slug in the url position would still compile, while a url in the slug position would not.
   */
  def withId(id: KsqlDBId): KsqlDBWithId = KsqlDBWithId(id, slug, url, name, security, headers, ignoreUntrustedCertificate)
}

object KsqlDB {
  object KsqlDBId extends Subtype[UUID] with ExtendedSub[UUID] {
    /**
     * Each run of the effect draws a fresh UUID; the val itself holds no id.
     */
    val random: UIO[KsqlDBId] = Random.nextUUID.map(wrap(_))

    /**
     * Lets doobie read and write ksqlDB ids as Postgres uuid columns.
     */
    implicit val ksqlDBIdGet: Get[KsqlDBId] = wrapAll(UuidType.get)
    implicit val ksqlDBIdPut: Put[KsqlDBId] = wrapAll(UuidType.put)
  }
  type KsqlDBId = KsqlDBId.Type

  /** The id of a ksqlDB server within its cluster, readable. */
  object KsqlDBSlug extends Subtype[NonEmptyString] with ExtendedNonEmptyString
  type KsqlDBSlug = KsqlDBSlug.Type
}

final case class KsqlDBWithId(
    id: KsqlDBId,
    slug: KsqlDBSlug,
    url: NonEmptyString,
    name: NonEmptyString,
    security: KsqlDBSecurity,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean
) {
  /**
   * Reverses withId by putting url back in front of slug; x.withoutId.withId(x.id) equals x.
   */
  def withoutId: KsqlDB = KsqlDB(url, slug, name, security, headers, ignoreUntrustedCertificate)
}

final case class EncryptedKsqlDB(
    url: NonEmptyString,
    slug: KsqlDBSlug,
    name: NonEmptyString,
    security: EncryptedKsqlDBSecurity,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean
) {
  /**
   * Same reordering as KsqlDB.withId, with the encrypted security copied as it is.
   */
  def withId(id: KsqlDBId): EncryptedKsqlDBWithId =
    EncryptedKsqlDBWithId(id, slug, url, name, security, headers, ignoreUntrustedCertificate)
}

final case class EncryptedKsqlDBWithId(
    id: KsqlDBId,
    slug: KsqlDBSlug,
    url: NonEmptyString,
    name: NonEmptyString,
    security: EncryptedKsqlDBSecurity,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean
)
