/*
 * Implements UserService on top of a user repository, organization-membership and group
 * repositories, the platform role service and two audit sinks. Public calls resolve the user and
 * then hand off to private helpers: _resourcesOfUser reads direct and group roles from the
 * platform, and the set, add and delete helpers diff those against the request into one UpdatePlan
 * per resource, write audit events and then push roles to the platform. Calls made on behalf of an
 * ApiCaller first check platform permissions through Check and turn a refusal into Forbidden.
 * Failures of audit writes are logged and swallowed, while most platform and membership failures
 * are logged and then turned into defects with orDie.
 */
package io.alrelin.admin.service

import cats.syntax.all.none
import io.circe.Json
import io.circe.syntax.KeyOps
import io.alrelin.admin.UpdateResource
import io.alrelin.admin.api.logging.logThrowable
import io.alrelin.admin.domain.dtos.CreateUserRequest
import io.alrelin.admin.domain.models._
import io.alrelin.admin.repository.AuditLogEventRepository
import io.alrelin.admin.repository.UserGroupRepository
import io.alrelin.admin.repository.UserOrganizationRepository
import io.alrelin.admin.repository.UserRepository
import io.alrelin.admin.service.UserService._
import io.alrelin.admin.users.UserResources
import io.alrelin.admin.users.GroupUserResources
import io.alrelin.audit.service.AuditLogService
import io.alrelin.auditlog.domain.CreateEvent
import io.alrelin.auditlog.domain.EventType
import io.alrelin.auditlog.domain.ResourceId
import io.alrelin.auditlog.domain.Service
import io.alrelin.common.utils.NameUtils
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.HashedPassword
import io.alrelin.core.service.platform.Check
import io.alrelin.core.service.platform.PlatformPermission._
import io.alrelin.core.service.platform.{Resource => PlatformResource}
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.service.platform.Resource.SealedResource
import io.alrelin.libs.primitives.prelude.types.UserId
import zio._

import java.time.Instant

import PlatformResource._

/**
 * Every dependency is injected through the constructor. The class holds no mutable state, so
 * concurrent calls share nothing but these services.
 */
final class UserServiceLive(
    users: UserRepository,
    usersOrganization: UserOrganizationRepository,
    userGroups: UserGroupRepository,
    platformPermissions: PlatformPermissionService,
    auditLogService: AuditLogService,
    auditLogs: AuditLogEventRepository,
) extends UserService {

  /**
   * someOrFail turns the repository's None into a typed UserNotFound keyed by "id".
   */
  override def findUserById(id: UserId): IO[UserNotFound, User] =
    users
      .find(id)
      .someOrFail(UserNotFound(id.toString, "id"))

  override def findUserByEmail(email: Email): IO[UserNotFound, User] =
    users
      .findByEmail(email)
      .someOrFail(UserNotFound(email.toString, "email"))

  /**
   * Checks for an existing email before creating. The only typed failure is the conflict.
   */
  override def createUser(
      email: Email,
      password: Option[HashedPassword],
      firstName: Option[String],
      lastName: Option[String],
      fullName: Option[String],
      pictureUrl: Option[String],
      phoneNumber: Option[String],
      country: Option[String],
      marketingOptIn: Boolean,
  ): IO[UserAlreadyExist, User] = {
    // The full name is always Some, computed by NameUtils from the three name inputs, and the new
    // user starts in no groups.
    val createUserRequest = CreateUserRequest(
      firstName = firstName,
      lastName = lastName,
      fullName = Some(NameUtils.fullName(firstName, lastName, fullName)),
      email = email,
      password = password,
      memberOfGroups = none,
      pictureUrl = pictureUrl,
      phoneNumber = phoneNumber,
      country = country,
      marketingOptIn = marketingOptIn,
    )

    // These vals only describe effects. Nothing runs until the flatMap below picks one branch.
    val maybeUser = users.findByEmail(email)

    // Logs a warning before failing, so conflicts are visible in the logs even when callers handle
    // the error.
    val alreadyExist =
      ZIO.logWarning(s"Tried to create the user ${email} but he already exists") *>
        ZIO.fail(UserAlreadyExist(email.toString))

    // A create failure is logged with its throwable and then becomes a defect, which keeps the
    // error channel limited to UserAlreadyExist.
    val createUser =
      users
        .create(createUserRequest)
        .tapError(e => ZIO.logThrowable(s"Cannot create user $email", e))
        .orDie

    // No existing user leads to creation; any existing user leads to the conflict failure.
    maybeUser
      .flatMap(_.fold(createUser)(_ => alreadyExist))
  }

  /**
   * Passes all fields straight to the repository and discards the stored user.
   */
  override def createOrUpdateUser(
      email: Email,
      firstName: Option[String],
      lastName: Option[String],
      fullName: Option[String],
      pictureUrl: Option[String],
      phoneNumber: Option[String],
      country: Option[String],
      marketingOptIn: Boolean,
  ): UIO[Unit] =
    users
      .createOrUpdate(email, firstName, lastName, fullName, pictureUrl, phoneNumber, country, marketingOptIn)
      .unit

  override def createOrUpdateUser(
      email: Email,
      firstName: Option[String],
      lastName: Option[String],
      resources: Map[SealedResource, Set[RoleId]],
      organizationId: OrganizationId,
      caller: ApiCaller,
      dryRun: Boolean = false,
  ): IO[UserService.UserServiceError, UpsertResult] =
    // The user is looked up before the audit wrapper runs, so a single Option both selects the
    // branch below and is handed to logUpsert as an already computed effect.
    users
      .findByEmail(email)
      .flatMap { userOpt =>
        AuditLogEventRepository.logUpsert(auditLogs)(
          caller,
          email.toString,
          ZIO.succeed(userOpt),
          None,
          dryRun,
          None,
          None,
        ) {
          for {
            // Both manage permissions are required and are checked even on a dry run, so an
            // unauthorised dry run still fails with Forbidden("Create/Update").
            _ <- Check
              .that(caller)
              .hasPermissions(Set(PlatformUsersManage, PlatformRolebindingsManage))
              .onResource(Platform)
              .hasAllPermissionsOrFail
              .mapError(_ => Forbidden("Create/Update"))
              .provideLayer(ZLayer.succeed(platformPermissions))

            // The result is Created or Updated/NotChanged depending on whether the lookup found a
            // user. On a dry run the branch is chosen but nothing is written.
            result <- userOpt match {
              // The user is created
              case None =>
                // With dryRun set, ZIO.when skips the writes, yet as still reports Created.
                ZIO
                  .when(!dryRun) {
                    for {
                      // A new user gets no picture, phone or country, has marketingOptIn set to
                      // false, and has a full name built only from the first and last names.
                      createdUser <- users.createOrUpdate(
                        email = email,
                        firstName = firstName,
                        lastName = lastName,
                        fullName = Some(NameUtils.fullName(firstName, lastName, None)),
                        pictureUrl = None,
                        phoneNumber = None,
                        country = None,
                        marketingOptIn = false,
                      )
                      // The membership is created before roles are assigned. A membership failure
                      // becomes a defect and stops the roles from being set.
                      _ <- usersOrganization.create(organizationId, createdUser.id, None).orDie
                      // Replaces the user's roles in the organization with the requested map,
                      // auditing each resource that changes.
                      _ <- _setResourcesOfUser(createdUser, organizationId, caller, resources)
                    } yield ()
                  }
                  .as(UpsertResult.Created)
              // The user is updated
              case Some(user) =>
                // An update copies the stored picture, phone, country and opt-in, so only the
                // names and roles can change through this call.
                ZIO
                  .when(!dryRun) {
                    for {
                      updated <- users.createOrUpdate(
                        email = email,
                        firstName = firstName,
                        lastName = lastName,
                        fullName = Some(NameUtils.fullName(firstName, lastName, None)),
                        pictureUrl = user.pictureUrl,
                        phoneNumber = user.phoneNumber,
                        country = user.country,
                        marketingOptIn = user.marketingOptIn,
                      )
                      // The flag is true when any existing resource's plan is non-empty or the
                      // request names a resource the user had no roles on.
                      resourcesChanged <- _setResourcesOfUser(updated, organizationId, caller, resources)
                    } yield {
                      // Compares names as stored after the write. For example, identical names and
                      // a request equal to the current roles give NotChanged.
                      if (
                        updated.firstName != user.firstName ||
                        updated.lastName != user.lastName ||
                        resourcesChanged
                      ) {
                        UpsertResult.Updated
                      } else {
                        UpsertResult.NotChanged
                      }
                    }
                  }
                  .someOrElse {
                    if (user.firstName != firstName || user.lastName != lastName) {
                      UpsertResult.Updated
                    } else {
                      UpsertResult.NotChanged
                    }
                  }
            }
          } yield result
        }
      }

  override def findUsersByOrganization(
      organizationId: OrganizationId,
      caller: ApiCaller,
  ): IO[UserServiceError, List[(User, Map[SealedResource, Set[RoleId]])]] =
    // The read check must pass before any user is loaded.
    for {
      _ <- Check
        .that(caller)
        .hasPermissions(Set(PlatformUsersRead, PlatformRolebindings))
        .onResource(Platform)
        .hasAllPermissionsOrFail
        .mapError(_ => Forbidden("List"))
        .provideLayer(ZLayer.succeed(platformPermissions))

      organizationUsers <- users.findByOrganization(organizationId)

      // Fetches roles one user at a time from the organization realm. Any error is logged with the
      // user id and then becomes a defect.
      usersWithRoles <- ZIO.foreach(organizationUsers) { user =>
        platformPermissions
          .getUserRoles(organizationId.asRealm, user.email)
          .map(roles => user -> roles.rolesByResource)
          .flatMapError(e =>
            ZIO.logThrowable(s"unexpected error while retrieving the user(${user.id})'s roles", e).as(e),
          )
          .orDie
      }

    } yield usersWithRoles

  override def findUserByEmailAndOrganization(
      email: Email,
      caller: ApiCaller,
      organizationId: OrganizationId,
  ): IO[UserServiceError, Option[(User, Map[SealedResource, Set[RoleId]])]] =
    // Uses the same read permissions as the listing, but reports refusal as Forbidden("Read").
    for {
      _ <- Check
        .that(caller)
        .hasPermissions(Set(PlatformUsersRead, PlatformRolebindings))
        .onResource(Platform)
        .hasAllPermissionsOrFail
        .mapError(_ => Forbidden("Read"))
        .provideLayer(ZLayer.succeed(platformPermissions))

      maybeUser <- users.findByEmailAndOrganization(email, organizationId)

      // foreach over the Option leaves None as None without calling the platform.
      userWithRoles <- ZIO.foreach(maybeUser) { user =>
        platformPermissions
          .getUserRoles(organizationId.asRealm, user.email)
          .map(roles => user -> roles.rolesByResource)
          .flatMapError(e =>
            ZIO.logThrowable(s"unexpected error while retrieving the user(${user.id})'s roles", e).as(e),
          )
          .orDie
      }

    } yield userWithRoles

  override def updateUser(
      email: Email,
      firstName: Option[String],
      lastName: Option[String],
      fullName: Option[String],
      pictureUrl: Option[String],
      phoneNumber: Option[String],
      country: Option[String],
      marketingOptIn: Boolean,
  ): Task[Unit] = for {
    // The lookup is by email with no organization scope. A missing user fails with a generic
    // Exception.
    user <- users
      .findByEmail(email)
      .someOrFail(new Exception(s"User with email $email is not found"))

    // Updates by the resolved id. The full name is recomputed from the inputs rather than taken as
    // given.
    _ <- users
      .updateInfo(
        user.id,
        firstName,
        lastName,
        Some(NameUtils.fullName(firstName, lastName, fullName)),
        pictureUrl,
        phoneNumber,
        country,
        marketingOptIn,
      )
  } yield ()

  /**
   * Only the membership check inside _deleteUser guards this path.
   */
  override def deleteUser(userId: UserId, organizationId: OrganizationId): IO[UserNotFound, Unit] =
    _deleteUser(userId, organizationId)

  override def deleteUser(userEmail: Email, organizationId: OrganizationId): IO[UserNotFound, Unit] =
    for {
      // Scoping the lookup to the organization means a user who is not a member fails here, before
      // any deletion.
      user <- users
        .findByEmailAndOrganization(userEmail, organizationId)
        .someOrFail(UserNotFound(userEmail.toString, "email"))

      _ <- _deleteUser(user.id, organizationId)
    } yield ()

  override def deleteUser(
      userEmail: Email,
      caller: ApiCaller,
      organizationId: OrganizationId,
  ): IO[UserServiceError, Boolean] =
    // The whole check-and-delete runs inside logDelete, parameterised with the error and entity
    // types.
    AuditLogEventRepository.logDelete(auditLogs)[UserServiceError, User](caller, userEmail.toString()) {
      for {
        // Only PlatformUsersManage is needed to delete, unlike upserts, which also require
        // PlatformRolebindingsManage.
        _ <- Check
          .that(caller)
          .hasPermissions(Set(PlatformUsersManage))
          .onResource(Platform)
          .hasAllPermissionsOrFail
          .mapError(_ => Forbidden("Delete"))
          .provideLayer(ZLayer.succeed(platformPermissions))

        userOpt <- users.findByEmailAndOrganization(userEmail, organizationId)
        // Maps a missing user to false instead of an error. For example, an email that is not in
        // the organization yields false and deletes nothing.
        res     <- ZIO.foreach(userOpt)(user => _deleteUser(user.id, organizationId).map(_ => true)).someOrElse(false)
      } yield res
    }

  override def resourcesOfUser(
      userEmail: Email,
      organizationId: OrganizationId,
  ): IO[UserServiceError, UserResources] =
    for {
      // The email must belong to the organization, otherwise the call fails with UserNotFound.
      user <- users
        .findByEmailAndOrganization(userEmail, organizationId)
        .someOrFail(UserNotFound(userEmail.toString, "email"))

      mapUserResources <- _resourcesOfUser(user, organizationId)
    } yield mapUserResources

  override def resourcesOfUser(
      userId: UserId,
      organizationId: OrganizationId,
  ): IO[UserServiceError, UserResources] =
    for {
      // Goes through userById, so the user is not required to be a member of the organization.
      user <- userById(userId)
      mapUserResources <- _resourcesOfUser(user, organizationId)
    } yield mapUserResources

  /**
   * Unlike findUserById, this logs the miss at error level before failing, and its type is widened
   * to UserServiceError.
   */
  private def userById(id: UserId): IO[UserServiceError, User] =
    users
      .find(id)
      .someOrElseZIO(
        ZIO.logError(s"User with $id not found") *> ZIO.fail(UserNotFound(id.toString, "id")),
      )

  /**
   * The user must be a member of the organization. The helper then replaces their roles with
   * exactly the given map.
   */
  override def setResourcesOfUser(
      userEmail: Email,
      organizationId: OrganizationId,
      identity: ApiCaller,
      updateRequests: Map[SealedResource, Set[RoleId]],
  ): IO[UserServiceError, Unit] =
    for {
      user <- users
        .findByEmailAndOrganization(userEmail, organizationId)
        .someOrFail(UserNotFound(userEmail.toString, "email"))

      _ <- _setResourcesOfUser(user, organizationId, identity, updateRequests)
    } yield ()

  /**
   * Only adds missing roles. Roles already held, and resources left out of the request, are not
   * touched.
   */
  override def addResourcesOfUser(
      userEmail: Email,
      organizationId: OrganizationId,
      identity: ApiCaller,
      updateRequests: Map[SealedResource, Set[RoleId]],
  ): IO[UserServiceError, Unit] =
    for {
      user <- users
        .findByEmailAndOrganization(userEmail, organizationId)
        .someOrFail(UserNotFound(userEmail.toString, "email"))

      _ <- _addResourcesOfUser(user, organizationId, identity, updateRequests)
    } yield ()

  /**
   * Removes only the listed roles that the user currently holds on each listed resource.
   */
  override def deleteResourcesOfUser(
      userEmail: Email,
      organizationId: OrganizationId,
      identity: ApiCaller,
      updateRequests: Map[SealedResource, Set[RoleId]],
  ): IO[UserServiceError, Unit] =
    for {
      user <- users
        .findByEmailAndOrganization(userEmail, organizationId)
        .someOrFail(UserNotFound(userEmail.toString, "email"))

      _ <- _deleteResourcesOfUser(user, organizationId, identity, updateRequests)
    } yield ()

  override def updateResourcesOfUser(
      userId: UserId,
      organizationId: OrganizationId,
      updateRequests: List[UpdateResource],
      modifierEmail: Email): IO[UserServiceError, Unit] = {

    // Applies the per-resource add and remove plans from UpdatePlans. For each resource, removals
    // are sent before additions. The audit entries name the modifier as the actor.
    for {
      // The user is resolved by id, so organization membership is not checked before their roles
      // are changed.
      user <- userById(userId)
      plans = UpdatePlans(updateRequests)
      organizationRealm = organizationId.asRealm

      _ <- ZIO
        .foreachDiscard(plans.map) {
          // For each sealed resource, four steps run in order, and each one is skipped when its
          // role set is empty. The steps are: remove roles, audit the additions, add roles, audit
          // the removals. The modifier is wrapped as an ApiCaller.User so the audit events name
          // them.
          case ((resource: SealedResource, plan)) =>
            platformPermissions.removeUserRoles(organizationRealm, user.email)(resource, plan.toRemove).when(plan.toRemove.nonEmpty) *>
              auditLogPermissionAdded(organizationId, user.id, ApiCaller.User(modifierEmail, organizationId), resource, plan)
                .when(plan.toAdd.nonEmpty) *>
              platformPermissions.addUserRoles(organizationRealm, user.email)(resource, plan.toAdd).when(plan.toAdd.nonEmpty) *>
              auditLogPermissionDeleted(
                organizationId,
                user.id,
                ApiCaller.User(modifierEmail, organizationId),
                resource,
                plan,
              )
                .when(plan.toRemove.nonEmpty)
          // Only sealed resources are updated
          case _ => ZIO.unit
        }
        .tapError(err => ZIO.logThrowable("Something wrong happened when calling RBAC system.", err))
        .orDie

    } yield ()
  }

  /**
   * Converts each group's role sets into lists, keyed by the group's id and name, for the
   * UserResources shape.
   */
  private def toGroupUserResources(input: List[(Group, Map[SealedResource, Set[RoleId]])]): List[GroupUserResources] = {
    input.map {
      case ((group, permissions)) =>
        GroupUserResources(
          groupId = group.id,
          groupName = group.name,
          permissions = permissions.view.mapValues(_.toList).toMap,
        )
    }
  }

  /**
   * Replaces the user's roles on every resource named either in their current direct roles or in
   * the request, and returns whether anything changed. For example, with current {R: {a, b}} and
   * request {R: {b, c}, S: {d}}, R gets the plan add {c} and remove {a} and is set to {b, c}, S is
   * new and set to {d}, and the result is true. A current resource missing from the request is set
   * to the empty set.
   */
  private def _setResourcesOfUser(
      user: User,
      organizationId: OrganizationId,
      identity: ApiCaller,
      updateRequests: Map[SealedResource, Set[RoleId]],
  ): IO[UserServiceError, Boolean] = for {
    // Reads the current roles through the id variant, so there is no membership check. Group roles
    // are read too, but only the user's direct roles are used.
    currentResources <- resourcesOfUser(user.id, organizationId)

    organizationRealm = organizationId.asRealm

    // Only update resources that:
    // - were permissions at the org or app_instance levels
    // - were not permissions

    existingResources = currentResources.user.collect {
      // Only current keys that are SealedResource are kept. For each one the plan is the
      // difference between the requested and held roles, defaulting to empty when the request
      // omits that resource.
      case (resource: SealedResource, currentRoles) =>
        val newRoles = updateRequests.getOrElse(resource, Set.empty[RoleId])
        val plan = UpdatePlans.UpdatePlan(
          toAdd = newRoles.diff(currentRoles.toSet),
          toRemove = currentRoles.toSet.diff(newRoles),
        )
        (resource, (newRoles, plan))
    }

    // Requested resources with no current entry get a plan that adds every requested role and
    // removes none.
    newResources = updateRequests.collect {
      case (r, roles) if existingResources.get(r).isEmpty =>
        r -> (roles, UpdatePlans.UpdatePlan(toAdd = roles))
    }

    // Audit events come before each platform write. setUserRoles runs for every resource, even
    // when its plan is empty, and any failure becomes a defect.
    _ <- ZIO
      .foreach((existingResources ++ newResources).toList) {
        case (resource, (roles, plan)) =>
          auditLogPermissionAdded(organizationId, user.id, identity, resource, plan).when(plan.toAdd.nonEmpty) *>
            auditLogPermissionDeleted(organizationId, user.id, identity, resource, plan).when(plan.toRemove.nonEmpty) *>
            platformPermissions.setUserRoles(organizationRealm, user.email)(resource, roles)
      }
      .orDie

  } yield existingResources.exists { case (_, (_, plan)) => plan.nonEmpty } || newResources.nonEmpty

  /**
   * Adds only the roles the user lacks on each requested resource. For example, holding {a} and
   * requesting {a, b} audits and adds just {b}.
   */
  private def _addResourcesOfUser(
      user: User,
      organizationId: OrganizationId,
      identity: ApiCaller,
      updateRequests: Map[SealedResource, Set[RoleId]],
  ): IO[UserServiceError, Unit] = for {
    currentResources <- resourcesOfUser(user.id, organizationId)

    organizationRealm = organizationId.asRealm

    _ <- ZIO
      .foreach(updateRequests.toList) {
        case (resource, rolesIds) =>
          // A resource the user holds no roles on counts as an empty set, so every requested role
          // is added.
          val currentRoleIds = currentResources.user.getOrElse(resource, Set.empty).toSet
          val plan = UpdatePlans.UpdatePlan(
            toAdd = rolesIds.diff(currentRoleIds),
          )

          // Both the audit event and the platform call are skipped when nothing is missing.
          auditLogPermissionAdded(organizationId, user.id, identity, resource, plan).when(plan.toAdd.nonEmpty) *>
            platformPermissions
              .addUserRoles(organizationRealm, user.email)(resource, plan.toAdd)
              .when(plan.toAdd.nonEmpty)
      }
      .orDie

  } yield ()

  /**
   * Removes the requested roles from each listed resource by writing back what remains. For
   * example, holding {a, b} and requesting removal of {b, c} audits the removal of {b} and sets
   * the resource to {a}.
   */
  private def _deleteResourcesOfUser(
      user: User,
      organizationId: OrganizationId,
      identity: ApiCaller,
      updateRequests: Map[SealedResource, Set[RoleId]],
  ): IO[UserServiceError, Unit] = for {
    currentResources <- resourcesOfUser(user.id, organizationId)

    organizationRealm = organizationId.asRealm

    _ <- ZIO
      .foreach(updateRequests.toList) {
        case (resource, roleIds) =>
          val currentRoleIds = currentResources.user.getOrElse(resource, Set.empty).toSet
          val plan = UpdatePlans.UpdatePlan(
            toRemove = currentRoleIds.intersect(roleIds),
          )

          // setUserRoles runs even when nothing was removed, rewriting the resource with the roles
          // it already has.
          auditLogPermissionDeleted(organizationId, user.id, identity, resource, plan).when(plan.toRemove.nonEmpty) *>
            platformPermissions
              .setUserRoles(organizationRealm, user.email)(resource, currentRoleIds -- roleIds)
      }
      .orDie

  } yield ()

  /**
   * Records a removal event whose JSON context holds the resource CRN and the removed role ids.
   * Audit failures are logged and swallowed, so they never fail the role change.
   */
  private def auditLogPermissionDeleted(
      organizationId: OrganizationId,
      userId: UserId,
      identity: ApiCaller,
      resource: PlatformResource,
      plan: UpdatePlans.UpdatePlan,
  ) =
    auditLogService
      .create(
        CreateEvent(
          eventType = EventType.Admin.User.Permission.Deleted,
          message = s"Permission remove for user",
          service = Service.AdminPortal,
          organizationId = organizationId,
          userEmail = identity.auditLogEmail,
          resourceId = ResourceId.Admin.User(userId),
          tags = List.empty,
          context = Some(
            Json
              .obj("resource" := resource.toCRN, "roles" := RoleId.unwrapAll(plan.toRemove)),
          ),
        ),
      )
      .catchAll(error =>
        ZIO.logThrowable(s"Unable to register in audit log event about deleting permissions for user $userId", error),
      )
      .map(_ => ())

  /**
   * Records an addition event with the resource CRN and the added role ids. As with removals, a
   * failed audit write is only logged.
   */
  private def auditLogPermissionAdded(
      organizationId: OrganizationId,
      userId: UserId,
      identity: ApiCaller,
      resource: PlatformResource,
      plan: UpdatePlans.UpdatePlan,
  ) =
    auditLogService
      .create(
        CreateEvent(
          eventType = EventType.Admin.User.Permission.Added,
          message = s"Permission added for user",
          service = Service.AdminPortal,
          organizationId = organizationId,
          userEmail = identity.auditLogEmail,
          resourceId = ResourceId.Admin.User(userId),
          tags = List.empty,
          context = Some(
            Json
              .obj("resource" := resource.toCRN, "roles" := RoleId.unwrapAll(plan.toAdd)),
          ),
        ),
      )
      .catchAll(error =>
        ZIO.logThrowable(s"Unable to register in audit log event about adding permissions for user $userId", error),
      )
      .map(_ => ())

  /**
   * Collects the user's direct roles from the organization realm, then the roles of each of their
   * groups there, and fetches each group's roles by the group id's string form. Any platform error
   * is logged and becomes a defect.
   */
  private def _resourcesOfUser(user: User, organizationId: OrganizationId): IO[UserServiceError, UserResources] =
    for {
      organizationRealm <- ZIO.succeed(organizationId.asRealm)

      userRoles <- platformPermissions
        .getUserRoles(organizationRealm, user.email)
        .tapError(e => ZIO.logThrowable(s"unexpected error while retrieving the user(${user.id})'s roles", e))
        .orDie

      // Groups are resolved by user id within the organization before their roles are fetched one
      // at a time.
      groups <- userGroups.groupsOfUser(user.id, organizationId)

      groupsRoles <- ZIO.foreach(groups) { group =>
        platformPermissions
          .getGroupRoles(organizationId.asRealm, group.id.toString)
          .map(roles => group -> roles.rolesByResource)
          .tapError(e =>
            ZIO.logThrowable(
              s"unexpected error while retrieving the user(${user.id})'s roles for the groups ${group.id}",
              e,
            ),
          )
          .orDie
      }

    } yield UserResources(
      user = userRoles.rolesByResource.view.mapValues(_.toList).toMap,
      groups = toGroupUserResources(groupsRoles),
    )

  /**
   * Checks membership, loads the user, removes them from the platform realm and deletes the
   * membership, in that order. The user record itself is deleted only when the user had at most
   * one membership before the call. For example, a user in two organizations who is removed from
   * one keeps their record.
   */
  private def _deleteUser(userId: UserId, organizationId: OrganizationId): IO[UserNotFound, Unit] = for {
    // The memberships are read once, before the deletion, so the size check below counts the
    // membership being removed.
    userOrganizations <- usersOrganization.findByUser(userId)
    // A user who is not a member of this organization fails with UserNotFound before anything is
    // deleted.
    _ <- ZIO.cond(
      userOrganizations.exists(_.organizationId == organizationId),
      (),
      UserNotFound(userId.toString, "id"),
    )
    user <- users.find(userId).someOrFail(UserNotFound(userId.toString, "id"))
    // The platform removal comes before the membership delete. Either failing becomes a defect.
    _ <- platformPermissions.deleteUser(Organization.realm(organizationId), user.email).orDie
    _ <- usersOrganization.delete(organizationId, userId).orDie
    // If this is user doesn't belong to any organization, we delete it
    _ <- users.delete(userId).when(userOrganizations.size <= 1)
  } yield ()

  /**
   * Delegates directly to the repository's last-login update.
   */
  override def updateUserLastLoginDate(userId: UserId, timestamp: Instant): UIO[Unit] =
    users
      .updateLastLoginDate(userId, timestamp)
}
