package io.alrelin.core.service.platform

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.service.platform.Resource.SealedResource
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.request.{PermissionError, ResourceCodec}
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import zio.{IO, Tag, URLayer, ZIO}

import scala.annotation.targetName

/**
 * The permission system: per realm, the roles bound to users and to groups on resources, and the
 * members of the groups. A caller holds on a resource the permissions of every role bound to it,
 * directly or through its groups, on that resource or on one that covers it; members of the admin
 * group (`Resource.Group.Admin.name`) hold every permission.
 */
trait PlatformPermissionService {

  def resolvePermissions[Res <: SealedResource: ResourceCodec: Tag](
      realm: Realm,
      email: Email,
      resource: Res
  ): IO[PermissionError, Set[PlatformPermission]]

  def resolvePermissions[Res <: SealedResource: ResourceCodec: Tag](
      realm: Realm,
      email: Email,
      resources: Set[Res]
  ): IO[PermissionError, Map[Res, Set[PlatformPermission]]]

  def resolvePermissions[Res <: SealedResource: ResourceCodec: Tag](
      realm: Realm,
      caller: ApiCaller,
      resources: Set[Res]
  ): IO[PermissionError, Map[Res, Set[PlatformPermission]]]

  /** The caller's permissions on any resource, in the realm of the caller's organization (what `Check` asks). */
  def callerPermissions(caller: ApiCaller, resource: Resource): IO[PermissionError, Set[PlatformPermission]]

  /** The permissions of the user on each resource (public v4 permissions route). */
  def getPermissions(
      realm: Realm,
      user: Email,
      resources: Set[SealedResource]
  ): IO[PermissionError, Map[SealedResource, Set[PlatformPermission]]]

  def addUserRoles(realm: Realm, email: Email, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit]

  @targetName("addUserRolesCurried")
  def addUserRoles(realm: Realm, email: Email)(resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] =
    addUserRoles(realm, email, resource, roles)

  def removeUserRoles(realm: Realm, email: Email)(resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit]

  /** Replaces the roles of the user on the resource (an empty set removes them all). */
  def setUserRoles(realm: Realm, email: Email)(resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit]

  /** The roles bound directly to the user (not through groups). */
  def getUserRoles(realm: Realm, email: Email): IO[PermissionError, PlatformPermissionService.RoleBindings]

  def getGroupRoles(realm: Realm, groupId: String): IO[PermissionError, PlatformPermissionService.RoleBindings]

  def setGroupRoles(realm: Realm, groupId: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit]

  def addGroupRoles(realm: Realm, groupId: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit]

  def removeGroupRoles(realm: Realm, groupId: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit]

  def addGroupMembers(realm: Realm, group: String, members: List[Email]): IO[PermissionError, Unit]

  def removeGroupMembers(realm: Realm, group: String, members: List[Email]): IO[PermissionError, Unit]

  /** Removes the group's role bindings and memberships. */
  def deleteGroup(realm: Realm, groupId: String): IO[PermissionError, Unit]

  def createUser(realm: Realm, email: Email): IO[PermissionError, Unit]

  /** Removes the user, its role bindings and its memberships. */
  def deleteUser(realm: Realm, email: Email): IO[PermissionError, Unit]

  def createCluster(realm: Realm, clusterId: ClusterId, kafkaConnectIds: Iterable[KafkaConnectId]): IO[PermissionError, Unit]

  /** Removes the cluster and every role binding on it or on what it holds. */
  def deleteCluster(realm: Realm, clusterId: ClusterId): IO[PermissionError, Unit]

  /** Binds an application-instance token to its application: the token may read that application. */
  def addApplicationInstanceToken(
      realm: Realm,
      application: ResourceName,
      applicationInstance: ResourceName,
      tokenId: String
  ): IO[PermissionError, Unit]

  /** Everything the realm holds (for debugging). */
  def loadAllDag(realm: Realm): IO[PermissionError, PlatformPermissionService.RealmDag]
}

object PlatformPermissionService {

  final case class RoleBindings(rolesByResource: Map[SealedResource, Set[RoleId]])

  /** Users, groups with their members, role bindings, clusters and tokens of one realm. */
  final case class RealmDag(
      realm: Realm,
      users: List[Email],
      groupMembers: Map[String, List[Email]],
      userBindings: Map[Email, Map[SealedResource, Set[RoleId]]],
      groupBindings: Map[String, Map[SealedResource, Set[RoleId]]],
      clusters: Map[ClusterId, List[KafkaConnectId]],
      applicationInstanceTokens: Map[String, (ResourceName, ResourceName)]
  ) {
    override def toString: String = {
      def bindings[K](m: Map[K, Map[SealedResource, Set[RoleId]]]): String =
        m.toList
          .flatMap { case (k, byResource) => byResource.toList.map { case (r, roles) => s"  $k -> ${r.toCRN}: ${roles.toList.map(RoleId.unwrap).sorted.mkString(", ")}" } }
          .sorted
          .mkString("\n")
      List(
        s"realm ${Realm.unwrap(realm)}",
        s"users:\n${users.map(u => s"  $u").mkString("\n")}",
        s"groups:\n${groupMembers.toList.sortBy(_._1).map { case (g, ms) => s"  $g: ${ms.mkString(", ")}" }.mkString("\n")}",
        s"user role bindings:\n${bindings(userBindings)}",
        s"group role bindings:\n${bindings(groupBindings)}",
        s"clusters:\n${clusters.toList.map { case (c, connects) => s"  $c (Kafka Connect: ${connects.mkString(", ")})" }.mkString("\n")}",
        s"application instance tokens:\n${applicationInstanceTokens.toList.map { case (t, (app, inst)) => s"  $t: $app/$inst" }.mkString("\n")}"
      ).mkString("\n")
    }
  }

  val live: URLayer[AdminDataSource, PlatformPermissionService] =
    DoobieUtils.buildLayer[AdminDataSource, PlatformPermissionService](_.datasource, new PlatformPermissionServiceLive(_))

  /**
   * `Check…hasAllPermissions()`: some callers write the check with an empty argument list, others
   * without; this makes the check effect accept `()`.
   */
  extension [E, A](check: ZIO[PlatformPermissionService, E, A]) def apply(): ZIO[PlatformPermissionService, E, A] = check
}
