/*
 * Turns cluster create and update API requests into KafkaClusterService calls and maps the stored
 * cluster back to a KafkaClusterResponseV2. Before either call, each nested Kafka Connect and
 * ksqlDB entry is given a domain id and slug. On create they come from the request or are freshly
 * generated. On update, entries that match the stored cluster keep its id and slug. Service
 * failures reach callers as ErrorInfo through .errorInfo. Id and slug resolution has no typed
 * error channel.
 */
package io.alrelin.admin.api.server.clusters

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.dtos.clusters.{CreateKafkaClusterRequestV2, KafkaClusterResponseV2, KafkaConnectWithOptionalId, KsqlDBWithOptionalId, UpdateKafkaClusterRequestV2}
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.common.utils.Slugify
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.cluster.{KafkaConnectWithId, KsqlDB, KsqlDBWithId}
import io.alrelin.core.domain.clusters.values.ClusterId
import zio.{UIO, ZIO}

object ApiLogic {

  /**
   * Resolves the Kafka Connect and ksqlDB ids together through zip, then creates the cluster with
   * id = None and the slug taken from technicalId. Absent optional fields get defaults: no
   * ksqlDBs, Undefined monitoring, indexing enabled, no labels.
   */
  private[clusters] def createClusterLogic(
      apiCaller: ApiCaller,
      request: CreateKafkaClusterRequestV2
  ): ZIO[KafkaClusterService, ErrorInfo, KafkaClusterResponseV2] =
    for {
      (kafkaConnects, ksqlDBs) <- generateKafkaConnectIds(request.kafkaConnects)
        .zip(generateKsqlDBIds(request.ksqlDBs.getOrElse(Set.empty)))
      // .errorInfo turns the service's failure into ErrorInfo with the console encoder imported
      // above, so the for-comprehension has a single error type.
      cluster <- ZIO
        .serviceWithZIO[KafkaClusterService](
          _.create(
            id = None,
            apiCaller = apiCaller,
            name = request.name,
            bootstrapServers = request.bootstrapServers,
            properties = request.properties,
            color = request.color,
            icon = request.icon,
            schemaRegistry = request.schemaRegistry.map(_.toDomain),
            kafkaConnects = kafkaConnects,
            ignoreUntrustedCertificate = request.ignoreUntrustedCertificate,
            accessCert = request.accessCert,
            accessKey = request.accessKey,
            monitoring = request.monitoring.getOrElse(SubConfiguration.Undefined),
            clusterSlug = request.technicalId,
            amazonSecurity = request.amazonSecurity,
            isIndexingEnabled = request.isIndexingEnabled.getOrElse(true),
            kafkaFlavor = request.kafkaFlavor,
            ksqlDBs = ksqlDBs,
            labels = request.labels.getOrElse(Map.empty)
          )
        )
        .errorInfo
    } yield KafkaClusterResponseV2.fromDomain(cluster)

  /**
   * Runs once per entry and returns a set of the same entries with domain ids. The slug always
   * comes from slugOrName, even when an id is supplied. Labels always start empty, so this path
   * never carries labels over.
   */
  private def generateKafkaConnectIds(
      kafkaConnects: Set[KafkaConnectWithOptionalId]
  ): UIO[Set[KafkaConnectWithId]] = {
    ZIO.foreach(kafkaConnects) { kafkaConnect =>
      // NonEmptyString.unsafeFrom throws if slugify returns an empty string, so that case surfaces
      // as a defect, not as an ErrorInfo.
      val slug = KafkaConnectSlug(NonEmptyString.unsafeFrom(Slugify.slugify(kafkaConnect.slugOrName)))
      for {
        // A client-supplied id is kept as is. Only a missing id is randomly generated.
        id <- kafkaConnect.id.fold(KafkaConnectId.random)(id => ZIO.succeed(KafkaConnectId(id)))
      } yield kafkaConnect.toDomainKafkaConnectWithId(id, slug, Map.empty)
    }
  }

  /**
   * Works like generateKafkaConnectIds, but ksqlDB entries have no labels.
   */
  private def generateKsqlDBIds(ksqlDBs: Set[KsqlDBWithOptionalId]): UIO[Set[KsqlDBWithId]] = {
    ZIO.foreach(ksqlDBs) { ksqlDB =>
      // The slug comes from the explicit slug when present, otherwise from the name.
      val slug = KsqlDB.KsqlDBSlug(NonEmptyString.unsafeFrom(Slugify.slugify(ksqlDB.slug.fold(ksqlDB.name.value)(_.value))))

      for {
        // As with Kafka Connect, a supplied id is kept and only a missing one is randomly
        // generated.
        id <- ksqlDB.id.fold(KsqlDB.KsqlDBId.random)(id => ZIO.succeed(KsqlDB.KsqlDBId(id)))
      } yield ksqlDB.toDomainKsqlDBWithId(id, slug)
    }
  }

  /**
   * Matches each requested entry to a stored one by equal id or equal slug, taking the first hit
   * that find returns. For example, a request entry with no id and slug "orders", against a stored
   * entry with slug "orders" and id X, yields id X, slug "orders" and the stored labels, with
   * every other field from the request. The result is built only from the request, so stored
   * entries that the request omits are not returned.
   */
  def synchronizeKafkaConnectIds(
      kafkaConnects: Set[KafkaConnectWithOptionalId],
      existingKafkaConnects: Set[KafkaConnectWithId]
  ): UIO[Set[KafkaConnectWithId]] = {
    ZIO.foreach(kafkaConnects) { kafkaConnect =>
      existingKafkaConnects
        .find(it => kafkaConnect.id.contains(it.id) || kafkaConnect.slug.contains(it.slug))
        .fold {
          KafkaConnectId.random.map { id =>
            val slug = KafkaConnectSlug(
              NonEmptyString.unsafeFrom(Slugify.slugify(kafkaConnect.slug.map(_.value).getOrElse(kafkaConnect.name.value)))
            )
            // Only unmatched entries get a random id and a slug from the requested slug, or else
            // the name. Their labels start empty.
            kafkaConnect.toDomainKafkaConnectWithId(id, slug, Map.empty)
          }
        }(existing => ZIO.succeed(kafkaConnect.toDomainKafkaConnectWithId(existing.id, existing.slug, existing.labels)))
    }
  }

  /**
   * Uses the same id-or-slug matching as synchronizeKafkaConnectIds. Matched ksqlDBs keep the
   * stored id and slug, and there are no labels to carry over.
   */
  def synchronizeKsqlDBIds(
      ksqlDBs: Set[KsqlDBWithOptionalId],
      existingKsqlDBs: Set[KsqlDBWithId]
  ): UIO[Set[KsqlDBWithId]] = {
    ZIO.foreach(ksqlDBs) { ksqlDB =>
      existingKsqlDBs
        .find(it => ksqlDB.id.contains(it.id) || ksqlDB.slug.contains(it.slug))
        .fold {
          KsqlDB.KsqlDBId.random.map { id =>
            val slug = KsqlDB.KsqlDBSlug(
              NonEmptyString.unsafeFrom(Slugify.slugify(ksqlDB.slug.map(_.value).getOrElse(ksqlDB.name.value)))
            )
            ksqlDB.toDomainKsqlDBWithId(id, slug)
          }
        }(existing => ZIO.succeed(ksqlDB.toDomainKsqlDBWithId(existing.id, existing.slug)))
    }
  }

  /**
   * The steps run in order: read the stored cluster, resolve the Kafka Connect ids and then the
   * ksqlDB ids against it, and finally update. The lookup must come first because both resolutions
   * depend on its result.
   */
  private[clusters] def updateClusterLogic(
      clusterId: ClusterId,
      apiCaller: ApiCaller,
      request: UpdateKafkaClusterRequestV2
  ): ZIO[KafkaClusterService, ErrorInfo, KafkaClusterResponseV2] = {
    for {
      // A failed lookup is treated like a missing cluster: fresh ids are generated
      optCluster <- ZIO.serviceWithZIO[KafkaClusterService](_.get(clusterId, apiCaller.organizationId)).option
      kafkaConnects <- optCluster.fold(generateKafkaConnectIds(request.kafkaConnects))(existing =>
        synchronizeKafkaConnectIds(request.kafkaConnects, existing.kafkaConnects)
      )
      // An absent ksqlDBs field becomes an empty set, so the update receives no ksqlDBs instead of
      // keeping the stored ones.
      ksqlDBs <- optCluster.fold(generateKsqlDBIds(request.ksqlDBs.getOrElse(Set.empty)))(existing =>
        synchronizeKsqlDBIds(request.ksqlDBs.getOrElse(Set.empty), existing.ksqlDBs)
      )
      // Unlike create, this call passes no labels and no cluster slug.
      response <- ZIO
        .serviceWithZIO[KafkaClusterService](
          _.update(
            apiCaller = apiCaller,
            id = clusterId,
            name = request.name,
            bootstrapServers = request.bootstrapServers,
            properties = request.properties,
            color = request.color,
            icon = request.icon,
            schemaRegistry = request.schemaRegistry.map(_.toDomain),
            kafkaConnects = kafkaConnects,
            ignoreUntrustedCertificate = request.ignoreUntrustedCertificate,
            accessCert = request.accessCert,
            accessKey = request.accessKey,
            monitoring = request.monitoring.getOrElse(SubConfiguration.Undefined),
            amazonSecurity = request.amazonSecurity,
            isIndexingEnabled = request.isIndexingEnabled.getOrElse(true),
            kafkaFlavor = request.kafkaFlavor,
            ksqlDBs = ksqlDBs
          )
        )
        .errorInfo
        .map(cluster => KafkaClusterResponseV2.fromDomain(cluster))
    } yield response
  }
}
