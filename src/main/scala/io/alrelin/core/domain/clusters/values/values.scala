package io.alrelin.core.domain.clusters.values

import doobie.{Get, Put}
import doobie.postgres.implicits.UuidType
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.core.domain.clusters.values.NonEmptyStringInstances.ExtendedNonEmptyString
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import io.circe.Decoder
import sttp.tapir.{Codec, CodecFormat, ValidationResult, Validator}
import zio.prelude.{Assertion, Subtype}
import zio.{Random, UIO}

import java.security.SecureRandom
import java.util.UUID

/** The id of a Kafka cluster; its text form is the UUID's. */
object ClusterId extends Subtype[UUID] with ExtendedSub[UUID] {
  implicit val clusterIdGet: Get[ClusterId] = wrapAll(UuidType.get)
  implicit val clusterIdPut: Put[ClusterId] = wrapAll(UuidType.put)
}
type ClusterId = ClusterId.Type

/**
 * The readable, stable id of a cluster within its organization (stored as `technical_id`): lower
 * case letters, digits and inner hyphens, at most 63 characters.
 */
object ClusterSlug extends Subtype[String] with ExtendedSub[String] {
  override inline def assertion = Assertion.matches("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")

  implicit val clusterSlugDecoder: Decoder[ClusterSlug] =
    Decoder.decodeString.emap(s => make(s).toEither.left.map(errors => s"Invalid cluster slug '$s': ${errors.mkString(", ")}"))

  /** As a path or query parameter, checked as `make` does: an invalid slug is refused with 400. */
  implicit val clusterSlugCodec: Codec[String, ClusterSlug, CodecFormat.TextPlain] =
    Codec.string.validate(Validator.custom(s => ValidationResult.validWhen(make(s).toEither.isRight), Some("Invalid cluster slug"))).map(wrap(_))(unwrap(_))

  private val length   = 12
  private val letters  = "abcdefghijklmnopqrstuvwxyz"
  private val alphabet = letters + "0123456789"
  private lazy val secureRandom = new SecureRandom()

  /** A random slug: a letter followed by letters and digits. */
  def randomUnsafe(): ClusterSlug = {
    val first = letters.charAt(secureRandom.nextInt(letters.length))
    val rest  = List.fill(length - 1)(alphabet.charAt(secureRandom.nextInt(alphabet.length)))
    wrap((first :: rest).mkString)
  }

  val zioRandom: UIO[ClusterSlug] =
    for {
      first <- Random.nextIntBounded(letters.length)
      rest  <- Random.nextIntBounded(alphabet.length).replicateZIO(length - 1)
    } yield wrap((letters.charAt(first) :: rest.map(alphabet.charAt).toList).mkString)

  /** The slug of a cluster declared through the self-serve CLI: its resource name, as is. */
  def fromResourceName(name: ResourceName): ClusterSlug = wrap(name)
}
type ClusterSlug = ClusterSlug.Type

/** A cluster slug, or `*` for every cluster. */
object ClusterSlugOrWildcard extends Subtype[String] with ExtendedSub[String] {
  val Wildcard: ClusterSlugOrWildcard = wrap("*")
}
type ClusterSlugOrWildcard = ClusterSlugOrWildcard.Type

/** A UUID in text form, or `*` for every id. */
object UUIDOrWildcard extends Subtype[NonEmptyString] with ExtendedNonEmptyString {
  val Wildcard: UUIDOrWildcard = wrap(NonEmptyString.unsafeFrom("*"))

  def fromUUID(uuid: UUID): UUIDOrWildcard = wrap(NonEmptyString.unsafeFrom(uuid.toString))
}
type UUIDOrWildcard = UUIDOrWildcard.Type

/** The display name of a cluster. */
object ClusterName extends Subtype[NonEmptyString] with ExtendedNonEmptyString
type ClusterName = ClusterName.Type

/** Comma-separated `host:port` list. */
object BootstrapServers extends Subtype[String] with ExtendedSub[String]
type BootstrapServers = BootstrapServers.Type

/** Kafka client properties in the text form of a Java properties file. */
object KafkaClusterProperties extends Subtype[String] with ExtendedSub[String] {
  def fromMap(properties: Map[String, String]): KafkaClusterProperties =
    wrap(properties.toList.sortBy(_._1).map { case (key, value) => s"$key=$value" }.mkString("\n"))
}
type KafkaClusterProperties = KafkaClusterProperties.Type

object Color extends Subtype[String] with ExtendedSub[String]
type Color = Color.Type

object Icon extends Subtype[String] with ExtendedSub[String]
type Icon = Icon.Type

/** PEM certificate (chain) a client presents to the brokers. */
object KafkaAccessCertPem extends Subtype[String] with ExtendedSub[String]
type KafkaAccessCertPem = KafkaAccessCertPem.Type

/** PEM private key of the access certificate. */
object KafkaAccessKeyPem extends Subtype[String] with ExtendedSub[String]
type KafkaAccessKeyPem = KafkaAccessKeyPem.Type

/** PEM certificate of an authority that signed the brokers' certificates. */
object KafkaServerCaPem extends Subtype[String] with ExtendedSub[String] {
  def fromCert(certificate: Certificate): KafkaServerCaPem = wrap(certificate.encoded)
}
type KafkaServerCaPem = KafkaServerCaPem.Type

object AmazonSecretKey extends Subtype[NonEmptyString] with ExtendedNonEmptyString
type AmazonSecretKey = AmazonSecretKey.Type

object AmazonPrivateKey extends Subtype[NonEmptyString] with ExtendedNonEmptyString
type AmazonPrivateKey = AmazonPrivateKey.Type
