/*
 * Models a cluster's schema registry as a sealed choice between a Confluent-like registry reached
 * by URL and an Amazon Glue registry. Each has a stored form whose basic-auth password, properties
 * text and Amazon security carry encrypted types. The Glue case nests AmazonSecurity, so its JSON
 * holds a second `type` field inside security. SchemaRegistryWithId pairs either registry with a
 * UUID id that doobie maps to Postgres uuid columns. That id has no random generator;
 * SchemaRegistryConfig builds it from the cluster's id instead.
 */
package io.alrelin.core.domain.cluster

import doobie.{Get, Put}
import doobie.postgres.implicits.UuidType
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.domain.cluster.ClusterJson.given
import io.alrelin.core.domain.clusters.values.NonEmptyStringInstances.given
import io.alrelin.core.service.crypto.types.EncryptedString
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import io.circe.Codec
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema
import zio.prelude.Subtype

import java.util.UUID

/** How the program authenticates to a Confluent-like schema registry. */
sealed trait ConfluentLikeSchemaRegistrySecurity

object ConfluentLikeSchemaRegistrySecurity {
  case object NoSecurity extends ConfluentLikeSchemaRegistrySecurity
  /**
   * Only the password differs in the stored family, where it becomes EncryptedString; as a plain
   * String it may be empty.
   */
  final case class BasicAuth(user: NonEmptyString, password: String) extends ConfluentLikeSchemaRegistrySecurity
  final case class BearerToken(token: NonEmptyString) extends ConfluentLikeSchemaRegistrySecurity
  final case class SSLAuth(key: NonEmptyString, certificateChain: NonEmptyString) extends ConfluentLikeSchemaRegistrySecurity

  implicit val codec: Codec[ConfluentLikeSchemaRegistrySecurity]   = ConfiguredCodec.derived
  implicit val schema: Schema[ConfluentLikeSchemaRegistrySecurity] = Schema.derived
}

/** ConfluentLikeSchemaRegistrySecurity as stored: every secret holds its encrypted text. */
sealed trait EncryptedConfluentLikeSchemaRegistrySecurity

object EncryptedConfluentLikeSchemaRegistrySecurity {
  case object NoSecurity extends EncryptedConfluentLikeSchemaRegistrySecurity
  final case class BasicAuth(user: NonEmptyString, password: EncryptedString) extends EncryptedConfluentLikeSchemaRegistrySecurity
  final case class BearerToken(token: NonEmptyString) extends EncryptedConfluentLikeSchemaRegistrySecurity
  final case class SSLAuth(key: NonEmptyString, certificateChain: NonEmptyString) extends EncryptedConfluentLikeSchemaRegistrySecurity

  implicit val codec: Codec[EncryptedConfluentLikeSchemaRegistrySecurity] = ConfiguredCodec.derived
}

sealed trait SchemaRegistry

object SchemaRegistry {
  final case class ConfluentLike(
      url: NonEmptyString,
      security: ConfluentLikeSchemaRegistrySecurity,
      properties: Option[ConfluentLike.SchemaRegistryProperties],
      ignoreUntrustedCertificate: Boolean
  ) extends SchemaRegistry

  object ConfluentLike {
    /** Client properties of the registry, in the text form of a Java properties file. */
    object SchemaRegistryProperties extends Subtype[String] with ExtendedSub[String]
    type SchemaRegistryProperties = SchemaRegistryProperties.Type
  }

  /**
   * registryName is optional: {"type":"Glue","region":r,"security":{"type":"FromContext"}} decodes
   * with registryName and profile both None.
   */
  final case class Glue(registryName: Option[NonEmptyString], region: NonEmptyString, security: AmazonSecurity) extends SchemaRegistry

  /**
   * ConfiguredCodec follows ClusterJson's settings (case name in `type`, defaults for missing
   * fields), and the Schema takes the same `type` discriminator.
   */
  implicit val codec: Codec[SchemaRegistry]   = ConfiguredCodec.derived
  implicit val schema: Schema[SchemaRegistry] = Schema.derived
}

/** SchemaRegistry as stored: its secrets and properties are encrypted. */
sealed trait EncryptedSchemaRegistry

object EncryptedSchemaRegistry {
  /**
   * Same fields as ConfluentLike, with the security and the properties text in their encrypted
   * forms.
   */
  final case class ConfluentLike(
      url: NonEmptyString,
      security: EncryptedConfluentLikeSchemaRegistrySecurity,
      properties: Option[ConfluentLike.EncryptedSchemaRegistryProperties],
      ignoreUntrustedCertificate: Boolean
  ) extends EncryptedSchemaRegistry

  object ConfluentLike {
    object EncryptedSchemaRegistryProperties extends Subtype[String] with ExtendedSub[String]
    type EncryptedSchemaRegistryProperties = EncryptedSchemaRegistryProperties.Type
  }

  /**
   * Region and registry name stay in clear; only the nested security is in its stored form.
   */
  final case class Glue(registryName: Option[NonEmptyString], region: NonEmptyString, security: EncryptedAmazonSecurity)
      extends EncryptedSchemaRegistry

  implicit val codec: Codec[EncryptedSchemaRegistry] = ConfiguredCodec.derived
}

final case class SchemaRegistryWithId(id: SchemaRegistryWithId.SchemaRegistryId, schemaRegistry: SchemaRegistry)

object SchemaRegistryWithId {
  object SchemaRegistryId extends Subtype[UUID] with ExtendedSub[UUID] {
    /**
     * wrapAll lifts doobie's UUID Get and Put so the id maps to a Postgres uuid column.
     */
    implicit val schemaRegistryIdGet: Get[SchemaRegistryId] = wrapAll(UuidType.get)
    implicit val schemaRegistryIdPut: Put[SchemaRegistryId] = wrapAll(UuidType.put)
  }
  type SchemaRegistryId = SchemaRegistryId.Type
}

/**
 * Uses the same SchemaRegistryId type as SchemaRegistryWithId, so an id moves between the two
 * forms without conversion.
 */
final case class EncryptedSchemaRegistryWithId(id: SchemaRegistryWithId.SchemaRegistryId, schemaRegistry: EncryptedSchemaRegistry)
