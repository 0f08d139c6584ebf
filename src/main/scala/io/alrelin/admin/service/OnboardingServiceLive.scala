package io.alrelin.admin.service

import io.alrelin.admin.repository.{OrganizationRepository, UserGroupRepository, UserRepository}
import io.alrelin.common.utils.Slugify
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.domain.onboarding.{OnboardingResult, OnboardingStatus}
import io.alrelin.core.service.password.PasswordHashingService
import zio.{IO, UIO, URLayer, ZIO, ZLayer}

final class OnboardingServiceLive(
    organizationRepository: OrganizationRepository,
    userRepository: UserRepository,
    userGroupRepository: UserGroupRepository,
    addUserToOrganizationService: AddUserToOrganizationService,
    passwordHashingService: PasswordHashingService,
    initializationService: InitializationService,
    organizationNameFromConfig: String
) extends OnboardingService {

  /**
   * Completed as soon as any organization's admin group has a user; with no organizations at all,
   * ZIO.exists yields false.
   */
  override def status: UIO[OnboardingStatus] =
    for {
      organizations <- organizationRepository.findAll()
      completed <- ZIO.exists(organizations)(organization =>
        userGroupRepository
          .usersOfAdminGroup(organization.id)
          // if there is at least one user in the admin group, the onboarding is completed
          .map(_.nonEmpty)
      )
    } yield OnboardingStatus(completed = completed)

  /**
   * A failure after the user is created deletes that user again, with its memberships, so a retry
   * with the same email starts over. The organization, once created, is kept and reused.
   */
  override def complete(result: OnboardingResult): IO[CompleteOnboardingError, Unit] = {
    for {
      _              <- status
        .filterOrFail(_.completed == false)(OnboardingAlreadyCompleted())
      // - If there is no existing organization, we create the first one
      // - If there is an existing organization, we use it
      organization   <- organizationRepository
        .findAll()
        .map(organizations => organizations.headOption)
        // If None, no organizations have been created, so we create the first one
        .someOrElseZIO(
          organizationRepository
            .create(Slugify.slugify(organizationNameFromConfig), organizationNameFromConfig)
            .mapError(error => OrganizationSlugAlreadyExists(error.slug))
        )
      // Hashed before the user is created, so only the hash is stored.
      hashedPassword <- passwordHashingService.hash(result.adminPassword)
      adminUser      <- userRepository
        .create(
          email = result.adminEmail,
          password = Some(hashedPassword),
          marketingOptIn = result.marketingOptIn
        )
        .mapError(error => EmailAlreadyExists(error.email))
      // Looks the user up by email, so it must run after the user is created.
      _              <- addUserToOrganizationService
        .addUserToOrganization(
          email = adminUser.email,
          organizationId = organization.id,
          isAdmin = true
        )
        .onError(_ => userRepository.delete(adminUser.id))
        .mapError(AddUserToOrganizationFailed.apply)
      // Runs last because it needs both the organization and the admin user.
      _              <- initializationService
        .initializeClusters(organization, adminUser)
        .onError(_ => userRepository.delete(adminUser.id))
        .mapError(ClusterInitializationFailed.apply)
    } yield ()
  }
}

object OnboardingServiceLive {

  def layer: URLayer[
    ConsoleConfig & OrganizationRepository & UserRepository & UserGroupRepository & AddUserToOrganizationService & PasswordHashingService & InitializationService,
    OnboardingServiceLive
  ] =
    // The organization name is read from config once, when the layer is built.
    ZLayer.fromZIO {
      for {
        consoleConfig                <- ZIO.service[ConsoleConfig]
        userRepository               <- ZIO.service[UserRepository]
        userGroupRepository          <- ZIO.service[UserGroupRepository]
        organizationRepository       <- ZIO.service[OrganizationRepository]
        addUserToOrganizationService <- ZIO.service[AddUserToOrganizationService]
        passwordHashingService       <- ZIO.service[PasswordHashingService]
        initializationService        <- ZIO.service[InitializationService]
      } yield new OnboardingServiceLive(
        organizationRepository = organizationRepository,
        userRepository = userRepository,
        userGroupRepository = userGroupRepository,
        addUserToOrganizationService = addUserToOrganizationService,
        passwordHashingService = passwordHashingService,
        initializationService = initializationService,
        organizationNameFromConfig = consoleConfig.organization
      )
    }

}
