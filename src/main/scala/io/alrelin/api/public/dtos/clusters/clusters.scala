/*
 * Defines the JSON shapes of the cluster API and maps them to and from the domain KafkaCluster.
 * There are two forms: a V2 form with ids, secrets and timestamps, and a public v1 form keyed by
 * slug. Requests become domain values through small methods on each server type, which take the
 * ids, slugs and labels they lack as arguments. Responses are built by fromDomain, which sorts
 * Kafka Connect and ksqlDB servers by slug. KafkaClusterPartialResponseV2 is derived from a full
 * V2 response rather than from the domain, and drops addresses and secrets.
 */
package io.alrelin.api.public.dtos.clusters

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.ClusterJson.given
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.cluster.KsqlDB.{KsqlDBId, KsqlDBSlug}
import io.alrelin.core.domain.cluster.*
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.clusters.values.NonEmptyStringInstances.given
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.extensions.Extended
import io.circe.derivation.ConfiguredCodec
import sttp.tapir.Schema
import zio.prelude.Newtype

import java.io.File
import java.time.Instant
import java.util.UUID

// JSON of the cluster API: fields with a default may be left out; sealed families carry a `type` field.

/** A schema registry as the API takes it: the same JSON as the domain model. */
object SchemaRegistryRequest extends Newtype[SchemaRegistry] with Extended[SchemaRegistry] {
  /**
   * unwrap is the zio-prelude Newtype conversion back to SchemaRegistry, and no field is changed.
   */
  extension (request: SchemaRegistryRequest) def toDomain: SchemaRegistry = unwrap(request)
}
/**
 * This alias lets the request classes name the newtype's type as SchemaRegistryRequest.
 */
type SchemaRegistryRequest = SchemaRegistryRequest.Type

/** A Kafka Connect server of a cluster; without id it is new, or matched to a stored one by slug. */
final case class KafkaConnectWithOptionalId(
    id: Option[UUID] = None,
    slug: Option[KafkaConnectSlug] = None,
    name: NonEmptyString,
    url: NonEmptyString,
    security: KafkaConnectSecurity = KafkaConnectSecurity.KafkaConnectNoSecurity,
    headers: Map[String, String] = Map.empty,
    ignoreUntrustedCertificate: Boolean = false
) derives ConfiguredCodec, Schema {
  /**
   * Gives the slug's text when a slug is present, else the name. With slug None and name
   * "connect-a" it gives "connect-a"; with slug "c1" it gives "c1" whatever the name.
   */
  def slugOrName: String = slug.fold(name.value)(_.value)

  /**
   * The request's own id and slug are ignored, and the caller supplies the resolved id, slug and
   * labels. The domain constructor takes url before name, and both are NonEmptyString, so a swap
   * here would still compile.
   */
  def toDomainKafkaConnectWithId(id: KafkaConnectId, slug: KafkaConnectSlug, labels: Map[LabelKey, String]): KafkaConnectWithId =
    KafkaConnectWithId(id, slug, url, name, security, headers, ignoreUntrustedCertificate, labels)
}

/** A ksqlDB server of a cluster; without id it is new, or matched to a stored one by slug. */
final case class KsqlDBWithOptionalId(
    id: Option[UUID] = None,
    slug: Option[KsqlDBSlug] = None,
    name: NonEmptyString,
    url: NonEmptyString,
    security: KsqlDBSecurity = KsqlDBSecurity.KsqlDBNoSecurity,
    headers: Map[String, String] = Map.empty,
    ignoreUntrustedCertificate: Boolean = false
) derives ConfiguredCodec, Schema {
  /**
   * Works as for Kafka Connect, but the domain ksqlDB carries no labels, and url again comes
   * before name.
   */
  def toDomainKsqlDBWithId(id: KsqlDBId, slug: KsqlDBSlug): KsqlDBWithId =
    KsqlDBWithId(id, slug, url, name, security, headers, ignoreUntrustedCertificate)
}

/** `technicalId` is the cluster's slug; a random one is drawn when it is left out. */
final case class CreateKafkaClusterRequestV2(
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[KafkaClusterProperties] = None,
    color: Option[Color] = None,
    icon: Option[Icon] = None,
    schemaRegistry: Option[SchemaRegistryRequest] = None,
    kafkaConnects: Set[KafkaConnectWithOptionalId] = Set.empty,
    ksqlDBs: Option[Set[KsqlDBWithOptionalId]] = None,
    ignoreUntrustedCertificate: Boolean = false,
    accessCert: Option[KafkaAccessCertPem] = None,
    accessKey: Option[KafkaAccessKeyPem] = None,
    monitoring: Option[SubConfiguration[Monitoring]] = None,
    technicalId: Option[ClusterSlug] = None,
    amazonSecurity: Option[AmazonSecurity] = None,
    isIndexingEnabled: Option[Boolean] = None,
    kafkaFlavor: Option[KafkaFlavor] = None,
    labels: Option[Map[LabelKey, String]] = None
) derives ConfiguredCodec, Schema

/**
 * Has the same fields as the create request but without technicalId and labels, so this body
 * carries no slug or labels. In both bodies ksqlDBs is an Option while kafkaConnects defaults to
 * an empty set, so only for ksqlDB can a body tell an absent list from an empty one.
 */
final case class UpdateKafkaClusterRequestV2(
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[KafkaClusterProperties] = None,
    color: Option[Color] = None,
    icon: Option[Icon] = None,
    schemaRegistry: Option[SchemaRegistryRequest] = None,
    kafkaConnects: Set[KafkaConnectWithOptionalId] = Set.empty,
    ksqlDBs: Option[Set[KsqlDBWithOptionalId]] = None,
    ignoreUntrustedCertificate: Boolean = false,
    accessCert: Option[KafkaAccessCertPem] = None,
    accessKey: Option[KafkaAccessKeyPem] = None,
    monitoring: Option[SubConfiguration[Monitoring]] = None,
    amazonSecurity: Option[AmazonSecurity] = None,
    isIndexingEnabled: Option[Boolean] = None,
    kafkaFlavor: Option[KafkaFlavor] = None
) derives ConfiguredCodec, Schema

/**
 * The stored id and slug are non-optional here, unlike in KafkaConnectWithOptionalId, and the
 * server's labels are included.
 */
final case class KafkaConnectResponseV2(
    id: KafkaConnectId,
    slug: KafkaConnectSlug,
    name: NonEmptyString,
    url: NonEmptyString,
    security: KafkaConnectSecurity,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean,
    labels: Map[LabelKey, String]
) derives ConfiguredCodec, Schema

/**
 * Has the same fields as KafkaConnectResponseV2 except labels, which the domain ksqlDB does not
 * carry.
 */
final case class KsqlDBResponseV2(
    id: KsqlDBId,
    slug: KsqlDBSlug,
    name: NonEmptyString,
    url: NonEmptyString,
    security: KsqlDBSecurity,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean
) derives ConfiguredCodec, Schema

/** A cluster with its whole configuration, secrets in clear (for users who may edit it). */
final case class KafkaClusterResponseV2(
    id: ClusterId,
    technicalId: ClusterSlug,
    organizationId: OrganizationId,
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[KafkaClusterProperties],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistryId: Option[UUID],
    schemaRegistry: Option[SchemaRegistry],
    kafkaConnects: List[KafkaConnectResponseV2],
    ksqlDBs: List[KsqlDBResponseV2],
    ignoreUntrustedCertificate: Boolean,
    accessCert: Option[KafkaAccessCertPem],
    accessKey: Option[KafkaAccessKeyPem],
    monitoring: SubConfiguration[Monitoring],
    amazonSecurity: Option[AmazonSecurity],
    isIndexingEnabled: Boolean,
    kafkaFlavor: Option[KafkaFlavor],
    labels: Map[LabelKey, String],
    createdAt: Instant,
    updatedAt: Instant
) derives ConfiguredCodec, Schema

object KafkaClusterResponseV2 {
  /**
   * Kafka Connect and ksqlDB servers are turned into lists sorted by slug, so two responses for
   * the same cluster list them in the same order. The stored schema registry is split into its id
   * and its model.
   */
  def fromDomain(cluster: KafkaCluster): KafkaClusterResponseV2 =
    KafkaClusterResponseV2(
      id = cluster.id,
      technicalId = cluster.clusterSlug,
      organizationId = cluster.organizationId,
      name = cluster.name,
      bootstrapServers = cluster.bootstrapServers,
      properties = cluster.properties,
      color = cluster.color,
      icon = cluster.icon,
      schemaRegistryId = cluster.schemaRegistry.map(_.id),
      schemaRegistry = cluster.schemaRegistry.map(_.schemaRegistry),
      kafkaConnects = cluster.kafkaConnects.toList
        .sortBy(_.slug.value)
        .map(c => KafkaConnectResponseV2(c.id, c.slug, c.name, c.url, c.security, c.headers, c.ignoreUntrustedCertificate, c.labels)),
      ksqlDBs = cluster.ksqlDBs.toList
        .sortBy(_.slug.value)
        .map(k => KsqlDBResponseV2(k.id, k.slug, k.name, k.url, k.security, k.headers, k.ignoreUntrustedCertificate)),
      ignoreUntrustedCertificate = cluster.ignoreUntrustedCertificate,
      accessCert = cluster.accessCert,
      accessKey = cluster.accessKey,
      monitoring = cluster.monitoring,
      amazonSecurity = cluster.amazonSecurity,
      isIndexingEnabled = cluster.isIndexingEnabled,
      kafkaFlavor = cluster.kafkaFlavor,
      labels = cluster.labels,
      createdAt = cluster.createdAt,
      updatedAt = cluster.updatedAt
    )
}

/** A Kafka Connect or ksqlDB server named in a partial cluster view. */
final case class NamedServerV2(id: UUID, slug: String, name: String) derives ConfiguredCodec, Schema

/** What users with partial read may see of a cluster: no addresses, properties or secrets. */
final case class KafkaClusterPartialResponseV2(
    id: ClusterId,
    technicalId: ClusterSlug,
    name: ClusterName,
    color: Option[Color],
    icon: Option[Icon],
    kafkaConnects: List[NamedServerV2],
    ksqlDBs: List[NamedServerV2],
    labels: Map[LabelKey, String]
) derives ConfiguredCodec, Schema

object KafkaClusterPartialResponseV2 {
  /**
   * Built from the full response, not the domain. Slugs and names are unwrapped to plain strings,
   * and urls, security, headers, properties, bootstrap servers and access secrets are left out.
   */
  def from(cluster: KafkaClusterResponseV2): KafkaClusterPartialResponseV2 =
    KafkaClusterPartialResponseV2(
      id = cluster.id,
      technicalId = cluster.technicalId,
      name = cluster.name,
      color = cluster.color,
      icon = cluster.icon,
      kafkaConnects = cluster.kafkaConnects.map(c => NamedServerV2(c.id, c.slug.value, c.name.value)),
      ksqlDBs = cluster.ksqlDBs.map(k => NamedServerV2(k.id, k.slug.value, k.name.value)),
      labels = cluster.labels
    )
}

/** A key store upload: `storeKey` opens the store, `passwordKey` its key entry. */
final case class ImportJksRequest(jksFile: sttp.model.Part[File], storeKey: String, passwordKey: String) derives Schema

/** The private key (PKCS#8 PEM) and certificate chain (PEM, leaf first) of an imported key store. */
final case class ImportJksResponse(key: KafkaAccessKeyPem, certificates: KafkaAccessCertPem) derives ConfiguredCodec, Schema

// Public API (v1): a cluster is named by its slug. On update the service keeps the ids of the Kafka Connect servers
// with a stored slug, and of the ksqlDB servers with a stored name.

final case class PublicKafkaConnect(
    slug: KafkaConnectSlug,
    name: NonEmptyString,
    url: NonEmptyString,
    security: KafkaConnectSecurity = KafkaConnectSecurity.KafkaConnectNoSecurity,
    headers: Map[String, String] = Map.empty,
    ignoreUntrustedCertificate: Boolean = false
) derives ConfiguredCodec, Schema {
  /**
   * Copies every field into a domain value without labels, whose constructor takes url before
   * name.
   */
  def toKafkaConnectWitoutLabel: KafkaConnectWithoutLabel =
    KafkaConnectWithoutLabel(slug, url, name, security, headers, ignoreUntrustedCertificate)
}

final case class PublicKsqlDB(
    slug: KsqlDBSlug,
    name: NonEmptyString,
    url: NonEmptyString,
    security: KsqlDBSecurity = KsqlDBSecurity.KsqlDBNoSecurity,
    headers: Map[String, String] = Map.empty,
    ignoreUntrustedCertificate: Boolean = false
) derives ConfiguredCodec, Schema {
  /**
   * Builds the domain KsqlDB without any id; its argument order is url, slug, name.
   */
  def toDomain: KsqlDB = KsqlDB(url, slug, name, security, headers, ignoreUntrustedCertificate)
}

/** The whole cluster as the public API sets it; what is left out is emptied (the schema registry too). */
final case class UpsertKafkaClusterRequest(
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[KafkaClusterProperties] = None,
    color: Option[Color] = None,
    icon: Option[Icon] = None,
    schemaRegistry: Option[SchemaRegistryRequest] = None,
    kafkaConnects: Option[Set[PublicKafkaConnect]] = None,
    ignoreUntrustedCertificate: Option[Boolean] = None,
    amazonSecurity: Option[AmazonSecurity] = None,
    kafkaFlavor: Option[KafkaFlavor] = None,
    ksqlDBs: Option[Set[PublicKsqlDB]] = None
) derives ConfiguredCodec, Schema

/**
 * The public v1 view has no ids, organization, access secrets, monitoring, labels or timestamps,
 * and the slug is its only key. Servers come back as lists, not sets.
 */
final case class PublicKafkaClusterResponse(
    slug: ClusterSlug,
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[KafkaClusterProperties],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[SchemaRegistry],
    kafkaConnects: List[PublicKafkaConnect],
    ignoreUntrustedCertificate: Boolean,
    amazonSecurity: Option[AmazonSecurity],
    kafkaFlavor: Option[KafkaFlavor],
    ksqlDBs: List[PublicKsqlDB]
) derives ConfiguredCodec, Schema

object PublicKafkaClusterResponse {
  /**
   * Uses the same slug ordering as the V2 response. The schema registry's id is dropped and only
   * its model is shown.
   */
  def fromDomain(cluster: KafkaCluster): PublicKafkaClusterResponse =
    PublicKafkaClusterResponse(
      slug = cluster.clusterSlug,
      name = cluster.name,
      bootstrapServers = cluster.bootstrapServers,
      properties = cluster.properties,
      color = cluster.color,
      icon = cluster.icon,
      schemaRegistry = cluster.schemaRegistry.map(_.schemaRegistry),
      kafkaConnects = cluster.kafkaConnects.toList
        .sortBy(_.slug.value)
        .map(c => PublicKafkaConnect(c.slug, c.name, c.url, c.security, c.headers, c.ignoreUntrustedCertificate)),
      ignoreUntrustedCertificate = cluster.ignoreUntrustedCertificate,
      amazonSecurity = cluster.amazonSecurity,
      kafkaFlavor = cluster.kafkaFlavor,
      ksqlDBs = cluster.ksqlDBs.toList
        .sortBy(_.slug.value)
        .map(k => PublicKsqlDB(k.slug, k.name, k.url, k.security, k.headers, k.ignoreUntrustedCertificate))
    )
}
