package io.alrelin.admin.service

import io.alrelin.admin.domain.models.UserOrganization
import io.alrelin.admin.repository.{OrganizationRepository, UserOrganizationRepository, UserRepository}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.libs.primitives.prelude.types.UserId
import zio.{IO, ZIO, ZLayer}

trait DeletionService {

  /**
   * Delete a user according to an organization. It will:
   *   - delete the user if he only belongs to the organization
   *   - remove its membership to the said organization if it belongs to more than one organization
   *
   * @param user           email of the user
   * @param userId         identifier of the user
   * @param organizationId organization according to which the user will be delete
   * @return unit if everything goes well
   */
  def deleteUser(user: Email, userId: UserId, organizationId: OrganizationId, isAlrelin: Boolean = false): IO[DeletionService.Error, Unit]

  /**
   * Delete an organization according to its identifier.
   *
   * @param organizationId identifier of the organization
   * @return unit if everything goes well
   */
  def deleteOrganization(organizationId: OrganizationId): IO[DeletionService.Error, Unit]
}

object DeletionService {

  /**
   * The optional cause is passed as null when absent, which Throwable accepts.
   */
  sealed abstract class Error(message: String, throwable: Option[Throwable] = None)
      extends Throwable(message, throwable.orNull)

  object Error {
    final case class OrganizationShouldHaveAtLeastOneAdmin(organizationId: OrganizationId)
        extends Error(s"Could not make organization ${organizationId} having no admin")
    final case class OrganizationNotFound(organizationId: OrganizationId) extends Error(s"$organizationId Not Found")
    final case class UserNotFound(email: Email)                           extends Error(s"$email Not Found")
    final case class CannotDeleteOtherUser(who: Int, user: Int) extends Error(s"$who cannot delete $user")
    final case class UserNotMemberOfOrganization(userId: UserId, organizationId: OrganizationId)
        extends Error(s"User $userId is not a member of organization $organizationId")

  }

  def live = ZLayer(
    for {
      users              <- ZIO.service[UserRepository]
      usersOrganizations <- ZIO.service[UserOrganizationRepository]
      organizations      <- ZIO.service[OrganizationRepository]
    } yield DeletionServiceLive(
      users = users,
      usersOrganization = usersOrganizations,
      organizations = organizations
    )
  )
}

class DeletionServiceLive(
    users: UserRepository,
    usersOrganization: UserOrganizationRepository,
    organizations: OrganizationRepository
) extends DeletionService {

  override def deleteUser(
      user: Email,
      userId: UserId,
      organizationId: OrganizationId,
      isAlrelin: Boolean = false
  ): IO[DeletionService.Error, Unit] =
    for {
      // An unknown email fails with UserNotFound before any repository change is made.
      foundUser <- users.findByEmail(user).someOrFail(DeletionService.Error.UserNotFound(user))
      userOrganizations <- usersOrganization
        .findByUser(userId)
      _ <- checkUserMembership(userId, organizationId, userOrganizations)
      // Runs after the membership check, so a non-member gets UserNotMemberOfOrganization before
      // any ownership error. isAlrelin lets one user delete another; otherwise the caller found
      // by email must match userId.
      _ <- ZIO
        .when(foundUser.id != userId && !isAlrelin)(
          ZIO.fail(DeletionService.Error.CannotDeleteOtherUser(foundUser.id, userId))
        )
      // Counted before any removal; with membership already checked, a size of 1 means userId is
      // the sole member.
      organizationUsers <- usersOrganization.findByOrganization(organizationId)
      _                 <- deleteOrRemoveFromOrganization(userId, organizationId, organizationUsers.size)

      // userOrganizations was read before the membership was removed, so it still counts the
      // organization being left. The membership check guarantees at least one entry, so "<= 1"
      // means this was the user's only organization.
      _ <- users.delete(userId).when(userOrganizations.size <= 1)
    } yield ()

  override def deleteOrganization(organizationId: OrganizationId): IO[DeletionService.Error, Unit] =
    for {
      organization <- organizations
        .find(organizationId)
        .someOrFail(DeletionService.Error.OrganizationNotFound(organizationId))
      _ <- organizations
        .delete(organization.id)
    } yield ()

  private def checkUserMembership(
      userId: UserId,
      organizationId: OrganizationId,
      userOrganization: List[UserOrganization]
  ): IO[DeletionService.Error, Unit] =
    ZIO.cond(
      userOrganization.exists(_.organizationId == organizationId),
      (),
      DeletionService.Error.UserNotMemberOfOrganization(userId, organizationId)
    )

  /**
   * Membership deletion failures become defects through orDie, so they never surface as a
   * DeletionService.Error.
   */
  private def deleteOrRemoveFromOrganization(
      userId: UserId,
      organizationId: OrganizationId,
      organizationSize: Int
  ): IO[DeletionService.Error, Unit] =
    // A sole member takes the organization with them; otherwise only the membership is removed.
    if (1 == organizationSize)
      organizations.delete(organizationId).unit
    else usersOrganization.delete(organizationId, userId).orDie.unit

}
