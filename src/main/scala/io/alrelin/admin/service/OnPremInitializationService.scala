/*
 * Brings an on-premises install in line with its console configuration at startup. `run` finds the
 * single organization or creates one, creates or updates the configured local users, and adds them
 * to that organization, with only the admin flagged as such. When an admin user is known, the
 * configured Kafka clusters are then created or updated in the admin's name. Clusters that already
 * exist have their Kafka Connect and ksqlDB entries merged with the configured ones, keeping
 * stored ids and labels where slugs match. Failures from these steps are logged and mapped to
 * `InitializationError`.
 */
package io.alrelin.admin.service

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.domain.models._
import io.alrelin.admin.service.InitializationService.InitializationError
import io.alrelin.admin.repository._
import io.alrelin.admin.repository.UserRepository.EmailAlreadyExists
import io.alrelin.common.utils.Slugify
import io.alrelin.config.admin.configs.{KafkaConnectConfig, KsqlDBConfig}
import io.alrelin.config.input.{ConsoleConfig, UserConfig}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.{KafkaConnectWithId, KsqlDBWithId, Monitoring}
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.cluster.KsqlDB.{KsqlDBId, KsqlDBSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.password.PasswordHashingService
import zio._
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.core.domain.clusters.values.ClusterSlug

import java.util.UUID

final class OnPremInitializationService(
    clusters: KafkaClusterService,
    organizations: OrganizationRepository,
    users: UserRepository,
    userGroupRepository: UserGroupRepository,
    consoleConfig: ConsoleConfig,
    passwordHashingService: PasswordHashingService,
    addUserToOrganizationService: AddUserToOrganizationService
) extends InitializationService {

  /**
   * The steps run in order, and each needs the result of the one before it: the organization id
   * for user sync and membership, and the admin user as the caller for cluster changes.
   */
  override def run: Task[Unit] =
    for {
      maybeOrg     <- findOrganization
      // `findOrganization` fails when two or more organizations exist, so creation happens only
      // when none exist at all.
      organization <- ZIO.succeed(maybeOrg).someOrElseZIO(createOrganization(consoleConfig.organization))
      (maybeAdminUser, otherUsers) <- syncLocalUsers(
        consoleConfig.admin,
        consoleConfig.auth.map(_.localUsers).getOrElse(Nil),
        organization.id
      )
      // The admin is added with the flag set to true and every other configured user with false,
      // in that order.
      _ <- maybeAdminUser
        .map(adminUser => addUserToOrganizationService.addUserToOrganization(adminUser.email, organization.id, true))
        .getOrElse(ZIO.unit)
      _ <- ZIO.foreachDiscard(otherUsers)(user =>
        addUserToOrganizationService.addUserToOrganization(user.email, organization.id, false)
      )
      // If the config names no admin and the admin group has no members, cluster initialization is
      // skipped entirely.
      _ <- maybeAdminUser.map(adminUser => initializeClusters(organization, adminUser)).getOrElse(ZIO.unit)
    } yield ()

  /**
   * Makes one configured local user match its config. An existing user gets its password re-hashed
   * and overwritten on every run; otherwise a new user is created with a hashed password.
   */
  private def syncLocalUser(userConfig: UserConfig): Task[User] = users.findByEmail(userConfig.email).flatMap {
    case Some(existingUser) =>
      for {
        _              <- ZIO.logDebug(s"Updating password of local user ${userConfig.email}")
        hashedPassword <- passwordHashingService.hash(userConfig.password)
        // The returned value is the user record read before the password update, not a reloaded
        // one.
        _              <- users.updatePassword(existingUser.id, Some(hashedPassword))
      } yield existingUser

    case None =>
      for {
        _              <- ZIO.logDebug(s"Creating local user ${userConfig.email}")
        hashedPassword <- passwordHashingService.hash(userConfig.password)
        newUser <- users
          .create(userConfig.email, Some(hashedPassword))
          .mapError { (error: EmailAlreadyExists) =>
            // An `EmailAlreadyExists` from `create` becomes an `InitializationError` that carries
            // the email.
            InitializationError(s"Can't create local user ${userConfig.email}: $error")
          }
      } yield newUser
  }

  /**
   * Returns the admin user, if any, and the synced non-admin users in config order. An empty local
   * user list yields an empty second element.
   */
  private def syncLocalUsers(
      adminUserConfig: Option[UserConfig],
      otherUserConfigs: List[UserConfig],
      organizationId: OrganizationId
  ): Task[(Option[User], List[User])] =
    for {
      // if no admin is provided in the config, we take any user of the admin group
      maybeAdmin <- adminUserConfig match {
        // A configured admin is synced like any local user, so its password is reset from config
        // each run.
        case Some(userConfig) => syncLocalUser(userConfig).map(Some(_))
        // Without a configured admin, the first member returned by `usersOfAdminGroup` is used. An
        // empty group gives None, which later skips cluster initialization.
        case None             => userGroupRepository.usersOfAdminGroup(organizationId).map(_.headOption.map(_.user))
      }
      // `ZIO.foreach` runs one sync at a time, so a failing user stops the remaining ones and
      // fails the whole sync.
      otherUsers <- ZIO.foreach(otherUserConfigs)(syncLocalUser)
    } yield (maybeAdmin, otherUsers)

  /**
   * Pairs each configured cluster with a stored cluster that has the same `clusterId`, creates the
   * unmatched ones and updates the matched ones. `user` is the API caller for every change.
   */
  override def initializeClusters(organization: Organization, user: User): Task[Unit] =
    for {
      _ <- ZIO.logInfo(s"Initializing clusters for organization ${organization.id} and user ${user.id}")
      clustersToInitialize = consoleConfig.clusters
      existingClusters <- clusters
        .listOrganizationClusters(organization.id)
        .flatMapError { e =>
          val message =
            s"Cannot get existing clusters for initialization of organization ${organization.id}: ${e.message}"
          ZIO.logError(message).as(InitializationError(message))
        }
      // For example, with configs A and B and only A stored, A goes to the update group with
      // Some(stored A) and B to the create group with None.
      clustersToInitializeWithMatchingCluster = clustersToInitialize.map(cluster =>
        (cluster, existingClusters.find(_.id == cluster.clusterId))
      )
      (clustersToCreate, clustersToUpdate) = clustersToInitializeWithMatchingCluster.partition(
        _._2.isEmpty
      )
      // Clusters are created one after another; the first failing create stops the rest and skips
      // every update.
      _ <- {
        ZIO.foreachDiscard(clustersToCreate) { case (config, _) =>
          // Slug choice: use the configured slug, else `config.id` if `ClusterSlug.make` accepts
          // it, else pass None to `create`.
          val clusterSlug: UIO[Option[ClusterSlug]] = config.clusterSlug match {
            case Some(clusterSlug) => ZIO.succeed(Some(clusterSlug))
            case None =>
              ClusterSlug.make(config.id.value).toEither match {
                // When the id is not a valid slug, only a warning is logged and None is passed on.
                case Left(_) =>
                  ZIO
                    .logWarning(
                      s"No technical id in config for cluster with id :${config.id}" +
                        s" and ${config.id} is not a technical id, a random technical id will be used"
                    )
                    .as(None)
                case Right(clusterSlug) =>
                  ZIO
                    .logDebug(s"No technical id in config for cluster with id :${config.id}, id will be used as technical id")
                    .as(Some(clusterSlug))
              }
          }
          clusterSlug.flatMap(clusterSlug =>
            clusters
              .create(
                id = Some(config.clusterId),
                apiCaller = ApiCaller.User(user.email, organization.id),
                name = config.name,
                bootstrapServers = config.bootstrapServers,
                properties = config.properties,
                color = config.color,
                icon = config.icon,
                schemaRegistry = config.schemaRegistry.map(_.toCore(config.clusterId).schemaRegistry),
                kafkaConnects = initializeKafkaConnectsFromConfig(config.kafkaConnects.getOrElse(Set.empty)),
                ignoreUntrustedCertificate = config.ignoreUntrustedCertificate,
                accessCert = config.accessCert,
                accessKey = config.accessKey,
                monitoring = SubConfiguration.Enabled[Monitoring](
                  Monitoring(config.coreMetrics, config.applicationMetrics, config.analysisMetrics)
                ),
                clusterSlug = clusterSlug,
                amazonSecurity = config.amazonSecurity,
                isIndexingEnabled = true,
                kafkaFlavor = config.kafkaFlavor,
                ksqlDBs = initializeKsqlDBsFromConfig(config.ksqlDBs.getOrElse(Set.empty))
              )
              .flatMapError { e =>
                val message = s"Cannot create cluster '${config.name}' for organization ${organization.id}: ${e.getMessage}"
                ZIO.logError(message).as(InitializationError(message))
              }
              .map(_ => ())
          )
        }
      }
      // The Option here is always defined, because `partition` put only matched pairs in this
      // group. The fold just unwraps it.
      _ <- ZIO.foreachDiscard(clustersToUpdate) { case (config, existingCluster) =>
        val kafkaConnect = syncKafkaConnectsOfExistingCluster(
          existingCluster.fold(Set.empty)(_.kafkaConnects),
          config.kafkaConnects.getOrElse(Set.empty)
        )

        (kafkaConnect zipPar syncKsqlDBsOfExistingCluster(
          existingCluster.fold(Set.empty)(_.ksqlDBs),
          config.ksqlDBs.getOrElse(Set.empty)
        )).flatMap { case (syncedKafkaConnects, syncedKsqlDBs) =>
          clusters
            .update(
              apiCaller = ApiCaller.User(user.email, organization.id),
              id = config.clusterId,
              name = config.name,
              bootstrapServers = config.bootstrapServers,
              properties = config.properties,
              color = config.color,
              icon = config.icon,
              schemaRegistry = config.schemaRegistry.map(_.toCore(config.clusterId).schemaRegistry),
              kafkaConnects = syncedKafkaConnects,
              ignoreUntrustedCertificate = config.ignoreUntrustedCertificate,
              accessCert = config.accessCert,
              accessKey = config.accessKey,
              monitoring = SubConfiguration.Enabled(
                Monitoring(config.coreMetrics, config.applicationMetrics, config.analysisMetrics)
              ),
              amazonSecurity = config.amazonSecurity,
              isIndexingEnabled = true,
              kafkaFlavor = config.kafkaFlavor,
              ksqlDBs = syncedKsqlDBs
            )
        }
          .flatMapError { e =>
            // An update failure is logged and stops the remaining updates, because
            // `foreachDiscard` is sequential.
            val message = s"Cannot update cluster '${config.name}' for organization ${organization.id}: ${e.getMessage}"
            ZIO.logError(message).as(InitializationError(message))
          }
      }
    } yield ()

  /**
   * Builds connect entries for a new cluster. Each slug comes from `config.id`, or `config.name`
   * when the id is absent. Each config passes `formatAndGenerateUniqueSlug` the slugs already
   * accumulated, so which config's slug is affected by earlier ones depends on the Set's iteration
   * order.
   */
  private def initializeKafkaConnectsFromConfig(configs: Set[KafkaConnectConfig]): Set[KafkaConnectWithId] =
    configs.foldLeft(Set.empty[KafkaConnectWithId])((kafkaConnects, config) => {
      // `NonEmptyString.unsafeFrom` throws if the slug helper returns an empty string.
      val slug = KafkaConnectSlug(
        NonEmptyString.unsafeFrom(
          Slugify.formatAndGenerateUniqueSlug(config.id.getOrElse(config.name).value, kafkaConnects.map(_.slug.value))
        )
      )
      kafkaConnects + KafkaConnectWithId(
        id = KafkaConnectId(UUID.randomUUID()),
        slug = slug,
        url = config.url,
        name = config.name,
        security = config.security,
        headers = config.headers,
        ignoreUntrustedCertificate = config.ignoreUntrustedCertificate,
        labels = Map.empty
      )
    })

  /**
   * Same construction as the Kafka Connect variant, but for ksqlDB entries, which carry no labels.
   * Each entry gets a random id.
   */
  private def initializeKsqlDBsFromConfig(configs: Set[KsqlDBConfig]): Set[KsqlDBWithId] =
    configs.foldLeft(Set.empty[KsqlDBWithId])((ksqlDBs, config) => {
      val slug = KsqlDBSlug(
        NonEmptyString.unsafeFrom(
          Slugify.formatAndGenerateUniqueSlug(config.id.getOrElse(config.name).value, ksqlDBs.map(_.slug.value))
        )
      )
      ksqlDBs + KsqlDBWithId(
        id = KsqlDBId(UUID.randomUUID()),
        slug = slug,
        url = config.url,
        name = config.name,
        security = config.security,
        headers = config.headers,
        ignoreUntrustedCertificate = config.ignoreUntrustedCertificate
      )
    })

  /**
   * Merges configured connects into a stored cluster's connects. Matching is by slug, so the
   * stored id and labels survive. Stored connects that match no config are kept rather than
   * dropped.
   */
  private def syncKafkaConnectsOfExistingCluster(
      existingKafkaConnects: Set[KafkaConnectWithId],
      kafkaConnectConfigs: Set[KafkaConnectConfig]
  ): UIO[Set[KafkaConnectWithId]] =
    // If any config lacks an id, the stored set is returned unchanged. This is also what lets the
    // `.get` below run only when every id is present.
    if (kafkaConnectConfigs.exists(_.id.isEmpty)) {
      ZIO.logWarning("Cannot sync Kafka connect clusters because at least one of them is missing an ID") *>
        ZIO.succeed(existingKafkaConnects)
    } else {
      ZIO
        .foldLeft(kafkaConnectConfigs)(Set.empty[KafkaConnectWithId]) { case (kafkaConnects, kafkaConnectConfig) =>
          val slug = KafkaConnectSlug(
            NonEmptyString.unsafeFrom(
              Slugify.formatAndGenerateUniqueSlug(kafkaConnectConfig.id.get.value, kafkaConnects.map(_.slug.value))
            )
          )

          // A match keeps the stored id and labels but takes url, name, security, headers and the
          // certificate flag from config.
          existingKafkaConnects.find(_.slug == slug) match {
            case Some(existingKafkaConnect) =>
              ZIO.succeed(
                kafkaConnects + KafkaConnectWithId(
                  id = existingKafkaConnect.id,
                  slug = slug,
                  url = kafkaConnectConfig.url,
                  name = kafkaConnectConfig.name,
                  security = kafkaConnectConfig.security,
                  headers = kafkaConnectConfig.headers,
                  ignoreUntrustedCertificate = kafkaConnectConfig.ignoreUntrustedCertificate,
                  labels = existingKafkaConnect.labels
                )
              )

            // A config whose slug matches no stored connect becomes a new entry with a random id
            // and no labels.
            case None =>
              ZIO.succeed(
                kafkaConnects + KafkaConnectWithId(
                  id = KafkaConnectId(UUID.randomUUID()),
                  slug = slug,
                  url = kafkaConnectConfig.url,
                  name = kafkaConnectConfig.name,
                  security = kafkaConnectConfig.security,
                  headers = kafkaConnectConfig.headers,
                  ignoreUntrustedCertificate = kafkaConnectConfig.ignoreUntrustedCertificate,
                  labels = Map.empty
                )
              )
          }
        }
        .map(updatedAndNewConnects =>
          updatedAndNewConnects ++ existingKafkaConnects.filter(c =>
            updatedAndNewConnects.forall(_.id != c.id)
          ) // Add back existing connects which were not in the config
        )
    }

  /**
   * Same merge as for Kafka Connect, applied to ksqlDB entries: slug match, stored id kept, and
   * unmatched stored entries retained.
   */
  private def syncKsqlDBsOfExistingCluster(
      existingsKsqlDBs: Set[KsqlDBWithId],
      ksqlDBConfigs: Set[KsqlDBConfig]
  ): UIO[Set[KsqlDBWithId]] =
    // A single config without an id makes the whole merge a no-op that keeps the stored entries.
    if (ksqlDBConfigs.exists(_.id.isEmpty)) {
      ZIO.logWarning("Cannot sync KSQLDB clusters because at least one of them is missing an ID") *>
        ZIO.succeed(existingsKsqlDBs)
    } else {
      ZIO
        .foldLeft(ksqlDBConfigs)(Set.empty[KsqlDBWithId]) { case (ksqlDBs, ksqlDBConfig) =>
          val slug = KsqlDBSlug(
            NonEmptyString.unsafeFrom(
              Slugify.formatAndGenerateUniqueSlug(ksqlDBConfig.id.get.value, ksqlDBs.map(_.slug.value))
            )
          )

          existingsKsqlDBs.find(_.slug == slug) match {
            case Some(existingKsqlDB) =>
              ZIO.succeed(
                ksqlDBs + KsqlDBWithId(
                  id = existingKsqlDB.id,
                  slug = slug,
                  url = ksqlDBConfig.url,
                  name = ksqlDBConfig.name,
                  security = ksqlDBConfig.security,
                  headers = ksqlDBConfig.headers,
                  ignoreUntrustedCertificate = ksqlDBConfig.ignoreUntrustedCertificate
                )
              )

            case None =>
              ZIO.succeed(
                ksqlDBs + KsqlDBWithId(
                  id = KsqlDBId(UUID.randomUUID()),
                  slug = slug,
                  url = ksqlDBConfig.url,
                  name = ksqlDBConfig.name,
                  security = ksqlDBConfig.security,
                  headers = ksqlDBConfig.headers,
                  ignoreUntrustedCertificate = ksqlDBConfig.ignoreUntrustedCertificate
                )
              )
          }
        }
        .map(updatedAndNewKsqlDBs =>
          updatedAndNewKsqlDBs ++ existingsKsqlDBs.filter(c => updatedAndNewKsqlDBs.forall(_.id != c.id))
        )
    }

  /**
   * Lists all organizations. Zero gives None, exactly one gives that organization, and two or more
   * is logged and fails with `InitializationError`.
   */
  private[service] def findOrganization: Task[Option[Organization]] =
    organizations.findAll().map(_.toList).flatMap {
      case Nil      => ZIO.succeed(None)
      case a :: Nil => ZIO.succeed(Some(a))
      case _ =>
        val msg = "More than one organizations found for initialization"
        ZIO.logError(msg) *> ZIO.fail(InitializationError(msg))
    }

  /**
   * The slug is derived from the display name with `Slugify.slugify`, and the raw name is stored
   * alongside it.
   */
  private[service] def createOrganization(organizationName: String): Task[Organization] =
    organizations.create(
      Slugify.slugify(organizationName),
      organizationName
    )
}
