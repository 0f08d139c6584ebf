/*
 * Tests the Postgres repositories for applications, application instances, instance permissions,
 * application groups and policies. The shared layer builds the people repositories and the cluster
 * repository, then a Fixture layer that creates an organization with one cluster, and then the
 * application repositories on top of those. A second organization is created mid-test to show that
 * the same names in different organizations do not clash. The two tests run one after the other,
 * and the second depends on the "shop" application and the "shop-dev" instance made by the first.
 */
package io.alrelin.admin.repository

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.domain.dtos.{CreateKafkaClusterRequest, UpsertApplicationInstancePermissionRequest, UpsertApplicationInstanceRequest, UpsertApplicationRequest}
import io.alrelin.admin.domain.models.UpsertResult.*
import io.alrelin.admin.repository.ApplicationGroupRepository.Error.{WrongApplicationError, WrongApplicationInstanceError}
import io.alrelin.admin.repository.ApplicationInstancePermissionRepository.{ApplicationInstancePermissionCantBeModified, ResourcePermissionStats}
import io.alrelin.admin.repository.ApplicationInstanceRepository.*
import io.alrelin.admin.repository.ApplicationPolicyRepository.ApplicationInstanceReferencePolicy
import io.alrelin.admin.repository.ApplicationRepository.ApplicationHasInstance
import io.alrelin.admin.repository.postgres.*
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.selfserve.*
import io.alrelin.core.domain.selfserve.ApplicationInstancePermission.Permission
import io.alrelin.core.domain.selfserve.policy.ApplicationPolicyKind.TopicKind
import io.alrelin.core.domain.selfserve.policy.{ApplicationPolicy, PolicyConstraint}
import io.alrelin.core.domain.values.ResourceName
import org.junit.runner.RunWith
import zio.*
import zio.test.*

import scala.collection.immutable.SortedSet

/** Applications, their instances, permissions, groups and policies, in the default organization (the first one made). */
@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class ApplicationsSpec extends ZIOSpecDefault {
  /**
   * Short helper that wraps a string as a ResourceName.
   */
  private def rn(s: String) = ResourceName(s)
  private val org           = OrganizationId.defaultOrg

  /**
   * Holds the cluster id and the admin group id of the organization built for the fixture; owner
   * is that group id, used as the owner of every application.
   */
  final case class Fixture(cluster: ClusterId, owner: Int)

  /** An organization with its cluster "main"; the owner is its admin group. */
  private def organization(slug: String) = for {
    o       <- ZIO.serviceWithZIO[OrganizationRepository](_.create(slug, slug))
    owner   <- ZIO.serviceWithZIO[GroupRepository](_.getAdminGroup(o.id))
    cluster <- ZIO.serviceWithZIO[KafkaClusterRepository](_.create(CreateKafkaClusterRequest(None, o.id, ClusterName(NonEmptyString.unsafeFrom("Main")),
                 BootstrapServers("kafka:9092"), None, None, None, None, Set.empty, false, None, None, SubConfiguration.Undefined, ClusterSlug.unsafe("main"),
                 None, false, None, Set.empty, Map.empty)))
  } yield (o.id, Fixture(cluster.id, owner.id))

  /**
   * Only the Fixture is kept. The tests reach this organization through org, the default one, so
   * this layer has to create the first organization.
   */
  private val fixture = ZLayer(organization("apps").map(_._2))

  /**
   * Each instance gets the fixture cluster and a single prefixed topic resource built from the
   * application name. For example, app "shop" gives the prefix "shop.". Policy names are turned
   * into ResourceNames.
   */
  private def instance(name: String, app: String, sa: Option[String], policies: Set[String] = Set.empty) = ZIO.serviceWith[Fixture](f =>
    UpsertApplicationInstanceRequest(rn(name), rn(app), sa, f.cluster, Set(Resource(ResourceType.Topic, s"$app.", PatternType.PREFIXED, None)), policies.map(rn)))

  private def application(name: String) =
    // The name also serves as the title. The description is None, and the owner is the fixture's
    // admin group.
    ZIO.serviceWithZIO[Fixture](f => ZIO.serviceWithZIO[ApplicationRepository](_.upsert(org, UpsertApplicationRequest(rn(name), name, None, f.owner))))

  def spec = suite("application repositories")(
    test("applications, policies and instances: upserts report what changed; an application with instances, a policy in use, an unknown policy, a taken service account or name are refused") {
      // The policy uses all four constraint kinds, so a round trip through the repository has to
      // keep each of them.
      val policy = ApplicationPolicy(rn("p1"), TopicKind, List(PolicyConstraint.Range("spec.partitions", true, 1, 10),
        PolicyConstraint.OneOf("spec.cleanup", false, List("delete")), PolicyConstraint.NoneOf("a", true, Nil), PolicyConstraint.Match("metadata.name", true, "^shop")))
      for {
        apps     <- ZIO.service[ApplicationRepository]
        pols     <- ZIO.service[PostgresApplicationPolicyRepository]
        insts    <- ZIO.service[PostgresApplicationInstanceRepository]
        created  <- application("shop")
        same     <- application("shop")
        found    <- apps.findByName(org, rn("shop"))
        // The first upsert is Created and an identical second one is NotChanged. Dropping the
        // constraints is Updated, and sending the full policy again restores them, which is also
        // Updated.
        p        <- ZIO.foreach(List(policy, policy, policy.copy(constraints = Nil), policy))(pols.upsert(org, _))
        req      <- instance("shop-dev", "shop", Some("sa-dev"), Set("p1"))
        i1       <- insts.upsert(org, req)
        // Upserting the same request a second time reports NotChanged.
        i2       <- insts.upsert(org, req)
        // another organization holds an instance of the same name, with other resources and its own link to a policy p2
        (o2, f2) <- organization("other")
        // A policy named p2 exists in both organizations. Only the other organization's instance
        // links to it, so listing the policies for "shop-dev" here must return p1 alone.
        _        <- pols.upsert(org, policy.copy(name = rn("p2"))) *> pols.upsert(o2, policy.copy(name = rn("p2")))
        _        <- apps.upsert(o2, UpsertApplicationRequest(rn("shop"), "shop", None, f2.owner))
        // This reuses the instance name and the service account "sa-dev" in the other
        // organization, and it succeeds. That shows the checks that refuse duplicates below apply
        // within a single organization.
        _        <- insts.upsert(o2, req.copy(cluster = f2.cluster, resources = Set(Resource(ResourceType.Topic, "other.", PatternType.PREFIXED, None)), topicPoliciesRef = Set(rn("p2"))))
        // The result must equal this organization's request exactly, with none of the other
        // organization's resources or policies mixed in.
        got      <- insts.findByName(org, rn("shop-dev"))
        linked   <- pols.list(org, Some(rn("shop-dev")))
        // The unknown policy name is reported in a set of the names that could not be resolved.
        unknown  <- instance("shop-prd", "shop", Some("sa-prd"), Set("nope")).flatMap(insts.upsert(org, _)).flip
        // A new instance that asks for a service account already linked to "shop-dev" is refused;
        // the error names the account and the instance that asked for it.
        saTaken  <- instance("shop-x", "shop", Some("sa-dev")).flatMap(insts.upsert(org, _)).flip
        // The same instance name under a different application is still a conflict, so instance
        // names are unique across applications in an organization.
        nameUsed <- instance("shop-dev", "other", None).flatMap(insts.upsert(org, _)).flip
        // The application cannot be deleted while "shop-dev" exists, and p1 cannot be deleted
        // while that instance refers to it.
        hasInst  <- apps.delete(org, rn("shop")).flip
        inUse    <- pols.delete(org, TopicKind, rn("p1")).flip
      } yield assertTrue(
        (created, same) == (Created, NotChanged),
        found.contains(Application(rn("shop"), "shop", None, "admin")),
        p == List(Created, NotChanged, Updated, Updated),
        (i1, i2) == (Created, NotChanged),
        got.contains(req.toApplicationInstance(ClusterSlug.unsafe("main"))),
        linked == List(policy),
        unknown == PolicyReferenceUnknown(Set(rn("nope"))),
        saTaken == ServiceAccountIsAlreadyLinkedToAnotherApplicationInstance("sa-dev", rn("shop-x")),
        nameUsed == ApplicationInstanceNameConflict(rn("shop-dev")),
        hasInst == ApplicationHasInstance(rn("shop")),
        inUse == ApplicationInstanceReferencePolicy(rn("p1"))
      )
    },
    test("instance permissions and application groups: a permission name is given once; groups need their application and instances; instances in use stay") {
      for {
        perms  <- ZIO.service[PostgresApplicationInstancePermissionRepository]
        groups <- ZIO.service[ApplicationGroupRepository]
        insts  <- ZIO.service[PostgresApplicationInstanceRepository]
        f      <- ZIO.service[Fixture]
        // Creates a second application with its instance "bill-dev", which receives the grant
        // below.
        _      <- application("bill") *> instance("bill-dev", "bill", None).flatMap(insts.upsert(org, _))
        // The permission named "read-orders" lets "bill-dev" read the literal topic "shop.orders",
        // which belongs to "shop-dev".
        grant   = UpsertApplicationInstancePermissionRequest(rn("shop"), f.cluster, rn("shop-dev"), rn("read-orders"), ResourceType.Topic, "shop.orders",
                    Permission.Read, PatternType.LITERAL, None, rn("bill-dev"))
        made   <- perms.create(org, grant)
        // Creating the identical permission again returns false instead of failing.
        again  <- perms.create(org, grant)
        // Reusing the name "read-orders" with a different owner and grantee is refused, because a
        // permission name cannot be redefined.
        name   <- perms.create(org, grant.copy(applicationName = rn("bill"), appInstanceName = rn("bill-dev"), grantedTo = rn("shop-dev"))).flip
        listed <- perms.list(org, filterByGrantedTo = Some(rn("bill-dev")))
        // a second instance reads the topic too, through a prefix
        _      <- perms.create(org, grant.copy(applicationName = rn("bill"), appInstanceName = rn("bill-dev"), name = rn("bill-read"), resourceName = "shop.",
                    resourcePatternType = PatternType.PREFIXED))
        // The stats expect 2 in the first field, counting both the literal grant and the prefixed
        // one, since both cover "shop.orders".
        stats  <- perms.countSubscribedApplication(org, ClusterSlug.unsafe("main"), "shop.orders", ResourceType.Topic)
        // The group gives the Viewer role on the "shop." topic prefix of "shop-dev". Members join
        // through the external group "ldap-ops" or through the one listed email.
        group   = ApplicationGroup(rn("shop-ops"), rn("shop"), "Ops", "", SortedSet(ApplicationGroup.ApplicationResourcePermission(rn("shop-dev"),
                    ResourceType.Topic, PatternType.PREFIXED, None, "shop.", SortedSet(RoleId("Viewer")))), SortedSet("ldap-ops"),
                    SortedSet(Repos.email("ann")), SortedSet.empty)
        // A dry upsert reports Created but writes nothing, as the lookup right after it returns
        // None.
        dry    <- groups.dryUpsert(group)
        none   <- groups.findByName(rn("shop-ops"))
        up     <- groups.upsert(group)
        byUser <- groups.findByUser(Repos.email("ann"))
        byExt  <- groups.findByExternalGroups(List("ldap-ops"))
        // The group is refused when its application does not exist, and also when one of its
        // permissions names an instance that does not exist.
        noApp  <- groups.upsert(group.copy(name = rn("g3"), appName = rn("nope"))).flip
        noInst <- groups.upsert(group.copy(name = rn("g2"), permissions = group.permissions.map(_.copy(appInstance = rn("nope"))))).flip
        // While the permission exists, deleting "shop-dev" fails for the permission. Once the
        // permission is removed, the group still points at the instance, so the second attempt
        // fails for the group.
        hasP   <- insts.delete(org, rn("shop-dev")).flip
        _      <- perms.delete(org, rn("read-orders"))
        hasG   <- insts.delete(org, rn("shop-dev")).flip
        del    <- groups.delete(rn("shop-ops"))
      } yield assertTrue(
        made && !again,
        name == ApplicationInstancePermissionCantBeModified("read-orders"),
        listed == List(grant.toApplicationInstancePermission),
        stats == ResourcePermissionStats(2, 0),
        (dry, none, up) == (Created, None, Created),
        byUser == List(group) && byExt == List(group),
        noApp == WrongApplicationError() && noInst == WrongApplicationInstanceError(),
        hasP == ApplicationInstanceHasPermission(rn("shop-dev")) && hasG == ApplicationInstanceHasGroup(rn("shop-dev")),
        del
      )
    }
  ).provideShared(
    Repos.people >+> PostgresKafkaClusterRepository.layer >+> fixture >+> (PostgresApplicationRepository.layer ++ PostgresApplicationPolicyRepository.layer ++
      PostgresApplicationInstanceRepository.layer ++ PostgresApplicationInstancePermissionRepository.layer ++ PostgresApplicationGroupRepository.layer)
  ) @@ TestAspect.sequential @@ TestAspect.withLiveRandom
}
