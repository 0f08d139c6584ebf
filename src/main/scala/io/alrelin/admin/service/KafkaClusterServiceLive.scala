/*
 * Manages Kafka cluster records for organizations: it validates requests, encrypts them, persists
 * them through the cluster repository, and decrypts what comes back before returning it to
 * callers. Create, update and delete also keep the platform permission system and the audit log in
 * step with the repository, in that order. The full-update overload, `upsert` and
 * `selfServeUpsert` all end in the private `update`, which accepts `ModifyOrKeepPrevious` wrappers
 * so a caller can leave some collections untouched. Read paths check that the organization exists,
 * and optionally that the user belongs to it and passes RBAC filtering, before decrypting.
 */
package io.alrelin.admin.service

import io.circe.Json
import io.circe.syntax.*
import io.alrelin.admin.api.logging.logThrowable
import io.alrelin.admin.domain.dtos.UpdateKafkaClusterRequest
import io.alrelin.admin.domain.models.Organization.realm
import io.alrelin.admin.domain.models.{Organization, UpsertResult, User, UserOrganization}
import io.alrelin.admin.repository.KafkaClusterRepository.Error.KafkaConnectSlugAlreadyExists
import io.alrelin.admin.repository.{CertificateRepository, KafkaClusterRepository, OrganizationRepository, UserOrganizationRepository, UserRepository}
import io.alrelin.audit.service.AuditLogService
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.{AmazonSecurity, EncryptedKafkaCluster, EncryptedKafkaConnectWithId, EncryptedKsqlDBWithId, KafkaCluster, KafkaConnect, KafkaConnectValues, KafkaConnectWithId, KafkaConnectWithoutLabel, KsqlDB, KsqlDBWithId, Monitoring, SchemaRegistry}
import io.alrelin.core.domain.clusters.values
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.kafkacluster.KafkaClusterForCli
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.libs.primitives.prelude.types.UserId
import zio.prelude.*
import zio.{IO, UIO, URLayer, ZIO, ZLayer}

/**
 * Repositories hold only encrypted clusters; every value leaving this class goes through
 * `decryptCluster`, and a decryption failure is turned into a defect with `orDie` rather than a
 * typed error.
 */
final class KafkaClusterServiceLive(
    usersRepo: UserRepository,
    organizationsRepo: OrganizationRepository,
    userOrganizationsRepo: UserOrganizationRepository,
    clustersRepo: KafkaClusterRepository,
    certificatesRepository: CertificateRepository,
    platformPermissionsService: PlatformPermissionService,
    encryption: EncryptionClient,
    auditLogService: AuditLogService,
    rbacService: RbacService
) extends KafkaClusterService {

  import KafkaClusterService.*
  import io.alrelin.admin.service.EncryptionUtils.*
  import io.alrelin.auditlog.domain.*

  /**
   * Steps run in a fixed order: slug uniqueness check, organization check, encryption, repository
   * insert, permission registration, then audit. The permission step uses the ids of the stored
   * record, so it must come after the insert.
   */
  override def create(
      id: Option[values.ClusterId],
      apiCaller: ApiCaller,
      name: values.ClusterName,
      bootstrapServers: values.BootstrapServers,
      properties: Option[values.KafkaClusterProperties],
      color: Option[values.Color],
      icon: Option[values.Icon],
      schemaRegistry: Option[SchemaRegistry],
      kafkaConnects: Set[KafkaConnectWithId],
      ignoreUntrustedCertificate: Boolean,
      accessCert: Option[values.KafkaAccessCertPem],
      accessKey: Option[values.KafkaAccessKeyPem],
      monitoring: SubConfiguration[Monitoring],
      clusterSlug: Option[values.ClusterSlug],
      amazonSecurity: Option[AmazonSecurity],
      isIndexingEnabled: Boolean,
      kafkaFlavor: Option[KafkaFlavor],
      ksqlDBs: Set[KsqlDBWithId],
      labels: Map[LabelKey, String] = Map.empty
  ): IO[KafkaClusterService.Error, KafkaCluster] = {
    for {
      // The set is deduplicated by slug and the sizes are compared, because distinct connects may
      // still share a slug. For example, connects A and B both with slug "x" map to {"x"}, so 1 !=
      // 2 and the request fails before anything is written.
      _ <- ZIO
        .when(kafkaConnects.map(_.slug.value).size != kafkaConnects.size)(
          ZIO.fail(DuplicateKafkaConnectSlugsInRequest("Kafka connect slug must be unique"))
        )
      // Only existence matters here; the organization value itself is discarded.
      _ <- getOrganization(apiCaller.organizationId)
        .someOrFail(NotFound(s"Organization ${apiCaller.organizationId} not found."))

      // A slug is drawn on every call, even when `clusterSlug` is supplied; it is used only
      // through the `getOrElse` below.
      clusterSlugIfMissing <- values.ClusterSlug.zioRandom

      // Encryption errors are not part of this service's error type, so `orDie` makes them
      // defects.
      encryptedCreateClusterRequest <- encryptCreateRequest(encryption)(
        id,
        apiCaller.organizationId,
        name,
        bootstrapServers,
        properties,
        color,
        icon,
        schemaRegistry,
        kafkaConnects,
        ignoreUntrustedCertificate,
        accessCert,
        accessKey,
        monitoring,
        clusterSlug.getOrElse(clusterSlugIfMissing),
        amazonSecurity,
        isIndexingEnabled,
        kafkaFlavor,
        ksqlDBs,
        labels
      ).orDie

      // The repository's slug conflict becomes the typed `KafkaConnectSlugUnique` error for the
      // caller. Every other repository error is logged and then escalated to a defect.
      encryptedCluster <- clustersRepo
        .create(encryptedCreateClusterRequest)
        .flatMapError {
          case e @ KafkaConnectSlugAlreadyExists =>
            val msg =
              s"A conflict appeared with the slug of the provided Kafka connect: ${encryptedCreateClusterRequest.kafkaConnects.map(_.slug).mkString(", ")}"
            ZIO.logInfo(msg) as KafkaConnectSlugUnique(msg)
          case e =>
            ZIO.logThrowable(s"Cannot create cluster $name: ${e.getMessage}", e) *>
              ZIO.die(e)
        }
      // Registers the cluster and each of its Kafka connect ids under the organization's realm. A
      // failure here is logged and becomes a defect; the repository row written above stays in
      // place within this method.
      _ <- platformPermissionsService
        .createCluster(
          realm(apiCaller.organizationId),
          encryptedCluster.id,
          encryptedCluster.kafkaConnects.map(_.id)
        )
        .tapError(e =>
          ZIO.logThrowable(
            s"Cannot create cluster $name as a resource in permission system: ${e.getMessage}",
            e
          )
        )
        .orDie
      // The decrypted form is what both the return value and the audit payload are built from.
      cluster <- ZIO.fromEither(decryptCluster(encryption)(encryptedCluster)).orDie

      // Audit logging is best effort: `catchAll` logs any failure, so the create still succeeds
      // and returns the cluster.
      _ <- auditLogService
        .create(
          CreateEvent(
            eventType = EventType.Admin.Cluster.Created,
            message = "Cluster created",
            service = Service.AdminPortal,
            organizationId = apiCaller.organizationId,
            userEmail = apiCaller.auditLogEmail,
            resourceId = ResourceId.Admin.Cluster(cluster.id),
            tags = List.empty,
            context = Some(kafkaClusterAuditLogPayload(cluster))
          )
        )
        .catchAll(error =>
          ZIO.logThrowable(
            s"Unable to register in audit log event about cluster creation for cluster ${cluster.clusterSlug}",
            error
          )
        )
    } yield cluster
  }

  /**
   * Builds the audit context from name, bootstrap servers, slug, schema registry and connect
   * name/id/url only. Properties, access certificate, access key and the other fields of the
   * cluster are not copied into it.
   */
  private def kafkaClusterAuditLogPayload(cluster: KafkaCluster): Json =
    Json.obj(
      "name"             := cluster.name.value,
      "bootstrapServers" := cluster.bootstrapServers,
      "clusterSlug"      := cluster.clusterSlug,
      "schemaRegistry" := cluster.schemaRegistry.map { schemaRegistry =>
        // `id` is always present; the remaining keys depend on the registry kind, so a
        // Confluent-like registry yields id/type/url and a Glue one yields
        // id/type/region/registryName.
        Json.obj(
          (List(
            "id" := schemaRegistry.id.toString
          ) ++ (schemaRegistry.schemaRegistry match {
            case confluent: SchemaRegistry.ConfluentLike =>
              List(
                "type" := "confluent",
                "url"  := confluent.url.value
              )
            case glue: SchemaRegistry.Glue =>
              List(
                "type"         := "glue",
                "region"       := glue.region.value,
                "registryName" := glue.registryName.map(_.value)
              )
          })): _*
        )
      },
      "kafkaConnect" := cluster.kafkaConnects.map { kafkaConnect =>
        // One object per connect, giving a JSON array built from the cluster's connect set.
        Json.obj(
          "name" := kafkaConnect.name.value,
          "id"   := kafkaConnect.id.toString,
          "url"  := kafkaConnect.url.value
        )
      }
    )

  /**
   * Shared implementation behind every update path. `KeepPrevious` for connects, indexing, ksqlDBs
   * or labels is passed through to `encryptUpdateRequest` and the repository unchanged. The other
   * fields are always given explicitly.
   */
  private def update(
      apiCaller: ApiCaller,
      id: values.ClusterId,
      name: values.ClusterName,
      bootstrapServers: values.BootstrapServers,
      properties: Option[values.KafkaClusterProperties],
      color: Option[values.Color],
      icon: Option[values.Icon],
      schemaRegistry: Option[SchemaRegistry],
      kafkaConnects: UpdateKafkaClusterRequest.ModifyOrKeepPrevious[Set[KafkaConnectWithId]],
      ignoreUntrustedCertificate: Boolean,
      accessCert: Option[values.KafkaAccessCertPem],
      accessKey: Option[values.KafkaAccessKeyPem],
      monitoring: SubConfiguration[Monitoring],
      amazonSecurity: Option[AmazonSecurity],
      isIndexingEnabled: UpdateKafkaClusterRequest.ModifyOrKeepPrevious[Boolean],
      kafkaFlavor: Option[KafkaFlavor],
      ksqlDBs: UpdateKafkaClusterRequest.ModifyOrKeepPrevious[Set[KsqlDBWithId]],
      labels: UpdateKafkaClusterRequest.ModifyOrKeepPrevious[Map[LabelKey, String]]
  ): IO[KafkaClusterService.Error, KafkaCluster] = {
    for {
      // The slug uniqueness check applies only when connects are being replaced; `KeepPrevious`
      // sends nothing new to check.
      _ <- ZIO
        .when(kafkaConnects match {
          case UpdateKafkaClusterRequest.ModifyOrKeepPrevious.KeepPrevious => false
          case UpdateKafkaClusterRequest.ModifyOrKeepPrevious.Modify(newKafkaConnects) =>
            newKafkaConnects.map(_.slug.value).size != newKafkaConnects.size
        })(
          ZIO.fail(DuplicateKafkaConnectSlugsInRequest("Kafka connect slug must be unique"))
        )
      _ <- getOrganization(apiCaller.organizationId)
        .someOrFail(NotFound(s"Organization ${apiCaller.organizationId} not found."))
      updateKafkaClusterRequest <- encryptUpdateRequest(encryption)(
        id,
        apiCaller.organizationId,
        name,
        bootstrapServers,
        properties,
        color,
        icon,
        schemaRegistry,
        kafkaConnects,
        ignoreUntrustedCertificate,
        accessCert,
        accessKey,
        monitoring,
        amazonSecurity,
        isIndexingEnabled,
        kafkaFlavor,
        ksqlDBs,
        labels
      ).orDie

      // The repository returns `None` when no cluster has this id, which becomes `NotFound`; a
      // found cluster is decrypted before use.
      cluster <- clustersRepo
        .update(updateKafkaClusterRequest)
        .flatMapError {
          // A slug conflict is only expected when new connects were sent; with `KeepPrevious`, a
          // conflict on the untouched slugs is treated as unexpected by throwing instead of
          // returning a typed error.
          case KafkaConnectSlugAlreadyExists =>
            kafkaConnects match {
              case UpdateKafkaClusterRequest.ModifyOrKeepPrevious.KeepPrevious =>
                throw new RuntimeException("Slug conflict when keeping old slugs")
              case UpdateKafkaClusterRequest.ModifyOrKeepPrevious.Modify(value) =>
                val slugs = value.map(_.slug).mkString(", ")
                val msg   = s"A conflict appeared with the slug of the provided Kafka connect: $slugs"
                ZIO.logInfo(msg) as KafkaConnectSlugUnique(msg)
            }

          case e =>
            val errorMessage = s"Cannot update cluster $name: ${e.getMessage}"
            ZIO.logThrowable(errorMessage, e) *> ZIO.die(e)
        }
        .someOrFail(NotFound(s"Cluster $name not found"))
        .flatMap(cluster => ZIO.fromEither(decryptCluster(encryption)(cluster)).orDie)
      // Same best-effort audit as in `create`: failures are logged and never fail the update.
      _ <- auditLogService
        .create(
          CreateEvent(
            eventType = EventType.Admin.Cluster.Updated,
            message = "Cluster updated",
            service = Service.AdminPortal,
            organizationId = apiCaller.organizationId,
            userEmail = apiCaller.auditLogEmail,
            resourceId = ResourceId.Admin.Cluster(cluster.id),
            tags = List.empty,
            context = Some(kafkaClusterAuditLogPayload(cluster))
          )
        )
        .catchAll(error =>
          ZIO.logThrowable(
            s"Unable to register in audit log about updating cluster for cluster ${cluster.clusterSlug}",
            error
          )
        )
    } yield cluster
  }

  /**
   * Full-replacement overload: connects, indexing flag and ksqlDBs are wrapped in `Modify`, while
   * labels are always `KeepPrevious`. Labels therefore never change through this entry point.
   */
  override def update(
      apiCaller: ApiCaller,
      id: values.ClusterId,
      name: values.ClusterName,
      bootstrapServers: values.BootstrapServers,
      properties: Option[values.KafkaClusterProperties],
      color: Option[values.Color],
      icon: Option[values.Icon],
      schemaRegistry: Option[SchemaRegistry],
      kafkaConnects: Set[KafkaConnectWithId],
      ignoreUntrustedCertificate: Boolean,
      accessCert: Option[values.KafkaAccessCertPem],
      accessKey: Option[values.KafkaAccessKeyPem],
      monitoring: SubConfiguration[Monitoring],
      amazonSecurity: Option[AmazonSecurity],
      isIndexingEnabled: Boolean,
      kafkaFlavor: Option[KafkaFlavor],
      ksqlDBs: Set[KsqlDBWithId]
  ): IO[KafkaClusterService.Error, KafkaCluster] = {
    import UpdateKafkaClusterRequest.ModifyOrKeepPrevious.Modify
    import UpdateKafkaClusterRequest.ModifyOrKeepPrevious.KeepPrevious
    update(
      apiCaller = apiCaller,
      id = id,
      name = name,
      bootstrapServers = bootstrapServers,
      properties = properties,
      color = color,
      icon = icon,
      schemaRegistry = schemaRegistry,
      kafkaConnects = Modify(kafkaConnects),
      ignoreUntrustedCertificate = ignoreUntrustedCertificate,
      accessCert = accessCert,
      accessKey = accessKey,
      monitoring = monitoring,
      amazonSecurity = amazonSecurity,
      isIndexingEnabled = Modify(isIndexingEnabled),
      kafkaFlavor = kafkaFlavor,
      ksqlDBs = Modify(ksqlDBs),
      labels = KeepPrevious
    )
  }

  /**
   * Creates the cluster when no cluster has the slug derived from the CLI name, otherwise updates
   * it. With `dryMode`, nothing is written, but the same result is still computed from the lookup,
   * so a dry run reports Created, Updated or NotChanged as a real run would.
   */
  override def selfServeUpsert(
      apiCaller: ApiCaller,
      kafkaCluster: KafkaClusterForCli,
      dryMode: Boolean
  ): IO[KafkaClusterService.Error, UpsertResult] = {
    // The slug is derived from the CLI resource name, not the display name, so renaming the
    // display name keeps targeting the same cluster.
    val clusterSlug    = values.ClusterSlug.fromResourceName(kafkaCluster.name)
    // Only editable labels from the CLI input are stored, on both the create and update branches.
    val editableLabels = LabelKey.editableLabels(kafkaCluster.labels)

    for {
      // The existing cluster is decrypted because both `monitoring` and the comparison at the end
      // need plaintext values.
      optCluster <- clustersRepo
        .findByClusterSlug(apiCaller.organizationId, clusterSlug)
        .flatMap(optCluster =>
          ZIO.foreach(optCluster) { encryptedCluster =>
            ZIO.fromEither(decryptCluster(encryption)(encryptedCluster))
          }
        )
        .orDie

      // An empty property map becomes `None` rather than an empty `KafkaClusterProperties`.
      kafkaClusterProperties = Option
        .when(kafkaCluster.properties.nonEmpty) {
          values.KafkaClusterProperties.fromMap(kafkaCluster.properties)
        }

      _ <- (optCluster match {
        case None =>
          // A CLI-created cluster starts with no connects and no ksqlDBs. Monitoring is enabled
          // with all three flags true and indexing is on.
          create(
            id = None,
            apiCaller = apiCaller,
            name = kafkaCluster.displayName,
            bootstrapServers = kafkaCluster.bootstrapServers,
            properties = kafkaClusterProperties,
            color = kafkaCluster.color,
            icon = kafkaCluster.icon,
            schemaRegistry = kafkaCluster.schemaRegistry,
            kafkaConnects = Set.empty,
            ignoreUntrustedCertificate = kafkaCluster.ignoreUntrustedCertificate,
            accessCert = None,
            accessKey = None,
            monitoring = SubConfiguration.Enabled(Monitoring(true, true, true)),
            clusterSlug = Some(clusterSlug),
            amazonSecurity = None,
            isIndexingEnabled = true,
            kafkaFlavor = kafkaCluster.kafkaFlavor,
            ksqlDBs = Set.empty,
            labels = editableLabels
          )
        // Connects, indexing and ksqlDBs are kept as stored; labels are replaced by the editable
        // labels, and monitoring is carried over from the existing cluster.
        case Some(cluster) =>
          update(
            apiCaller = apiCaller,
            id = cluster.id,
            name = kafkaCluster.displayName,
            bootstrapServers = kafkaCluster.bootstrapServers,
            properties = kafkaClusterProperties,
            color = kafkaCluster.color,
            icon = kafkaCluster.icon,
            schemaRegistry = kafkaCluster.schemaRegistry,
            kafkaConnects = UpdateKafkaClusterRequest.ModifyOrKeepPrevious.KeepPrevious,
            ignoreUntrustedCertificate = kafkaCluster.ignoreUntrustedCertificate,
            accessCert = None,
            accessKey = None,
            monitoring = cluster.monitoring,
            amazonSecurity = None,
            isIndexingEnabled = UpdateKafkaClusterRequest.ModifyOrKeepPrevious.KeepPrevious,
            kafkaFlavor = kafkaCluster.kafkaFlavor,
            ksqlDBs = UpdateKafkaClusterRequest.ModifyOrKeepPrevious.KeepPrevious,
            labels = UpdateKafkaClusterRequest.ModifyOrKeepPrevious.Modify(editableLabels)
          )
      }).unless(dryMode)
      // The existing cluster is converted back to the CLI form so it can be compared field by
      // field with the request.
      oldCluster <- ZIO.foreach(optCluster) { cluster =>
        KafkaClusterForCli.fromKafka(cluster)
      }
    } yield oldCluster match
      case None             => UpsertResult.Created
      // Equality is against the cluster as it was before any write, so an unchanged request gives
      // NotChanged even though an update call was issued.
      case Some(oldCluster) => if (oldCluster == kafkaCluster) UpsertResult.NotChanged else UpsertResult.Updated
  }

  /**
   * Upserts by slug from full cluster values; any labels carried by the incoming connects are
   * discarded. On create, fresh ids are generated. On update, ids are reused by matching slug for
   * connects and name for ksqlDBs. Cluster labels are empty on create and untouched on update,
   * since the full-update overload keeps previous labels.
   */
  def upsert(
      apiCaller: ApiCaller,
      clusterSlug: values.ClusterSlug,
      name: values.ClusterName,
      bootstrapServers: values.BootstrapServers,
      properties: Option[values.KafkaClusterProperties],
      color: Option[values.Color],
      icon: Option[values.Icon],
      schemaRegistry: Option[SchemaRegistry],
      kafkaConnects: Set[KafkaConnectWithoutLabel],
      ignoreUntrustedCertificate: Boolean,
      accessCert: Option[values.KafkaAccessCertPem],
      accessKey: Option[values.KafkaAccessKeyPem],
      amazonSecurity: Option[AmazonSecurity],
      isIndexingEnabled: Boolean,
      kafkaFlavor: Option[KafkaFlavor],
      ksqlDBs: Set[KsqlDB]
  ): IO[KafkaClusterService.Error, KafkaCluster] = {
    // Every connect gets a new random id; used only when no cluster exists yet.
    def generateKafkaConnectIds(kafkaConnects: Set[KafkaConnect]): IO[Nothing, Set[KafkaConnectWithId]] =
      ZIO.foreach(kafkaConnects) { kafkaConnect =>
        KafkaConnectValues.KafkaConnectId.random.map(kafkaConnect.withId)
      }

    def generateKsqlDBIds(ksqlDBs: Set[KsqlDB]): IO[Nothing, Set[KsqlDBWithId]] =
      ZIO.foreach(ksqlDBs) { ksqlDB =>
        KsqlDB.KsqlDBId.random.map(ksqlDB.withId)
      }

    // Reuse the ids (and labels) of existing Kafka connects with the same slug
    def syncKafkaConnectIds(
        existingKafkaConnects: Set[EncryptedKafkaConnectWithId],
        kafkaConnects: Set[KafkaConnect]
    ): IO[Nothing, Set[KafkaConnectWithId]] =
      // Example: if the stored connects include slug "conn-a" with id X and labels L, an incoming
      // "conn-a" becomes id X with labels L, while an incoming "conn-b" gets a random id and no
      // labels.
      ZIO.foreach(kafkaConnects) { kafkaConnect =>
        existingKafkaConnects
          .find(_.slug == kafkaConnect.slug)
          .fold(ifEmpty = KafkaConnectValues.KafkaConnectId.random.map(kafkaConnect.withId)) { existingKafkaConnect =>
            ZIO.succeed {
              kafkaConnect.withId(existingKafkaConnect.id).copy(labels = existingKafkaConnect.labels)
            }
          }
      }
    // Reuse the ids of existing ksqlDBs with the same name
    def syncKsqlDbIds(
        existingKsqlDBs: Set[EncryptedKsqlDBWithId],
        ksqlDBs: Set[KsqlDB]
    ): IO[Nothing, Set[KsqlDBWithId]] =
      // Matching is by name, so renaming a ksqlDB gives it a new random id instead of keeping the
      // old one.
      ZIO.foreach(ksqlDBs) { ksqlDB =>
        existingKsqlDBs
          .find(_.name == ksqlDB.name)
          .fold(ifEmpty = KsqlDB.KsqlDBId.random.map(ksqlDB.withId)) { existingKsqlDB =>
            ZIO.succeed(ksqlDB.withId(existingKsqlDB.id))
          }
      }
    for {
      // The stored cluster is used still encrypted: only ids, labels, slugs, names and monitoring
      // are read from it.
      cluster <- clustersRepo
        .findByClusterSlug(apiCaller.organizationId, clusterSlug)
        .flatMap {
          case None =>
            for {
              // Incoming labels are cleared before ids are assigned, so new connects start
              // unlabeled.
              newKafkaConnects <- generateKafkaConnectIds(kafkaConnects.map(_.withLabels(Map.empty)))
              newKsqlDBs       <- generateKsqlDBIds(ksqlDBs)
              cluster <- create(
                None,
                apiCaller,
                name,
                bootstrapServers,
                properties,
                color,
                icon,
                schemaRegistry,
                newKafkaConnects,
                ignoreUntrustedCertificate,
                accessCert,
                accessKey,
                SubConfiguration.Enabled(Monitoring(true, true, true)),
                Some(clusterSlug),
                amazonSecurity,
                isIndexingEnabled,
                kafkaFlavor,
                newKsqlDBs,
                Map.empty
              )
            } yield cluster

          case Some(cluster) =>
            for {
              // Cleared labels are replaced by the stored labels for connects whose slug already
              // exists.
              newKafkaConnects <- syncKafkaConnectIds(cluster.kafkaConnects, kafkaConnects.map(_.withLabels(Map.empty)))
              newKsqlDBs       <- syncKsqlDbIds(cluster.ksqlDBs, ksqlDBs)
              updatedCluster <- update(
                apiCaller,
                cluster.id,
                name,
                bootstrapServers,
                properties,
                color,
                icon,
                schemaRegistry,
                newKafkaConnects,
                ignoreUntrustedCertificate,
                accessCert,
                accessKey,
                cluster.monitoring,
                amazonSecurity,
                isIndexingEnabled,
                kafkaFlavor,
                newKsqlDBs
              )
            } yield updatedCluster
        }

    } yield cluster
  }

  /**
   * Both delete overloads share `deleteCluster`, differing only in which side of the `Either` they
   * fill.
   */
  override def delete(id: values.ClusterId, apiCaller: ApiCaller): IO[KafkaClusterService.Error, Unit] =
    deleteCluster(Left(id), apiCaller)

  override def delete(id: values.ClusterSlug, apiCaller: ApiCaller): IO[KafkaClusterService.Error, Unit] =
    deleteCluster(Right(id), apiCaller)

  /**
   * Organization existence is checked alongside the lookup; see `getCluster`.
   */
  override def get(id: values.ClusterId, organizationId: OrganizationId): IO[KafkaClusterService.Error, KafkaCluster] =
    getCluster(Left(id), organizationId)

  /**
   * The user and membership check runs in parallel with the cluster lookup. The RBAC check is made
   * on the encrypted cluster, and decryption happens only when access is granted.
   */
  override def get(
      id: values.ClusterId,
      email: Email,
      organizationId: OrganizationId
  ): IO[KafkaClusterService.Error, KafkaCluster] = {
    val fetchUser = validateAndGetUserInOrganization(email, organizationId)
    val fetchCluster = clustersRepo
      .find(id)
      .someOrFail(NotFound(s"Cluster $id not found"))

    def decryptedCluster(cluster: EncryptedKafkaCluster): IO[KafkaClusterService.Error, KafkaCluster] =
      ZIO.fromEither(decryptCluster(encryption)(cluster)).orDie

    for {
      (_, organisation, encryptedCluster) <- fetchUser <&> fetchCluster
      isAccessibleCluster <- rbacService.isAccessibleToUser(organisation, email)(encryptedCluster)
      cluster <-
        if (isAccessibleCluster) decryptedCluster(encryptedCluster)
        else
          // A user without access gets the same `NotFound` kind of error as for a missing cluster,
          // with the reason only written to the log.
          ZIO.logInfo(s"User is not authorized to access cluster $id in organization $organizationId") *> ZIO.fail(
            NotFound(s"Cluster $id in organization $organizationId not found")
          )
    } yield cluster
  }

  override def get(
      clusterSlug: values.ClusterSlug,
      organizationId: OrganizationId
  ): IO[KafkaClusterService.Error, KafkaCluster] = {
    getCluster(Right(clusterSlug), organizationId)
  }

  /**
   * Looks the cluster up by id alone, with no organization or user check.
   */
  override def getById(id: values.ClusterId): IO[KafkaClusterService.Error, KafkaCluster] = for {
    clusterEncrypted <- clustersRepo
      .find(id)
      .someOrFail(NotFound(s"Cluster $id not found"))
    decryptedCluster <- ZIO.fromEither(decryptCluster(encryption)(clusterEncrypted)).orDie
  } yield decryptedCluster

  override def listClusters(filter: KafkaClusterRepository.ListClustersFilter): IO[Error, List[KafkaCluster]] =
    for {
      encryptedClusters <- clustersRepo.listClusters(filter)
      // `forEach` over `Either` turns the list of decryptions into one result, so a single cluster
      // that fails to decrypt makes the whole call die.
      clusters          <- ZIO.fromEither(encryptedClusters.forEach(decryptCluster(encryption)(_))).orDie
    } yield clusters

  /**
   * Membership is validated first, then the candidate list is narrowed to zero or one cluster when
   * a slug is given, filtered by RBAC for the user, and decrypted.
   */
  override def listClusterVisibleByUser(
      email: Email,
      organizationId: OrganizationId,
      clusterSlug: Option[values.ClusterSlug]
  ): IO[KafkaClusterService.Error, List[KafkaCluster]] = {
    for {
      (user, organisation) <- validateAndGetUserInOrganization(
        email,
        organizationId
      )
      encryptedClusters <- clusterSlug match {
        case None      => clustersRepo.listOrganizationCluster(organizationId)
        case Some(clusterSlug) => clustersRepo.findByClusterSlug(organizationId, clusterSlug).map(_.toList)
      }

      // RBAC is applied to encrypted records so that clusters the user cannot see are never
      // decrypted.
      accessibleEncryptedClusters <- rbacService.accessibleToUserClusters(organisation, user.email)(encryptedClusters)
      decryptedClusters <- ZIO.fromEither(accessibleEncryptedClusters.forEach(decryptCluster(encryption)(_))).orDie
    } yield decryptedClusters
  }

  /**
   * Unlike the email variant, there is no user or membership check here; access rests only on the
   * RBAC filter for the caller.
   */
  override def listClusterVisibleByCaller(
      caller: ApiCaller,
      organizationId: OrganizationId,
      clusterSlug: Option[values.ClusterSlug]
  ): IO[KafkaClusterService.Error, List[KafkaCluster]] = (for {
    encryptedClusters <- clusterSlug match
      case None              => clustersRepo.listOrganizationCluster(organizationId)
      case Some(clusterSlug) => clustersRepo.findByClusterSlug(organizationId, clusterSlug).map(_.toList)
    accessibleEncryptedClusters <- rbacService.accessibleToUserClusters(organizationId, caller)(encryptedClusters)
    decryptedClusters <- ZIO.fromEither(accessibleEncryptedClusters.forEach(decryptCluster(encryption)(_))).orDie
  } yield decryptedClusters)

  /**
   * Either branch yields an optional cluster, so `someOrFail` covers both. Lookup by id goes
   * through `find(clusterId)` without `organizationId`; lookup by slug is scoped to the
   * organization.
   */
  private def getCluster(
      id: Either[values.ClusterId, values.ClusterSlug],
      organizationId: OrganizationId
  ): IO[KafkaClusterService.Error, KafkaCluster] = {
    val checkOrganisation = getOrganization(organizationId)
      .someOrFail(NotFound(s"Organization $organizationId not found"))
      .unit

    // `id.fold(identity, identity)` picks whichever of id or slug was given, for the error
    // message.
    val fetchCluster = (id fold (
      clusterId => clustersRepo.find(clusterId),
      clusterSlug => clustersRepo.findByClusterSlug(organizationId, clusterSlug)
    )).someOrFail(NotFound(s"Could not find cluster ${id.fold(identity, identity)}"))

    for {
      // Runs the organization check and the fetch in parallel; zipping the Unit check with the
      // cluster leaves just the cluster.
      encryptedCluster <- checkOrganisation <&> fetchCluster
      cluster          <- ZIO.fromEither(decryptCluster(encryption)(encryptedCluster)).orDie
    } yield cluster
  }

  /**
   * Order is organization check, lookup, repository delete, permission removal, then best-effort
   * audit. The cluster is resolved first so that deletion by slug still works with an id.
   */
  private def deleteCluster(
      clusterIdOrClusterSlug: Either[values.ClusterId, values.ClusterSlug],
      apiCaller: ApiCaller
  ): IO[KafkaClusterService.Error, Unit] =
    getOrganization(apiCaller.organizationId)
      .someOrFail(KafkaClusterService.NotFound(s"Organization ${apiCaller.organizationId} not found."))
      .flatMap { organization =>
        for {
          cluster   <- getCluster(clusterIdOrClusterSlug, apiCaller.organizationId)
          clusterId = cluster.id
          isDeleted <- clustersRepo.delete(clusterId)
          // The repository reports `false` when nothing was removed, for example if the row
          // vanished between lookup and delete, and this is reported as `NotFound`.
          _         <- ZIO.fail(KafkaClusterService.NotFound(s"Could not find cluster ${cluster.clusterSlug}")).unless(isDeleted)
          // Permission-system failures are logged and become defects after the repository row is
          // already gone.
          _ <- platformPermissionsService
            .deleteCluster(Organization.realm(apiCaller.organizationId), clusterId)
            .tapError(e =>
              ZIO.logThrowable(
                s"Cannot delete cluster ${cluster.clusterSlug} as a resource from permission system: ${e.getMessage}",
                e
              )
            )
            .orDie
          // No context payload is attached for deletions; only the resource id identifies the
          // cluster.
          _ <- auditLogService
            .create(
              CreateEvent(
                eventType = EventType.Admin.Cluster.Deleted,
                message = "Cluster deleted",
                service = Service.AdminPortal,
                organizationId = apiCaller.organizationId,
                userEmail = apiCaller.auditLogEmail,
                resourceId = ResourceId.Admin.Cluster(clusterId),
                tags = List.empty,
                context = None
              )
            )
            .catchAll(error =>
              ZIO.logThrowable(
                s"Unable to register in audit log event about deleting cluster $clusterId",
                error
              )
            )
        } yield ()
      }

  override def listOrganizationClusters(
      organizationId: OrganizationId
  ): IO[KafkaClusterService.Error, List[KafkaCluster]] = {
    // Unlike `getCluster`, a missing organization is also logged at error level before failing.
    val checkOrganisation = getOrganization(organizationId)
      .someOrElseZIO {
        val errorMessage = s"Organization with id $organizationId is not found"
        ZIO.logError(errorMessage) *>
          ZIO.fail(NotFound(errorMessage))
      }
      .unit

    val fetchClusters = clustersRepo.listOrganizationCluster(organizationId)

    for {
      // The organization check and the listing run in parallel; a missing organization fails the
      // call even though the listing may have succeeded.
      encryptedClusters <- checkOrganisation <&> fetchClusters
      clusters          <- ZIO.fromEither(encryptedClusters.forEach(decryptCluster(encryption)(_))).orDie
    } yield clusters
  }

  private def getOrganization(organizationId: OrganizationId): IO[Error, Option[Organization]] =
    organizationsRepo.find(organizationId)

  private def getUserOrganization(organizationId: OrganizationId, userId: UserId): UIO[Option[UserOrganization]] =
    userOrganizationsRepo.find(organizationId, userId)

  /**
   * Each of the three failures (unknown email, unknown organization, not a member) returns the
   * same `NotAllowed` message; only the log line tells them apart.
   */
  private[service] def validateAndGetUserInOrganization(
      email: Email,
      organizationId: OrganizationId
  ): IO[KafkaClusterService.Error, (User, Organization)] = {
    val notAllowed = ZIO.fail(NotAllowed(s"User $email not found in organization $organizationId"))

    val fetchUser = usersRepo.findByEmail(email).someOrElseZIO {
      ZIO.logError(s"User with email $email is not found") *>
        notAllowed
    }
    val fetchOrganization = getOrganization(organizationId).someOrElseZIO {
      ZIO.logError(s"Organization with id $organizationId is not found") *>
        notAllowed
    }

    for {
      // User and organization lookups run in parallel; membership needs the user id, so it can
      // only run afterwards.
      res  <- fetchUser.zipPar(fetchOrganization)
      user = res._1
      _ <- getUserOrganization(organizationId, user.id).someOrElseZIO {
        ZIO.logError(s"User $email is not a member of organization $organizationId") *>
          notAllowed
      }
    } yield (user, res._2)
  }

  /**
   * Resolves the cluster through the organization-checked `get` and combines it with every
   * certificate stored for the organization.
   */
  override def getConnectionParams(
      id: values.ClusterId,
      organizationId: OrganizationId
  ): IO[KafkaClusterService.Error, BrokerConnectionParams] =
    for {
      cluster <- get(id = id, organizationId = organizationId)
      certs   <- certificatesRepository.findByOrganizationId(organizationId)
    } yield cluster.toBrokerConnectionParams(certs)
}

object KafkaClusterServiceLive {
  /**
   * `ZLayer.fromFunction` feeds the constructor's nine parameters from the environment by type.
   * `private[service]` limits direct use of this layer to the `service` package.
   */
  private[service] val privateLayer: URLayer[
    UserRepository & OrganizationRepository & UserOrganizationRepository & KafkaClusterRepository & EncryptionClient & PlatformPermissionService & PlatformLicenseService & AuditLogService & RbacService & CertificateRepository,
    KafkaClusterServiceLive
  ] = ZLayer.fromFunction(new KafkaClusterServiceLive(_, _, _, _, _, _, _, _, _))
}
