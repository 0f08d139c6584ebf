/*
 * Answers and edits the permission system with doobie SQL on the rbac tables, scoping every query
 * by realm. Resolution turns a caller into a Principal and loads its (resource, role) bindings
 * with bindingsOf, which returns None for full access. resolve then expands each role through
 * BuiltinRole.byId, keeping only roles whose bound resource covers the asked one. Resources are
 * stored as CRN strings through codecs.sealedResourceCodec and decoded on read, where a bad string
 * fails with SchemaNotRespected. Methods that add roles check them with known before any SQL, and
 * inserts ignore conflicts, so repeated adds change nothing.
 */
package io.alrelin.core.service.platform

import cats.syntax.all.*
import doobie.{ConnectionIO, Update}
import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.service.platform.PlatformPermissionService.{RealmDag, RoleBindings}
import io.alrelin.core.service.platform.Resource.*
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.core.v3.request.{PermissionError, ResourceCodec}
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{IO, Tag, ZIO}

import java.util.UUID

/** PlatformPermissionService over the `rbac_*` tables of cdk_admin (migration V94). */
final class PlatformPermissionServiceLive(val database: Database) extends PlatformPermissionService with DoobieUtils {
  import PlatformPermissionServiceLive.*

  /**
   * Every enum entry; resolve hands this whole set to an admin token or an admin-group member,
   * whatever bindings they have.
   */
  private val allPermissions: Set[PlatformPermission] = PlatformPermission.values.toSet

  // ---- resolution

  override def resolvePermissions[Res <: SealedResource: ResourceCodec: Tag](
      realm: Realm,
      email: Email,
      resource: Res
  ): IO[PermissionError, Set[PlatformPermission]] =
    // Wraps the one resource in a set and takes its entry back out; a resource no binding covers
    // gives the empty set.
    resolve(realm, Principal.User(email), Set(resource)).map(_.getOrElse(resource, Set.empty))

  override def resolvePermissions[Res <: SealedResource: ResourceCodec: Tag](
      realm: Realm,
      email: Email,
      resources: Set[Res]
  ): IO[PermissionError, Map[Res, Set[PlatformPermission]]] =
    resolve(realm, Principal.User(email), resources)

  override def resolvePermissions[Res <: SealedResource: ResourceCodec: Tag](
      realm: Realm,
      caller: ApiCaller,
      resources: Set[Res]
  ): IO[PermissionError, Map[Res, Set[PlatformPermission]]] =
    // Unlike the email overloads, this also resolves tokens: principalOf maps the caller to a
    // user, an admin token or an application-instance token.
    resolve(realm, principalOf(caller), resources)

  override def callerPermissions(caller: ApiCaller, resource: Resource): IO[PermissionError, Set[PlatformPermission]] =
    // The realm comes from the caller's organization rather than a parameter. The resource may be
    // any Resource, including a GovernanceApplication, which only an equal binding or Platform
    // covers.
    resolve(Realm.fromOrganizationId(caller.organizationId), principalOf(caller), Set(resource)).map(_.getOrElse(resource, Set.empty))

  override def getPermissions(
      realm: Realm,
      user: Email,
      resources: Set[SealedResource]
  ): IO[PermissionError, Map[SealedResource, Set[PlatformPermission]]] =
    resolve(realm, Principal.User(user), resources)

  /**
   * For a user only the email counts. Admin tokens resolve without any lookup, and
   * application-instance tokens resolve by their id.
   */
  private def principalOf(caller: ApiCaller): Principal = caller match {
    case ApiCaller.User(email, _, _)                      => Principal.User(email)
    case _: ApiCaller.Token.AdminToken                    => Principal.Admin
    case token: ApiCaller.Token.ApplicationInstanceToken => Principal.ApplicationInstanceToken(token.id)
  }

  /** Each resource with the permissions of every role bound on a resource that covers it. */
  private def resolve[R <: Resource](realm: Realm, principal: Principal, resources: Set[R]): IO[PermissionError, Map[R, Set[PlatformPermission]]] =
    // None (full access) skips covers entirely, mapping every asked resource to allPermissions.
    // Otherwise each asked resource is tested against every binding, so the work grows with
    // resources times bindings.
    bindingsOf(realm, principal).map {
      case None => resources.map(_ -> allPermissions).toMap
      case Some(bindings) =>
        resources.map { target =>
          target -> bindings.collect {
            // A role id missing from BuiltinRole.byId contributes nothing. Example: bindings
            // (Cluster("c1"), r1) and (Topic("orders*", None), r2) both cover Topic("orders-v1",
            // Some("c1")), so the permissions of r1 and r2 merge into one set.
            case (bound, roleId) if covers(bound, target) => BuiltinRole.byId.get(roleId).fold(Set.empty[PlatformPermission])(_.permissions)
          }.flatten.toSet
        }.toMap
    }

  /** The (resource, role) bindings that apply to the principal, or None when it holds every permission. */
  private def bindingsOf(realm: Realm, principal: Principal): IO[PermissionError, Option[List[(Resource, RoleId)]]] =
    // Returns None only for full access, which means an admin token or a user in the realm's admin
    // group.
    principal match {
      case Principal.Admin => ZIO.none
      // A token's only bindings are Viewer on each application stored for its id in this realm.
      // With no row the list is empty, and the token holds no permission anywhere.
      case Principal.ApplicationInstanceToken(tokenId) =>
        run(
          sql"""select application from cdk_admin.rbac_application_instance_tokens
                where realm = $realm and token_id = ${tokenId.toString}""".query[ResourceName].to[List]
        ).map(apps => Some(apps.map(app => (GovernanceApplication(app): Resource) -> BuiltinRole.Viewer.id)))
      case Principal.User(email) =>
        run(
          for {
            // Admin membership is checked first, in the same ConnectionIO. When it is true the
            // binding query is skipped and the for yields None.
            isAdmin <- sql"""select exists(select 1 from cdk_admin.rbac_group_members
                             where realm = $realm and group_id = ${Group.Admin.name} and email = $email)""".query[Boolean].unique
            rows <- if (isAdmin) List.empty[(String, RoleId)].pure[ConnectionIO]
                    else
                      // Combines the user's direct bindings with those of every group the email
                      // belongs to in the realm. The union drops duplicates, for example the same
                      // role on the same resource granted both directly and through a group.
                      sql"""select resource, role_id from cdk_admin.rbac_user_role_bindings where realm = $realm and email = $email
                            union
                            select b.resource, b.role_id from cdk_admin.rbac_group_role_bindings b
                            join cdk_admin.rbac_group_members m on m.realm = b.realm and m.group_id = b.group_id
                            where m.realm = $realm and m.email = $email""".query[(String, RoleId)].to[List]
          } yield Option.when(!isAdmin)(rows)
        ).flatMap {
          case None       => ZIO.none
          // Each stored CRN is decoded here. A single undecodable string fails the whole
          // resolution with SchemaNotRespected instead of being skipped.
          case Some(rows) => ZIO.foreach(rows) { case (crn, roleId) => decode(crn).map(r => (r: Resource) -> roleId) }.asSome
        }
    }

  // ---- user role bindings

  override def addUserRoles(realm: Realm, email: Email, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] =
    // known fails before any SQL when a role is not built in, so nothing is written. insertUser
    // first makes sure the email has an rbac_users row, which loadAllDag lists.
    known(roles) *> run(insertUser(realm, email) *> insertUserRoles(realm, email, resource, roles)).unit

  /**
   * Roles that are not bound, or unknown, match no row. An empty set deletes nothing, since
   * comparing against any of an empty array is never true.
   */
  override def removeUserRoles(realm: Realm, email: Email)(resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] =
    run(
      sql"""delete from cdk_admin.rbac_user_role_bindings
            where realm = $realm and email = $email and resource = ${encode(resource)} and role_id = any(${roleArray(roles)})""".update.run
    ).unit

  /**
   * Deletes every role the user has on the resource, then inserts the new ones, in one
   * ConnectionIO. With an empty roles set the insert has no rows, so only the deletion takes
   * effect.
   */
  override def setUserRoles(realm: Realm, email: Email)(resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] =
    known(roles) *> run(
      insertUser(realm, email) *>
        sql"""delete from cdk_admin.rbac_user_role_bindings
              where realm = $realm and email = $email and resource = ${encode(resource)}""".update.run *>
        insertUserRoles(realm, email, resource, roles)
    ).unit

  override def getUserRoles(realm: Realm, email: Email): IO[PermissionError, RoleBindings] =
    run(
      sql"""select resource, role_id from cdk_admin.rbac_user_role_bindings where realm = $realm and email = $email"""
        .query[(String, RoleId)]
        .to[List]
    ).flatMap(toRoleBindings)

  /**
   * Writes one row per role, all with the same encoded resource. A row already present is left as
   * is, so the returned count can be lower than the number of roles.
   */
  private def insertUserRoles(realm: Realm, email: Email, resource: SealedResource, roles: Set[RoleId]): ConnectionIO[Int] =
    Update[(Realm, Email, String, RoleId)](
      """insert into cdk_admin.rbac_user_role_bindings (realm, email, resource, role_id) values (?, ?, ?, ?)
         on conflict do nothing"""
    ).updateMany(roles.toList.map(role => (realm, email, encode(resource), role)))

  // ---- group role bindings and members

  override def getGroupRoles(realm: Realm, groupId: String): IO[PermissionError, RoleBindings] =
    run(
      sql"""select resource, role_id from cdk_admin.rbac_group_role_bindings where realm = $realm and group_id = $groupId"""
        .query[(String, RoleId)]
        .to[List]
    ).flatMap(toRoleBindings)

  /**
   * Works like setUserRoles (delete, then insert) but creates no row for the group itself. An
   * empty roles set clears the group's bindings on the resource.
   */
  override def setGroupRoles(realm: Realm, groupId: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] =
    known(roles) *> run(
      sql"""delete from cdk_admin.rbac_group_role_bindings
            where realm = $realm and group_id = $groupId and resource = ${encode(resource)}""".update.run *>
        insertGroupRoles(realm, groupId, resource, roles)
    ).unit

  /**
   * The conflict clause skips roles already bound, so adding a role twice leaves a single row.
   */
  override def addGroupRoles(realm: Realm, groupId: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] =
    known(roles) *> run(insertGroupRoles(realm, groupId, resource, roles)).unit

  override def removeGroupRoles(realm: Realm, groupId: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] =
    run(
      sql"""delete from cdk_admin.rbac_group_role_bindings
            where realm = $realm and group_id = $groupId and resource = ${encode(resource)} and role_id = any(${roleArray(roles)})""".update.run
    ).unit

  private def insertGroupRoles(realm: Realm, groupId: String, resource: SealedResource, roles: Set[RoleId]): ConnectionIO[Int] =
    Update[(Realm, String, String, RoleId)](
      """insert into cdk_admin.rbac_group_role_bindings (realm, group_id, resource, role_id) values (?, ?, ?, ?)
         on conflict do nothing"""
    ).updateMany(roles.toList.map(role => (realm, groupId, encode(resource), role)))

  /**
   * Each member first gets an rbac_users row, then a membership row. Members already in the group
   * are skipped by the conflict clause.
   */
  override def addGroupMembers(realm: Realm, group: String, members: List[Email]): IO[PermissionError, Unit] =
    run(
      members.traverse_(insertUser(realm, _)) *>
        Update[(Realm, String, Email)](
          """insert into cdk_admin.rbac_group_members (realm, group_id, email) values (?, ?, ?) on conflict do nothing"""
        ).updateMany(members.map(m => (realm, group, m)))
    ).unit

  /**
   * Matches emails against a text array; members not in the group, or an empty list, delete
   * nothing.
   */
  override def removeGroupMembers(realm: Realm, group: String, members: List[Email]): IO[PermissionError, Unit] =
    run(
      sql"""delete from cdk_admin.rbac_group_members
            where realm = $realm and group_id = $group and email = any(${members.map(Email.unwrap).toArray})""".update.run
    ).unit

  /**
   * Removes only the group's bindings and memberships. Its former members stay as users and keep
   * their direct bindings.
   */
  override def deleteGroup(realm: Realm, groupId: String): IO[PermissionError, Unit] =
    run(
      sql"""delete from cdk_admin.rbac_group_role_bindings where realm = $realm and group_id = $groupId""".update.run *>
        sql"""delete from cdk_admin.rbac_group_members where realm = $realm and group_id = $groupId""".update.run
    ).unit

  // ---- users, clusters, tokens

  override def createUser(realm: Realm, email: Email): IO[PermissionError, Unit] = run(insertUser(realm, email)).unit

  /**
   * Inside one ConnectionIO it deletes the user's direct bindings, then its group memberships,
   * then its user row. Bindings held by groups are left untouched.
   */
  override def deleteUser(realm: Realm, email: Email): IO[PermissionError, Unit] =
    run(
      sql"""delete from cdk_admin.rbac_user_role_bindings where realm = $realm and email = $email""".update.run *>
        sql"""delete from cdk_admin.rbac_group_members where realm = $realm and email = $email""".update.run *>
        sql"""delete from cdk_admin.rbac_users where realm = $realm and email = $email""".update.run
    ).unit

  /**
   * An insert that hits a conflict is dropped, so calling this for a user already present does
   * nothing.
   */
  private def insertUser(realm: Realm, email: Email): ConnectionIO[Int] =
    sql"""insert into cdk_admin.rbac_users (realm, email) values ($realm, $email) on conflict do nothing""".update.run

  /**
   * Upserts on (realm, cluster_id): calling again replaces the stored Kafka Connect ids. For
   * example, ids [a, b] followed by [b] leave only [b].
   */
  override def createCluster(realm: Realm, clusterId: ClusterId, kafkaConnectIds: Iterable[KafkaConnectId]): IO[PermissionError, Unit] = {
    val connectIds = kafkaConnectIds.map(KafkaConnectId.unwrap).toArray
    run(
      sql"""insert into cdk_admin.rbac_clusters (realm, cluster_id, kafka_connect_ids) values ($realm, $clusterId, $connectIds)
            on conflict (realm, cluster_id) do update set kafka_connect_ids = excluded.kafka_connect_ids""".update.run
    ).unit
  }

  override def deleteCluster(realm: Realm, clusterId: ClusterId): IO[PermissionError, Unit] = {
    val clusterCrn = Cluster(clusterId.toString).toCRN
    // Bindings are matched on the CRN text. For cluster c1 this means "cluster/c1" itself or
    // anything starting with "cluster/c1/", such as topics or connectors in it. Bindings on
    // Cluster("*"), Env.AllClusters or names without a cluster stay.
    val inCluster  = s"$clusterCrn/%"
    run(
      sql"""delete from cdk_admin.rbac_user_role_bindings
            where realm = $realm and (resource = $clusterCrn or resource like $inCluster)""".update.run *>
        sql"""delete from cdk_admin.rbac_group_role_bindings
              where realm = $realm and (resource = $clusterCrn or resource like $inCluster)""".update.run *>
        sql"""delete from cdk_admin.rbac_clusters where realm = $realm and cluster_id = $clusterId""".update.run
    ).unit
  }

  override def addApplicationInstanceToken(
      realm: Realm,
      application: ResourceName,
      applicationInstance: ResourceName,
      tokenId: String
  ): IO[PermissionError, Unit] =
    // Upserts on (realm, token_id), so binding a token again moves it to the new application and
    // instance. bindingsOf reads only the application column.
    run(
      sql"""insert into cdk_admin.rbac_application_instance_tokens (realm, token_id, application, application_instance)
            values ($realm, $tokenId, $application, $applicationInstance)
            on conflict (realm, token_id) do update
            set application = excluded.application, application_instance = excluded.application_instance""".update.run
    ).unit

  override def loadAllDag(realm: Realm): IO[PermissionError, RealmDag] =
    // The six reads share one run, and binding CRNs are decoded only afterwards. A single bad
    // stored resource therefore fails the whole load.
    for {
      all <- run(
               for {
                 // Users and memberships are ordered by the SQL, so each groupMembers list keeps
                 // email order. Bindings, clusters and tokens come in database order.
                 users   <- sql"select email from cdk_admin.rbac_users where realm = $realm order by email".query[Email].to[List]
                 members <- sql"select group_id, email from cdk_admin.rbac_group_members where realm = $realm order by group_id, email"
                              .query[(String, Email)]
                              .to[List]
                 userRows <- sql"select email, resource, role_id from cdk_admin.rbac_user_role_bindings where realm = $realm"
                               .query[(Email, String, RoleId)]
                               .to[List]
                 groupRows <- sql"select group_id, resource, role_id from cdk_admin.rbac_group_role_bindings where realm = $realm"
                                .query[(String, String, RoleId)]
                                .to[List]
                 clusters <- sql"select cluster_id, kafka_connect_ids from cdk_admin.rbac_clusters where realm = $realm"
                               .query[(ClusterId, Array[UUID])]
                               .to[List]
                 tokens <- sql"""select token_id, application, application_instance
                                 from cdk_admin.rbac_application_instance_tokens where realm = $realm"""
                             .query[(String, ResourceName, ResourceName)]
                             .to[List]
               } yield (users, members, userRows, groupRows, clusters, tokens)
             )
      (users, members, userRows, groupRows, clusters, tokens) = all
      userBindings  <- byOwner(userRows)
      groupBindings <- byOwner(groupRows)
    } yield RealmDag(
      realm,
      users,
      members.groupMap(_._1)(_._2),
      userBindings,
      groupBindings,
      clusters.map { case (id, connects) => id -> connects.toList.map(KafkaConnectId.wrap) }.toMap,
      tokens.map { case (t, app, inst) => t -> (app, inst) }.toMap
    )

  // ---- helpers

  private def byOwner[K](rows: List[(K, String, RoleId)]): IO[PermissionError, Map[K, Map[SealedResource, Set[RoleId]]]] =
    // groupMap keeps each owner's rows in their original order. Decoding then runs owner by owner
    // and stops at the first failure.
    ZIO
      .foreach(rows.groupMap(_._1)(r => (r._2, r._3)).toList) { case (owner, ownerRows) => toRoleBindings(ownerRows).map(owner -> _.rolesByResource) }
      .map(_.toMap)

  /**
   * Rows on the same resource merge into one set, and duplicate rows collapse. For example,
   * (topic, r1) and (topic, r2) give topic -> {r1, r2}.
   */
  private def toRoleBindings(rows: List[(String, RoleId)]): IO[PermissionError, RoleBindings] =
    ZIO
      .foreach(rows) { case (crn, roleId) => decode(crn).map(_ -> roleId) }
      .map(bindings => RoleBindings(bindings.groupMap(_._1)(_._2).view.mapValues(_.toSet).toMap))

  private def encode(resource: SealedResource): String = codecs.sealedResourceCodec.encode(resource)

  /**
   * Turns a codec failure into SchemaNotRespected, carrying the codec's message.
   */
  private def decode(crn: String): IO[PermissionError, SealedResource] =
    ZIO.fromEither(codecs.sealedResourceCodec.decode(crn)).mapError(PermissionError.SchemaNotRespected(_))

  private def roleArray(roles: Set[RoleId]): Array[String] = roles.toArray.map(RoleId.unwrap)

  private def known(roles: Set[RoleId]): IO[PermissionError, Unit] =
    // Fails with UnknownDefinition for the first role, in set iteration order, that
    // BuiltinRole.byId lacks. An empty set passes.
    ZIO.foreachDiscard(roles)(role => ZIO.fail(PermissionError.UnknownDefinition(RoleId.unwrap(role))).unless(BuiltinRole.byId.contains(role)))
}

object PlatformPermissionServiceLive {

  /** Whose permissions are resolved. */
  private sealed trait Principal
  private object Principal {
    final case class User(email: Email)                      extends Principal
    /**
     * Token ids are UUIDs here but stored as text, so bindingsOf compares tokenId.toString.
     */
    final case class ApplicationInstanceToken(tokenId: UUID) extends Principal
    /** An admin token: every permission of its organization. */
    case object Admin extends Principal
  }

  /** The cluster a resource lies in (`*` for every cluster), if it lies in clusters at all. */
  private def clusterScope(resource: Resource): Option[String] = resource match {
    case Cluster(c)                 => Some(c)
    case Env.AllClusters            => Some("*")
    // A named resource with no cluster counts as lying in every cluster. Only a binding on
    // Cluster("*") or Env.AllClusters reaches it, never one on a single cluster.
    case Topic(_, c)                => Some(c.getOrElse("*"))
    case Subject(_, c)              => Some(c.getOrElse("*"))
    case ConsumerGroup(_, c)        => Some(c.getOrElse("*"))
    case KsqlDB(_, c)               => Some(c.getOrElse("*"))
    // Connectors at the root lie in every cluster. Namespaced connectors lie in their cluster,
    // whatever their Kafka Connect id.
    case KafkaConnect(namespace, _) =>
      namespace match {
        case KafkaConnectNamespace.Root                     => Some("*")
        case KafkaConnectNamespace.ClusterId(c)             => Some(c)
        case KafkaConnectNamespace.ClusterIdAndConnectId(c, _) => Some(c)
      }
    // Platform and GovernanceApplication lie in no cluster, so no cluster binding covers them.
    case _ => None
  }

  /**
   * A bound "*" covers any cluster, including "*". A bound id covers only the same id, so
   * clusterCovers("c1", "*") is false.
   */
  private def clusterCovers(bound: String, target: String): Boolean = bound == "*" || bound == target

  /** A LITERAL name covers itself; a PREFIXED one (`prefix*`) covers every name, or prefix, that starts with its prefix. */
  private def nameCovers(bound: String, target: String): Boolean =
    // Only a trailing * makes a pattern. Bound "orders*" covers "orders", "orders-v1" and the
    // pattern "orders-*". Bound "*" becomes "" and covers everything. A literal "orders" does not
    // cover "orders*".
    if (bound.endsWith("*")) target.startsWith(bound.dropRight(1)) else bound == target

  private def namedCovers(boundName: String, boundCluster: Option[String], name: String, cluster: Option[String]): Boolean =
    // A missing cluster on either side reads as "*". So a binding on Topic("t", None) covers
    // Topic("t", Some("c1")), but a binding on Topic("t", Some("c1")) does not cover Topic("t",
    // None).
    clusterCovers(boundCluster.getOrElse("*"), cluster.getOrElse("*")) && nameCovers(boundName, name)

  /**
   * Whether a role bound on `bound` applies to `target`: the same resource; Platform covers all; a
   * cluster (or the cluster wildcard) covers itself and what lies in it; named resources cover the
   * names their pattern matches, in the clusters they cover.
   */
  def covers(bound: Resource, target: Resource): Boolean = (bound, target) match {
    // Equality is tested first, so a resource always covers itself; for GovernanceApplication the
    // only other cover is Platform.
    case (b, t) if b == t                          => true
    case (Platform, _)                             => true
    // Cluster("c1") covers itself, Topic(_, Some("c1")) and connectors in c1. Cluster("*") covers
    // everything that has a cluster scope.
    case (Cluster(c), t)                           => clusterScope(t).exists(clusterCovers(c, _))
    // Covers every resource with a cluster scope, but not Platform or applications.
    case (Env.AllClusters, t)                      => clusterScope(t).isDefined
    // Named kinds only cover their own kind, so a Topic binding never covers a Subject of the same
    // name.
    case (Topic(bn, bc), Topic(n, c))              => namedCovers(bn, bc, n, c)
    case (Subject(bn, bc), Subject(n, c))          => namedCovers(bn, bc, n, c)
    case (ConsumerGroup(bn, bc), ConsumerGroup(n, c)) => namedCovers(bn, bc, n, c)
    case (KsqlDB(bn, bc), KsqlDB(n, c))            => namedCovers(bn, bc, n, c)
    case (KafkaConnect(bns, bn), KafkaConnect(ns, n)) =>
      val namespaceCovers = (bns, ns) match {
        // A root binding covers connectors everywhere, judged by name alone. A cluster-level
        // binding covers its cluster's connectors with or without a Kafka Connect id, while an
        // id-level one covers only that id. A narrower namespace never covers a wider one.
        case (KafkaConnectNamespace.Root, _)                                                   => true
        case (KafkaConnectNamespace.ClusterId(bc), KafkaConnectNamespace.ClusterId(c))             => clusterCovers(bc, c)
        case (KafkaConnectNamespace.ClusterId(bc), KafkaConnectNamespace.ClusterIdAndConnectId(c, _)) => clusterCovers(bc, c)
        case (KafkaConnectNamespace.ClusterIdAndConnectId(bc, bid), KafkaConnectNamespace.ClusterIdAndConnectId(c, id)) =>
          clusterCovers(bc, c) && bid == id
        case _ => false
      }
      namespaceCovers && nameCovers(bn, n)
    // Every other pair is not covered, for example a Topic binding against a Cluster target.
    case _ => false
  }
}
