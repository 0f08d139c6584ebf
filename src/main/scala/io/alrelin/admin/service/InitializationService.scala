/*
 * Defines the startup-initialization service as two effects: a whole-run setup and a
 * per-organization, per-user cluster setup. It offers two layer choices. One does nothing, and the
 * other builds an OnPremInitializationService from dependencies taken from the ZIO environment.
 * Callers pick the layer, and the implementation behind it decides what both effects do.
 */
package io.alrelin.admin.service

import io.alrelin.admin.domain.models.Organization
import io.alrelin.admin.domain.models.User
import io.alrelin.admin.repository.{OrganizationRepository, UserGroupRepository, UserRepository}
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.service.password.PasswordHashingService
import zio.{Task, ULayer, URLayer, ZIO, ZLayer}

trait InitializationService {
  def run: Task[Unit]
  def initializeClusters(organization: Organization, user: User): Task[Unit]
}

object InitializationService {
  final case class InitializationError(message: String) extends Throwable(message)

  /**
   * Both effects succeed at once with no side effects, and the layer needs no environment.
   */
  val noOp: ULayer[InitializationService] = ZLayer.succeed(
    new InitializationService {
      override def run: Task[Unit]                                                = ZIO.unit
      override def initializeClusters(organization: Organization, user: User): Task[Unit] = ZIO.unit
    }
  )

  val onPrem: URLayer[
    KafkaClusterService with OrganizationRepository with PlatformLicenseService with UserRepository with UserGroupRepository
      with ConsoleConfig with PasswordHashingService with AddUserToOrganizationService,
    InitializationService
  ] = ZLayer {
    // Each dependency is looked up once when the layer is built, so every call on the resulting
    // instance reuses the same service objects.
    for {
      kafkaClusterService          <- ZIO.service[KafkaClusterService]
      organizationRepository       <- ZIO.service[OrganizationRepository]
      userRepository               <- ZIO.service[UserRepository]
      userGroupRepository          <- ZIO.service[UserGroupRepository]
      config                       <- ZIO.service[ConsoleConfig]
      passwordHashingService       <- ZIO.service[PasswordHashingService]
      addUserToOrganizationService <- ZIO.service[AddUserToOrganizationService]
    } yield new OnPremInitializationService(
      kafkaClusterService,
      organizationRepository,
      userRepository,
      userGroupRepository,
      config,
      passwordHashingService,
      addUserToOrganizationService
    )
  }
}
