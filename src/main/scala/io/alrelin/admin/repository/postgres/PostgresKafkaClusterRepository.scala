/*
 * Stores Kafka clusters in PostgreSQL through doobie and runs the queries as ZIO effects; each
 * public method builds a ConnectionIO program from the private helpers and hands it to run or
 * runError. Reads of whole clusters go through clustersWhere, which loads the cluster rows and
 * then batch-loads their registries, connects and ksqlDBs. A cluster's connects and ksqlDBs are
 * either replaced as a whole set (create, update) or upserted one at a time by slug. Create and
 * update then read the cluster back. Unique-key violations listed in violations become typed
 * errors, and labels and headers are stored as jsonb through circe.
 */
package io.alrelin.admin.repository.postgres

import cats.data.NonEmptyList
import cats.implicits.*
import doobie.*
import doobie.implicits.*
import doobie.postgres.circe.jsonb.implicits.{jsonbGet, jsonbPut}
import doobie.postgres.implicits.{JavaInstantMeta, UuidType}
import doobie.refined.implicits.*
import io.alrelin.admin.db.EncryptedKafkaFlavorDbCodec.{doobieGet, doobiePut}
import io.alrelin.admin.domain.dtos.UpdateKafkaClusterRequest.ModifyOrKeepPrevious
import io.alrelin.admin.domain.dtos.{CreateKafkaClusterRequest, UpdateKafkaClusterRequest}
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.admin.repository.KafkaClusterRepository.{Error, ListClustersFilter}
import io.alrelin.admin.repository.postgres.ClusterDoobieMeta.*
import io.alrelin.admin.repository.postgres.model.KafkaClusterColumn
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.*
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.cluster.KsqlDB.{KsqlDBId, KsqlDBSlug}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.circe.syntax.*
import io.circe.{Decoder as JsonDecoder, Encoder as JsonEncoder}
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{Clock, IO, Random, UIO, ZIO, ZLayer}

import java.util.UUID

/**
 * Clusters in `shared_clusters`; their schema registry, Kafka Connect and ksqlDB servers in
 * `schema_registries`, `kafka_connects` and `ksql_dbs` (one row each, deleted with the cluster).
 * A cluster is read back with all three after every write.
 */
class PostgresKafkaClusterRepository(val database: Database) extends KafkaClusterRepository with DoobieUtils {

  /**
   * Reads a jsonb column and decodes it with circe. A decoding failure becomes a read error
   * carrying circe's message instead of a value.
   */
  private def jsonGet[A: JsonDecoder]: Get[A] = jsonbGet.temap(_.as[A].left.map(_.message))
  private def jsonPut[A: JsonEncoder]: Put[A] = jsonbPut.contramap(_.asJson)

  /**
   * Label and header maps are stored as jsonb objects through the two helpers above.
   */
  private given labelsGet: Get[Map[LabelKey, String]] = jsonGet
  private given labelsPut: Put[Map[LabelKey, String]] = jsonPut
  private given headersGet: Get[Map[String, String]]  = jsonGet
  private given headersPut: Put[Map[String, String]]  = jsonPut

  /**
   * Derived readers map the selected columns by position onto each row type's fields, so the
   * column lists in the SELECTs below must follow the same order as those types.
   */
  private given Read[KafkaClusterColumn]            = Read.derived
  private given Read[EncryptedSchemaRegistryWithId] = Read.derived
  private given Read[EncryptedKafkaConnectWithId]   = Read.derived
  private given Read[EncryptedKsqlDBWithId]         = Read.derived

  /** Unique keys whose violation is the caller's doing; any other database error is a defect. */
  private val violations: PartialFunction[DbException, Error] = {
    // Each case is matched by constraint name inside the driver's message. A message naming none
    // of them falls through the partial function, and refineOrDie then turns that error into a
    // defect.
    case DbException.Wrapped(e) if e.getMessage.contains("unique_technical_id_in_organization") => Error.ClusterSlugAlreadyExists
    case DbException.Wrapped(e) if e.getMessage.contains("kafka_connects_cluster_id_slug_key")  => Error.KafkaConnectSlugAlreadyExists
    case DbException.Wrapped(e) if e.getMessage.contains("kafka_connects_pkey")                 => Error.KafkaConnectIdAlreadyExists
  }

  /**
   * Has no WHERE of its own. Callers of clustersWhere pass a condition that starts with WHERE, or
   * an empty fragment to select every cluster.
   */
  private val clusterColumns =
    fr"""SELECT id, organization_id, name, bootstrap_servers, properties, color, icon, ignore_untrusted_certificate, access_cert,
                access_key, amazon_security, created_at, updated_at, monitoring, technical_id, is_indexing_enabled, kafka_flavor, labels
         FROM cdk_admin.shared_clusters"""

  /**
   * The join to shared_clusters lets conditions filter on the cluster's slug (c.technical_id). The
   * leading k.cluster_id is returned with each connect so results can be grouped per cluster.
   */
  private val connectColumns =
    fr"""SELECT k.cluster_id, k.id, k.slug, k.url, k.name, k.security, k.headers, k.ignore_untrusted_certificate, k.labels
         FROM cdk_admin.kafka_connects k JOIN cdk_admin.shared_clusters c ON c.id = k.cluster_id"""

  /**
   * Same shape as connectColumns, without a labels column.
   */
  private val ksqlDBColumns =
    fr"""SELECT q.cluster_id, q.id, q.slug, q.url, q.name, q.security, q.headers, q.ignore_untrusted_certificate
         FROM cdk_admin.ksql_dbs q JOIN cdk_admin.shared_clusters c ON c.id = q.cluster_id"""

  /**
   * Unlike clustersWhere, this adds the WHERE itself, so the condition is a bare predicate and
   * must not be empty.
   */
  private def connectsWhere(condition: Fragment): ConnectionIO[List[(UUID, EncryptedKafkaConnectWithId)]] =
    (connectColumns ++ fr"WHERE" ++ condition).query[(UUID, EncryptedKafkaConnectWithId)].to[List]

  private def ksqlDBsWhere(condition: Fragment): ConnectionIO[List[(UUID, EncryptedKsqlDBWithId)]] =
    (ksqlDBColumns ++ fr"WHERE" ++ condition).query[(UUID, EncryptedKsqlDBWithId)].to[List]

  /** The clusters the condition selects, each with its registry, connects and ksqlDBs, by name. */
  private def clustersWhere(condition: Fragment): ConnectionIO[List[EncryptedKafkaCluster]] =
    (clusterColumns ++ condition ++ fr"ORDER BY name").query[KafkaClusterColumn].to[List].flatMap { rows =>
      // With no matching cluster the child queries are skipped, because Fragments.in needs a
      // non-empty list. Otherwise the children of all matched clusters come back in three queries,
      // however many clusters there are.
      NonEmptyList.fromList(rows.map(_.id)).fold(List.empty[EncryptedKafkaCluster].pure[ConnectionIO]) { ids =>
        for {
          // Turned into a map by cluster id below, which fits the one-registry-per-cluster key
          // that ON CONFLICT (cluster_id) in saveRegistry uses. The result keeps the ORDER BY name
          // order because it is built by mapping over rows.
          registries <- (fr"SELECT cluster_id, id, registry FROM cdk_admin.schema_registries WHERE" ++ Fragments.in(fr"cluster_id", ids))
                          .query[(UUID, EncryptedSchemaRegistryWithId)]
                          .to[List]
          // groupMap gives each cluster id its connects. A cluster with none has no key, hence the
          // getOrElse Nil below.
          connects <- connectsWhere(Fragments.in(fr"k.cluster_id", ids)).map(_.groupMap(_._1)(_._2))
          ksqlDBs  <- ksqlDBsWhere(Fragments.in(fr"q.cluster_id", ids)).map(_.groupMap(_._1)(_._2))
        } yield rows.map(row =>
          row.toEncryptedKafkaCluster(
            registries.toMap.get(row.id),
            connects.getOrElse(row.id, Nil).toSet,
            ksqlDBs.getOrElse(row.id, Nil).toSet
          )
        )
      }
    }

  private def clusterById(id: ClusterId): ConnectionIO[Option[EncryptedKafkaCluster]] =
    clustersWhere(fr"WHERE id = $id").map(_.headOption)

  /** Cluster slugs are unique per organization only; the calls that give no organization expect one match. */
  private def clusterIdOf(slug: ClusterSlug): ConnectionIO[Option[ClusterId]] =
    // doobie's option fails when more than one row comes back, so this returns None for an unknown
    // slug and raises an error if two organizations share the slug.
    sql"SELECT id FROM cdk_admin.shared_clusters WHERE technical_id = $slug".query[ClusterId].option

  private def saveRegistry(clusterId: ClusterId, newId: UUID, registry: Option[EncryptedSchemaRegistry]): ConnectionIO[Int] =
    // None deletes any registry row of the cluster. Some inserts with newId, and newId goes unused
    // when the conflict branch runs.
    registry.fold(sql"DELETE FROM cdk_admin.schema_registries WHERE cluster_id = $clusterId".update.run) { registry =>
      // an existing registry keeps its id
      sql"""INSERT INTO cdk_admin.schema_registries (id, cluster_id, registry) VALUES ($newId, $clusterId, $registry)
            ON CONFLICT (cluster_id) DO UPDATE SET registry = EXCLUDED.registry""".update.run
    }

  private def insertConnect(clusterId: ClusterId, c: EncryptedKafkaConnectWithId): ConnectionIO[Int] =
    // The connect's own id is written as given. A duplicate id, or a slug already used in the
    // cluster, comes back through violations as KafkaConnectIdAlreadyExists or
    // KafkaConnectSlugAlreadyExists.
    sql"""INSERT INTO cdk_admin.kafka_connects (id, cluster_id, slug, url, name, security, headers, ignore_untrusted_certificate, labels)
          VALUES (${c.id}, $clusterId, ${c.slug}, ${c.url}, ${c.name}, ${c.security}, ${c.headers}, ${c.ignoreUntrustedCertificate}, ${c.labels})""".update.run

  private def insertKsqlDB(clusterId: ClusterId, k: EncryptedKsqlDBWithId): ConnectionIO[Int] =
    // violations has no entry for ksql_dbs constraints, so a constraint error here stays unmatched
    // in refineOrDie.
    sql"""INSERT INTO cdk_admin.ksql_dbs (id, cluster_id, slug, url, name, security, headers, ignore_untrusted_certificate)
          VALUES (${k.id}, $clusterId, ${k.slug}, ${k.url}, ${k.name}, ${k.security}, ${k.headers}, ${k.ignoreUntrustedCertificate})""".update.run

  /** Replaces every connect (or ksqlDB) of the cluster, so that slugs may move between ids within one request. */
  private def replaceConnects(clusterId: ClusterId, connects: Set[EncryptedKafkaConnectWithId]): ConnectionIO[Unit] =
    // The delete runs before the inserts on purpose. Consider connect A moving from slug x to y
    // while B moves from y to x. If the inserts came first, they would hit the cluster-and-slug
    // unique key against the old rows.
    sql"DELETE FROM cdk_admin.kafka_connects WHERE cluster_id = $clusterId".update.run *> connects.toList.traverse_(insertConnect(clusterId, _))

  private def replaceKsqlDBs(clusterId: ClusterId, ksqlDBs: Set[EncryptedKsqlDBWithId]): ConnectionIO[Unit] =
    sql"DELETE FROM cdk_admin.ksql_dbs WHERE cluster_id = $clusterId".update.run *> ksqlDBs.toList.traverse_(insertKsqlDB(clusterId, _))

  /**
   * KeepPrevious maps to None. In the update SQL that None becomes NULL, so COALESCE keeps the
   * stored value, and traverse_ skips the replace step.
   */
  private def modified[A](value: ModifyOrKeepPrevious[A]): Option[A] = value match {
    case ModifyOrKeepPrevious.Modify(a)    => Some(a)
    case ModifyOrKeepPrevious.KeepPrevious => None
  }

  override def create(request: CreateKafkaClusterRequest): IO[Error, EncryptedKafkaCluster] = {
    import request.*
    for {
      // Creation and update times both take this single instant, so a new cluster starts with
      // equal timestamps.
      now        <- Clock.instant
      id         <- request.id.fold(Random.nextUUID.map(ClusterId.wrap(_)))(ZIO.succeed(_))
      // Drawn even when the request has no registry; it is only written when schemaRegistry is
      // Some.
      registryId <- Random.nextUUID
      // The cluster row goes in first because the child rows refer to it by cluster_id. The
      // read-back assembles the cluster as stored, children included, and .get expects the row
      // just inserted to be found.
      cluster <- runError(
                   sql"""INSERT INTO cdk_admin.shared_clusters (id, organization_id, name, bootstrap_servers, properties, color, icon,
                           ignore_untrusted_certificate, access_cert, access_key, amazon_security, created_at, updated_at, monitoring,
                           technical_id, is_indexing_enabled, kafka_flavor, labels)
                         VALUES ($id, $organizationId, $name, $bootstrapServers, $properties, $color, $icon, $ignoreUntrustedCertificate,
                           $accessCert, $accessKey, $amazonSecurity, $now, $now, $monitoring, $clusterSlug, $isIndexingEnabled, $kafkaFlavor,
                           $labels)""".update.run *>
                     schemaRegistry.traverse_(registry => saveRegistry(id, registryId, Some(registry))) *>
                     kafkaConnects.toList.traverse_(insertConnect(id, _)) *>
                     ksqlDBs.toList.traverse_(insertKsqlDB(id, _)) *>
                     clusterById(id).map(_.get)
                 ).refineOrDie(violations)
    } yield cluster
  }

  override def find(id: ClusterId): UIO[Option[EncryptedKafkaCluster]] = run(clusterById(id))

  /** The cluster's registry, connects and ksqlDBs go with it (ON DELETE CASCADE). */
  override def delete(id: ClusterId): UIO[Boolean] =
    // True when a row was removed, false for an unknown id.
    run(sql"DELETE FROM cdk_admin.shared_clusters WHERE id = $id".update.run).map(_ > 0)

  /** None when no cluster has this id in this organization. The slug and creation time stay. */
  override def update(request: UpdateKafkaClusterRequest): IO[Error, Option[EncryptedKafkaCluster]] = {
    import request.*
    for {
      now        <- Clock.instant
      registryId <- Random.nextUUID
      // Slug, organization and created_at are not in SET. is_indexing_enabled and labels change
      // only when the request carries Modify.
      cluster <- runError(
                   sql"""UPDATE cdk_admin.shared_clusters SET name = $name, bootstrap_servers = $bootstrapServers, properties = $properties,
                           color = $color, icon = $icon, ignore_untrusted_certificate = $ignoreUntrustedCertificate, access_cert = $accessCert,
                           access_key = $accessKey, monitoring = $monitoring, amazon_security = $amazonSecurity, kafka_flavor = $kafkaFlavor,
                           is_indexing_enabled = COALESCE(${modified(isIndexingEnabled)}, is_indexing_enabled),
                           labels = COALESCE(${modified(labels)}, labels), updated_at = $now
                         WHERE id = $id AND organization_id = $organizationId""".update.run.flatMap {
                     // No row matched both id and organization, for example an id that belongs to
                     // another organization. In that case the children are left untouched and the
                     // result is None.
                     case 0 => Option.empty[EncryptedKafkaCluster].pure[ConnectionIO]
                     case _ =>
                       // The registry has no keep option: schemaRegistry is applied on every
                       // update, so None in the request deletes the stored registry. Connects and
                       // ksqlDBs are replaced as a whole, and only on Modify.
                       saveRegistry(id, registryId, schemaRegistry) *>
                         modified(kafkaConnects).traverse_(replaceConnects(id, _)) *>
                         modified(ksqlDBs).traverse_(replaceKsqlDBs(id, _)) *>
                         clusterById(id)
                   }
                 ).refineOrDie(violations)
    } yield cluster
  }

  /**
   * Each filter that is present adds an AND condition. With both absent, whereAndOpt yields an
   * empty fragment and every cluster is listed.
   */
  override def listClusters(filter: ListClustersFilter): UIO[List[EncryptedKafkaCluster]] =
    run(
      clustersWhere(
        Fragments.whereAndOpt(
          filter.organizationId.map(organizationId => fr"organization_id = $organizationId"),
          filter.isIndexed.map(isIndexed => fr"is_indexing_enabled = $isIndexed")
        )
      )
    )

  override def registryById(id: ClusterId): UIO[Option[EncryptedSchemaRegistryWithId]] =
    // Reads only the registry's id and value, not its cluster id.
    run(sql"SELECT id, registry FROM cdk_admin.schema_registries WHERE cluster_id = $id".query[EncryptedSchemaRegistryWithId].option)

  override def kafkaConnectById(id: ClusterId): UIO[Set[EncryptedKafkaConnectWithId]] =
    // Drops the cluster id from each pair, so an unknown cluster gives an empty set.
    run(connectsWhere(fr"k.cluster_id = $id").map(_.map(_._2).toSet))

  override def findByClusterSlug(organizationId: OrganizationId, clusterSlug: ClusterSlug): UIO[Option[EncryptedKafkaCluster]] =
    run(clustersWhere(fr"WHERE organization_id = $organizationId AND technical_id = $clusterSlug").map(_.headOption))

  override def kafkaConnectBySlug(cluster: ClusterSlug, slug: KafkaConnectSlug): UIO[Option[EncryptedKafkaConnectWithId]] =
    // Filters on the cluster's slug through the join, with no organization. When several rows
    // match, the first one returned is kept.
    run(connectsWhere(fr"c.technical_id = $cluster AND k.slug = $slug").map(_.headOption.map(_._2)))

  override def listKafkaConnectByClusterSlug(cluster: ClusterSlug): UIO[Set[EncryptedKafkaConnectWithId]] =
    run(connectsWhere(fr"c.technical_id = $cluster").map(_.map(_._2).toSet))

  override def deleteKafkaConnectBySlug(cluster: ClusterSlug, slug: KafkaConnectSlug): UIO[Boolean] =
    // DELETE ... USING joins the clusters so the connect can be found by its cluster's slug. The
    // boolean says whether any row was removed.
    run(
      sql"""DELETE FROM cdk_admin.kafka_connects k USING cdk_admin.shared_clusters c
            WHERE c.id = k.cluster_id AND c.technical_id = $cluster AND k.slug = $slug""".update.run
    ).map(_ > 0)

  /** Keyed by slug within the cluster: a new connect gets a fresh id, a changed one keeps its id. */
  override def upsertKafkaConnect(cluster: ClusterSlug, kafkaConnect: EncryptedKafkaConnect): IO[Error.ClusterNotFound, UpsertResult] =
    // The fresh id is drawn before the lookup but used only in the Created branch. ClusterNotFound
    // travels as a Left inside the database program, and absolve moves it into the error channel.
    KafkaConnectId.random.flatMap { newId =>
      run(clusterIdOf(cluster).flatMap {
        case None => Either.left[Error.ClusterNotFound, UpsertResult](Error.ClusterNotFound(cluster)).pure[ConnectionIO]
        case Some(clusterId) =>
          connectsWhere(fr"k.cluster_id = $clusterId AND k.slug = ${kafkaConnect.slug}").map(_.headOption.map(_._2)).flatMap {
            case None => insertConnect(clusterId, kafkaConnect.withId(newId)).as(Right(UpsertResult.Created))
            // The incoming connect takes the stored id and the whole values are compared. So
            // NotChanged needs every field, labels and headers included, to equal the stored one;
            // a changed url alone leads to the UPDATE.
            case Some(previous) if kafkaConnect.withId(previous.id) == previous => Right(UpsertResult.NotChanged).pure[ConnectionIO]
            case Some(previous) =>
              import kafkaConnect.*
              // Slug and id stay as stored, since the row was found by slug and is updated by its
              // id.
              sql"""UPDATE cdk_admin.kafka_connects SET url = $url, name = $name, security = $security, headers = $headers,
                      ignore_untrusted_certificate = $ignoreUntrustedCertificate, labels = $labels
                    WHERE id = ${previous.id}""".update.run.as(Right(UpsertResult.Updated))
          }
      }).absolve
    }

  /** Keyed by slug within the cluster, as upsertKafkaConnect. */
  override def upsertKsqlDBs(clusterSlug: ClusterSlug, ksqlDB: EncryptedKsqlDB): IO[Error.ClusterNotFound, UpsertResult] =
    // Follows upsertKafkaConnect step for step over ksql_dbs. The UPDATE has no labels column
    // because ksql_dbs rows are written without one.
    KsqlDBId.random.flatMap { newId =>
      run(clusterIdOf(clusterSlug).flatMap {
        case None => Either.left[Error.ClusterNotFound, UpsertResult](Error.ClusterNotFound(clusterSlug)).pure[ConnectionIO]
        case Some(clusterId) =>
          ksqlDBsWhere(fr"q.cluster_id = $clusterId AND q.slug = ${ksqlDB.slug}").map(_.headOption.map(_._2)).flatMap {
            case None => insertKsqlDB(clusterId, ksqlDB.withId(newId)).as(Right(UpsertResult.Created))
            case Some(previous) if ksqlDB.withId(previous.id) == previous => Right(UpsertResult.NotChanged).pure[ConnectionIO]
            case Some(previous) =>
              import ksqlDB.*
              sql"""UPDATE cdk_admin.ksql_dbs SET url = $url, name = $name, security = $security, headers = $headers,
                      ignore_untrusted_certificate = $ignoreUntrustedCertificate
                    WHERE id = ${previous.id}""".update.run.as(Right(UpsertResult.Updated))
          }
      }).absolve
    }

  override def deleteKsqlDBsBySlug(cluster: ClusterSlug, slug: KsqlDBSlug): UIO[Boolean] =
    // The same join-based delete as deleteKafkaConnectBySlug, applied to ksql_dbs.
    run(
      sql"""DELETE FROM cdk_admin.ksql_dbs q USING cdk_admin.shared_clusters c
            WHERE c.id = q.cluster_id AND c.technical_id = $cluster AND q.slug = $slug""".update.run
    ).map(_ > 0)
}

object PostgresKafkaClusterRepository {
  /**
   * The repository uses the admin data source, and building this layer cannot fail.
   */
  def layer: ZLayer[AdminDataSource, Nothing, KafkaClusterRepository] = DoobieUtils.buildLayer(_.datasource)(new PostgresKafkaClusterRepository(_))
}
