/*
 * Puts users into organizations. The shared path looks up the user and the organization, then
 * finds or creates the membership row. It next adds the user to the organization's all-users
 * group, plus either the admin group or the minimal member roles. There are three entry points:
 * one for an existing user found by email, one that bulk-creates users first, and one that creates
 * or updates a user's profile first. Lookup and membership failures surface as
 * AddUserToOrganizationServiceError, while group and permission failures are turned into defects.
 */
package io.alrelin.admin.service

import io.alrelin.admin.api.logging._
import io.alrelin.admin.domain.dtos.CreateUserOrganizationRequest
import io.alrelin.admin.domain.models.Organization
import io.alrelin.admin.domain.models.User
import io.alrelin.admin.domain.models.UserOrganization
import io.alrelin.admin.dtos.CreateUserRequest
import io.alrelin.admin.dtos.UpdateUserRequest
import io.alrelin.admin.repository.OrganizationRepository
import io.alrelin.admin.repository.UserOrganizationRepository
import io.alrelin.admin.repository.UserOrganizationRepository.UserAlreadyInOrg
import io.alrelin.admin.repository.UserRepository
import io.alrelin.admin.service.UserService.UserServiceError
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.v3.request.PermissionError
import zio._

trait AddUserToOrganizationService {
  def addUserToOrganization(
      email: Email,
      organizationId: OrganizationId,
      isAdmin: Boolean
  ): IO[AddUserToOrganizationServiceError, UserOrganization]

  def createAndAddUsersToOrganization(
      newUsers: List[CreateUserRequest],
      organizationId: OrganizationId
  ): IO[AddUserToOrganizationServiceError, List[UserOrganization]]

  def upsertUserAndUserOrganization(
      user: UpdateUserRequest,
      organizationId: OrganizationId,
      isAdmin: Boolean
  ): IO[AddUserToOrganizationServiceError, Unit]
}

object AddUserToOrganizationService {

  /**
   * Pulls the six dependencies from the environment and builds the live implementation, passing
   * userService before groupService to match the constructor's parameter order.
   */
  val onPremiseLayer: URLayer[
    UserOrganizationRepository
      with UserRepository
      with GroupService
      with UserService
      with OrganizationRepository
      with MemberPermissionInit,
    AddUserToOrganizationService
  ] = ZLayer {
    for {
      userOrganizations    <- ZIO.service[UserOrganizationRepository]
      users                <- ZIO.service[UserRepository]
      groupService         <- ZIO.service[GroupService]
      userService          <- ZIO.service[UserService]
      organizations        <- ZIO.service[OrganizationRepository]
      memberPermissionInit <- ZIO.service[MemberPermissionInit]
    } yield AddUserToOrganizationServiceOnPremLive(
      userOrganizations,
      users,
      userService,
      groupService,
      organizations,
      memberPermissionInit
    )
  }
}

sealed trait AddUserToOrganizationServiceError extends Throwable {
  val message: String
}

object AddUserToOrganizationServiceError {

  final case class InvalidInputError(message: String) extends AddUserToOrganizationServiceError
  final case class Forbidden(message: String)         extends AddUserToOrganizationServiceError
  final case class InternalError(message: String)     extends AddUserToOrganizationServiceError
  final case class NotFound(message: String)          extends AddUserToOrganizationServiceError

  final case class AlreadyExists(message: String) extends AddUserToOrganizationServiceError

  /**
   * Unlike the other cases, this one has a default message, so callers normally pass only the
   * organization id.
   */
  final case class OrganizationShouldHaveAtLeastOneAdmin(
      organizationId: OrganizationId,
      message: String = "An organization should have at least one admin"
  ) extends AddUserToOrganizationServiceError

  /**
   * Translates UserService failures case by case, keeping each message and renaming
   * UserAlreadyExist to AlreadyExists and UserNotFound to NotFound.
   */
  def userServiceErrorToError(error: UserServiceError): AddUserToOrganizationServiceError =
    error match {
      case e: UserService.Forbidden           => Forbidden(e.message)
      case e: UserService.UserNotFound        => NotFound(e.message)
      case e: UserService.UserAlreadyExist    => AlreadyExists(e.message)
      case UserService.InternalError(message) => InternalError(message)
    }

}

final class AddUserToOrganizationServiceOnPremLive(
    userOrganizations: UserOrganizationRepository,
    users: UserRepository,
    userService: UserService,
    groupService: GroupService,
    organizations: OrganizationRepository,
    memberPermissionInit: MemberPermissionInit
) extends AddUserToOrganizationService {

  override def addUserToOrganization(
      email: Email,
      organizationId: OrganizationId,
      isAdmin: Boolean
  ): IO[AddUserToOrganizationServiceError, UserOrganization] = {
    for {
      user         <- getUser(email)
      organization <- getOrganization(organizationId)
      // The only typed failure of the private overload is UserAlreadyInOrg, so it is discarded and
      // replaced by a logged AlreadyExists carrying both ids.
      userOrganization <- addUserToOrganization(
        user,
        organization,
        isAdmin
      ).flatMapError(_ => {
        val message = s"User ${user.id} is already a member of organization ${organization.id}"
        ZIO.logError(message).as(AddUserToOrganizationServiceError.AlreadyExists(message))
      })
    } yield userOrganization
  }

  /**
   * A missing user is logged before failing, whereas getOrganization fails without logging.
   */
  private def getUser(email: Email): IO[AddUserToOrganizationServiceError.NotFound, User] = {
    users
      .findByEmail(email)
      .someOrElseZIO {
        val message = s"User with email $email is not found"
        ZIO.logError(message) *> ZIO.fail(AddUserToOrganizationServiceError.NotFound(message))
      }
  }

  override def createAndAddUsersToOrganization(
      newUsers: List[CreateUserRequest],
      organizationId: OrganizationId
  ): IO[AddUserToOrganizationServiceError, List[UserOrganization]] = {

    for {
      organization <- getOrganization(organizationId)

      // Creation errors of every kind are swallowed, so a duplicate email or an invalid request
      // never aborts the batch. Such users are picked up by the email lookup below only if they
      // already exist.
      _ <- ZIO.foreachDiscard(newUsers) { user =>
        userService
          .createUser(
            user.email,
            user.password,
            user.firstName,
            user.lastName,
            None,
            None,
            None,
            None,
            marketingOptIn = false
          )
          .catchAll(_ => ZIO.unit)
      }

      // find the users: some might not have been created due to conflict with existing ones
      foundUsers <- ZIO
        .foreach(newUsers)(user => users.findByEmail(user.email))
        .map(_.flatten)

      // Each add is turned into an Either so that one membership conflict does not stop the
      // remaining users from being processed.
      insertionResult <- ZIO.foreach(foundUsers)(user =>
        addUserToOrganization(
          user,
          organization,
          isAdmin = false
        )
          .either
      )
      // These Right values include existing memberships returned by the private find-or-create,
      // not only newly inserted ones.
      reallyAdded = insertionResult.collect { case Right(userOrganization) =>
        userOrganization
      }

      // a conflict may come from the fact the user already existed.
      alreadyInOrg <- ZIO
        .foreach(insertionResult.collect { case Left(userAlreadyInOrg) =>
          // For each conflict, the membership is reloaded by organization and user id, and
          // conflicts whose row cannot be found are dropped by the flatten.
          userAlreadyInOrg
        }) { case UserOrganizationRepository.UserAlreadyInOrg(userId, orgId) =>
          userOrganizations.find(orgId, userId)
        }
        .map(_.flatten)
    } yield {
      // Newly added memberships come first and reloaded conflicts follow, so the result is not in
      // the order of newUsers. Input emails that match no user are simply absent.
      reallyAdded ++ alreadyInOrg
    }
  }

  private def getOrganization(organizationId: OrganizationId): IO[AddUserToOrganizationServiceError.NotFound, Organization] =
    organizations
      .find(organizationId)
      .someOrFail(AddUserToOrganizationServiceError.NotFound(s"Organization $organizationId not found"))

  /**
   * Returns the existing membership if there is one and creates it otherwise, using the user's own
   * id as the last request field. The group and role steps then run in both cases, so calling this
   * for a current member re-applies them.
   */
  private def addUserToOrganization(
      user: User,
      organization: Organization,
      isAdmin: Boolean
  ): IO[UserAlreadyInOrg, UserOrganization] = userOrganizations
    .find(organization.id, user.id)
    .someOrElseZIO(
      userOrganizations
        .create(CreateUserOrganizationRequest(organization.id, user.id, externalGroups = None, user.id))
    )
    .flatMap(userOrganization =>
      groupService.addUserToAllUsersGroup(organization.id, user.id).orDie *>
        memberPermissionInit
          .addToMemberUserMinimalRoles(user.email, organization.id)
          .unless(isAdmin)
          .tapError((e: PermissionError) => {
            // The permission error is logged with its throwable before orDie turns it into a
            // defect. An admin skips this step entirely and is added to the admin group instead.
            val message = s"Can't add default role to user ${user.id} in organization ${organization.id}"
            ZIO.logThrowable(message, e)
          })
          .orDie *>
        groupService.addUserToAdminGroup(organization.id, user.id).when(isAdmin).orDie *>
        ZIO.succeed(userOrganization)
    )

  override def upsertUserAndUserOrganization(
      req: UpdateUserRequest,
      organizationId: OrganizationId,
      isAdmin: Boolean
  ): IO[AddUserToOrganizationServiceError, Unit] = for {
    organization <- getOrganization(organizationId)
    // The request's email, first name and last name are written, and the remaining profile fields
    // are sent as None with marketing opt-in false.
    _ <- userService.createOrUpdateUser(
      email = req.email,
      firstName = req.firstName,
      lastName = req.lastName,
      fullName = None,
      pictureUrl = None,
      phoneNumber = None,
      country = None,
      marketingOptIn = false
    )

    // The user is re-read by email to obtain the stored id, whether it was just created or
    // updated.
    user <- users
      .findByEmail(req.email)
      .someOrFail(AddUserToOrganizationServiceError.NotFound(s"User with email ${req.email} is not found"))

    // The public overload runs only when no membership exists yet, and it looks up the user and
    // organization again by email and id. An existing membership is left untouched, so isAdmin has
    // no effect on it.
    _ <- userOrganizations
      .find(organizationId, user.id)
      .someOrElseZIO(
        addUserToOrganization(
          user.email,
          organization.id,
          isAdmin
        )
      )
  } yield ()
}
