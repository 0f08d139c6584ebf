/*
 * Runs the admin services end to end over PostgreSQL. Services.all builds them from a placeholder
 * console config, with DeletionService and an application repository layered on top. Each test
 * makes its own organization and adds an admin and a plain member, together with their ApiCaller
 * identities, through the companion's helpers. It then drives one service through allowed and
 * refused calls, turning expected failures into values with flip. Audit records are checked by
 * reading the audit-log table directly. Certificate checks build self-signed certificates, a PEM
 * file and a JKS file on the spot. All tests share one database and run in order.
 */
package io.alrelin.admin.service

import doobie.implicits.*
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.{UpdateResource, UpdateResourceAction}
import io.alrelin.admin.domain.dtos.{UpsertApplicationInstanceRequest, UpsertApplicationRequest}
import io.alrelin.admin.domain.models.{Certificate, TlsStatus, UpsertResult}
import io.alrelin.admin.repository.*
import io.alrelin.admin.repository.postgres.*
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.Monitoring
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterName}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.{PlatformPermissionService, Resource}
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.database.schemas.AdminDataSource
import org.junit.runner.RunWith
import zio.*
import zio.interop.catz.*
import zio.test.*

import java.io.ByteArrayInputStream
import java.net.ServerSocket
import java.nio.file.Files
import java.security.cert.{CertificateFactory, X509Certificate}
import java.security.{KeyPairGenerator, KeyStore, PrivateKey, Signature}

/** The admin services over PostgreSQL, built from the companions' Live layers, with no licence (free plan). */
@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class AdminServicesSpec extends ZIOSpecDefault {
  import AdminServicesSpec.*
  import io.alrelin.admin.repository.Repos.email

  /**
   * The suite runs sequentially over one shared layer and uses the live Random service in place of
   * the test one.
   */
  def spec = suite("admin services")(
    test("organizations: create, find, delete; an invalid slug is refused") {
      for {
        orgs    <- ZIO.service[OrganizationService]
        // create yields a raw id, which is wrapped as OrganizationId. The slug "No Slug" is
        // refused with InvalidSlug.
        id      <- orgs.create("acme", "Acme").map(OrganizationId.wrap)
        invalid <- orgs.create("No Slug", "x").flip
        (ann, _) <- member(id, "ann", admin = true)
        bySlug  <- orgs.findBySlug("acme", ann.email)
        mine    <- orgs.findAll(ann.email)
        // Deletion goes through DeletionService. Afterwards findById fails with NotFound, and a
        // second deletion reports OrganizationNotFound for the same id.
        _       <- ZIO.serviceWithZIO[DeletionService](_.deleteOrganization(id))
        gone    <- orgs.findById(id).flip
        again   <- ZIO.serviceWithZIO[DeletionService](_.deleteOrganization(id)).flip
      } yield assertTrue(
        invalid.isInstanceOf[OrganizationService.InvalidSlug],
        bySlug._1.id == id && bySlug._3 == 1,
        mine.map(_._1.slug) == Vector("acme"),
        gone.isInstanceOf[OrganizationService.NotFound],
        again == DeletionService.Error.OrganizationNotFound(id)
      )
    },
    test("users: create, upsert, update, role bindings (audited with the modifier and the removed roles), delete") {
      for {
        org         <- organization("users")
        (ann, asAnn) <- member(org, "ann", admin = true)
        (bob, asBob) <- member(org, "bob", admin = false)
        users       <- ZIO.service[UserService]
        // bob already exists, so createUser with his email fails with UserAlreadyExist.
        dup         <- users.createUser(bob.email, None, None, None, None, None, None, None, false).flip
        // The same upsert twice gives Created, then NotChanged, because the second, identical
        // request changes nothing.
        created     <- users.createOrUpdateUser(email("cy"), Some("Cy"), None, Map(Resource.Platform -> Set(BuiltinRole.UserView.id)), org, asAnn)
        same        <- users.createOrUpdateUser(email("cy"), Some("Cy"), None, Map(Resource.Platform -> Set(BuiltinRole.UserView.id)), org, asAnn)
        // bob is a plain member, so his upsert is refused with a Forbidden that carries a
        // non-empty message.
        denied      <- users.createOrUpdateUser(email("dee"), None, None, Map.empty, org, asBob).flip
        _           <- users.updateUser(email("cy"), Some("Cyril"), Some("Doe"), None, None, None, None, false)
        cy          <- users.findUserByEmail(email("cy"))
        // The cluster roles go from Viewer and Editor, to Editor removed, to Editor added back
        // through updateResourcesOfUser. The final bindings are UserView on the platform plus
        // Viewer and Editor on the cluster.
        _           <- users.addResourcesOfUser(cy.email, org, asAnn, Map(cluster -> Set(BuiltinRole.Viewer.id, BuiltinRole.Editor.id)))
        _           <- users.deleteResourcesOfUser(cy.email, org, asAnn, Map(cluster -> Set(BuiltinRole.Editor.id)))
        _           <- users.updateResourcesOfUser(cy.id, org, List(UpdateResource(UpdateResourceAction.Add, BuiltinRole.Editor.id, cluster)), ann.email)
        roles       <- users.resourcesOfUser(cy.email, org)
        // Exactly one deletion event exists, recorded under ann's email with the removed role
        // Editor. Added events are also recorded under the modifier and never under cy.
        audit       <- events("admin.user.permission.deleted")
        added       <- events("admin.user.permission.added")
        // bob may not delete users. ann's deletion returns true and a repeat returns false, after
        // which cy can no longer be found.
        refused     <- users.deleteUser(cy.email, asBob, org).flip
        deleted     <- users.deleteUser(cy.email, asAnn, org)
        again       <- users.deleteUser(cy.email, asAnn, org)
        gone        <- users.findUserByEmail(cy.email).flip
      } yield assertTrue(
        dup.isInstanceOf[UserService.UserAlreadyExist],
        created == UpsertResult.Created && same == UpsertResult.NotChanged,
        denied.isInstanceOf[UserService.Forbidden] && denied.message.nonEmpty,
        cy.firstName.contains("Cyril") && cy.lastName.contains("Doe"),
        roles.user.view.mapValues(_.toSet).toMap ==
          Map(Resource.Platform -> Set(BuiltinRole.UserView.id), cluster -> Set(BuiltinRole.Viewer.id, BuiltinRole.Editor.id)),
        audit == List(ann.email.toString -> List("Editor")),
        added.contains(ann.email.toString -> List("Editor")) && !added.exists(_._1 == cy.email.toString),
        refused.isInstanceOf[UserService.Forbidden],
        deleted && !again,
        gone.isInstanceOf[UserService.UserNotFound]
      )
    },
    test("groups: create, update, delete, members, external-group sync") {
      for {
        org          <- organization("groups")
        (ann, asAnn) <- member(org, "ann", admin = true)
        (bob, _)     <- member(org, "bob", admin = false)
        groups       <- ZIO.service[GroupService]
        // The group is created with slug ops and linked to the external group ext-ops. A second
        // create with that slug fails with the message asserted below.
        id           <- groups.create("Ops", Some("on call"), Some("ops"), org, asAnn, List("ext-ops"))
        dup          <- groups.create("Ops", None, Some("ops"), org, asAnn, Nil).flip
        _            <- groups.update(id, "Ops team", None, ann.email, List("ext-ops"))
        // Adding bob twice fails with AlreadyAMember, and removing him twice fails with
        // NotAMember. The removal event records ann as actor with an empty role list.
        _            <- groups.addUser(id, bob.id, asAnn)
        twice        <- groups.addUser(id, bob.id, asAnn).flip
        _            <- groups.removeUser(id, bob.id, asAnn)
        notMember    <- groups.removeUser(id, bob.id, asAnn).flip
        removal      <- events("admin.group.member.deleted")
        // Syncing bob's external groups to ext-ops makes him a member flagged externalMapping, and
        // a manual removal is then refused with ManagedByExternalGroup. Syncing to an empty list
        // removes him again.
        _            <- groups.synchronizeExternalGroups(bob.email, List("ext-ops"))
        synced       <- groups.findById(id, ann.email)
        managed      <- groups.removeUser(id, bob.id, asAnn).flip
        _            <- groups.synchronizeExternalGroups(bob.email, Nil)
        unsynced     <- groups.findById(id, ann.email)
        // The admin group can't be renamed. It can't lose ann, its only member, and it can't be
        // deleted.
        admin        <- ZIO.serviceWithZIO[GroupRepository](_.getAdminGroup(org))
        rename       <- groups.update(admin.id, "Renamed", admin.description, ann.email, Nil).flip
        lastAdmin    <- groups.removeUserFromAdminGroup(org, ann.id).flip
        keepAdmin    <- groups.delete(admin.id, asAnn).flip
        // After deletion by id the group is NotFound, and deleting by its slug ops then returns
        // false.
        _            <- groups.delete(id, asAnn)
        gone         <- groups.find(id).flip
        bySlug       <- groups.delete("ops", asAnn, org)
      } yield assertTrue(
        dup.message == "Group ops already exists",
        twice.isInstanceOf[GroupService.AlreadyAMember],
        notMember.isInstanceOf[GroupService.NotAMember],
        removal == List(ann.email.toString -> Nil),
        synced._1.name == "Ops team" && synced._2.map(m => m.user.email -> m.externalMapping) == List(bob.email -> true),
        managed.isInstanceOf[GroupService.ManagedByExternalGroup],
        unsynced._2.isEmpty,
        rename.message == "name can't be updated on admin group",
        lastAdmin.isInstanceOf[GroupService.AdminGroupShouldHaveAtLeastOnMember],
        keepAdmin.isInstanceOf[GroupService.Forbidden],
        gone.isInstanceOf[GroupService.NotFound],
        !bySlug
      )
    },
    test("certificates: every one of a PEM file and of a JKS file (a wrong password or a missing file is refused); a closed port is an unreachable TLS target") {
      // Two unrelated self-signed certificates are written once as concatenated PEM blocks and
      // once as two entries of a JKS store; both files must yield the same certificates.
      val (_, ca)    = selfSigned("localhost")
      val (_, other) = selfSigned("other")
      val pems       = List(ca, other).map(c => CertificateCodec.encode(c).toOption.get).mkString("\n")
      for {
        org     <- organization("certs")
        certs   <- ZIO.service[CertificateService]
        // A port is taken from the OS and released, so nothing is expected to listen there, and
        // tlsTest reports UnreachableTarget within the five-second limit.
        closed  <- ZIO.attempt { val s = new ServerSocket(0); s.close(); s.getLocalPort }
        down    <- certs.tlsTest(org, "127.0.0.1", closed, 5.seconds)
        pemFile <- tempFile(Files.writeString(_, pems))
        fromPem <- certs.createFromFile(pemFile, None, org)
        jksFile <- tempFile(f => Files.write(f, jks(ca, other, "secret")))
        // A wrong JKS password and a path that doesn't exist both fail with Unreadable. The JKS
        // results are compared as a set of encodings, which leaves their order open.
        wrong   <- certs.createFromFile(jksFile, Some(Certificate.JksPassword("wrong")), org).flip
        missing <- certs.createFromFile(pemFile + ".missing", None, org).flip
        fromJks <- certs.createFromFile(jksFile, Some(Certificate.JksPassword("secret")), org)
      } yield assertTrue(
        down == TlsStatus.UnreachableTarget,
        fromPem.map(_.subjectDn.toString) == List("CN=localhost", "CN=other"),
        wrong.isInstanceOf[CertificateService.Unreadable] && missing.isInstanceOf[CertificateService.Unreadable],
        fromJks.map(_.encoded).toSet == fromPem.map(_.encoded).toSet
      )
    },
    test("tokens: validated until deleted; application-instance tokens are made, listed and deleted by who may") {
      for {
        org          <- organization("tokens")
        (ann, asAnn) <- member(org, "ann", admin = true)
        (_, asBob)   <- member(org, "bob", admin = false)
        tokens       <- ZIO.service[TokenService]
        // The admin token validates to its own id, the organization and ann as creator. A string
        // that is not a token fails with Malformed.
        admin        <- tokens.createAdminToken(asAnn, "ci")
        valid        <- tokens.validateToken(admin.token)
        malformed    <- tokens.validateToken("not-a-token").flip
        // applicationInstance sets up the instance shop-dev. A token for an unknown instance fails
        // with ApplicationInstanceNotFound, and bob may not create one.
        instance     <- applicationInstance(org, asAnn)
        app          <- tokens.createApplicationInstanceToken(asAnn, "app", instance)
        noInstance   <- tokens.createApplicationInstanceToken(asAnn, "app", ResourceName.unsafe("nope")).flip
        appDenied    <- tokens.createApplicationInstanceToken(asBob, "app", instance).flip
        appValid     <- tokens.validateToken(app.token)
        // bob can list the instance's tokens but not delete them. ann deletes both tokens; after
        // that, a repeat delete and validation of the revoked admin token both fail with NotFound.
        appListed    <- tokens.listApplicationInstanceToken(asBob, instance)
        notDeleted   <- tokens.deleteToken(asBob, app.id).flip
        _            <- tokens.deleteToken(asAnn, app.id) *> tokens.deleteToken(asAnn, admin.id)
        again        <- tokens.deleteToken(asAnn, admin.id).flip
        revoked      <- tokens.validateToken(admin.token).flip
      } yield assertTrue(
        valid.id == admin.id && valid.organizationId == org && valid.createdBy.contains(ann.id),
        malformed.isInstanceOf[TokenService.Malformed],
        noInstance.isInstanceOf[TokenService.ApplicationInstanceNotFound],
        appDenied.isInstanceOf[TokenService.Forbidden],
        appValid.id == app.id,
        appListed.map(_.id) == List(app.id),
        notDeleted.isInstanceOf[TokenService.Forbidden],
        again.isInstanceOf[TokenService.NotFound],
        revoked.isInstanceOf[TokenService.NotFound]
      )
    }
  ).provideShared(services) @@ TestAspect.sequential @@ TestAspect.withLiveRandom
}

object AdminServicesSpec {
  import io.alrelin.admin.repository.Repos.email

  /**
   * Env is everything Services.all builds, plus the two services layered on top for deletion and
   * application setup.
   */
  type Env = Services.All & DeletionService & ApplicationRepository

  /**
   * >+> keeps Services.All in the output. makeSome builds DeletionService and the application
   * repository from it, with Services.All as the one input left open.
   */
  val services: TaskLayer[Env] =
    Services.all(ConsoleConfig("unused")) >+> ZLayer.makeSome[Services.All, DeletionService & ApplicationRepository](
      DeletionService.live,
      PostgresApplicationRepository.layer
    )

  val cluster: Resource.SealedResource = Resource.Cluster("6a1c0d9e-0000-4000-8000-000000000001")

  /**
   * The slug doubles as the organization's display name; create's raw id is wrapped as
   * OrganizationId.
   */
  def organization(slug: String): ZIO[Env, Any, OrganizationId] =
    ZIO.serviceWithZIO[OrganizationService](_.create(slug, slug)).map(OrganizationId.wrap)

  /** A new user, added to the organization (as admin or as plain member) the way the program adds members. */
  def member(org: OrganizationId, name: String, admin: Boolean) =
    // The email combines the name and the organization id, so the same name in two test
    // organizations gives two distinct users. The returned ApiCaller.User pairs that email with
    // the organization and is passed as the caller.
    for {
      user <- ZIO.serviceWithZIO[UserService](_.createUser(email(s"$name-$org"), None, Some(name), None, None, None, None, None, false))
      _    <- ZIO.serviceWithZIO[AddUserToOrganizationService](_.addUserToOrganization(user.email, org, admin))
    } yield (user, ApiCaller.User(user.email, org))

  /** The actor and the roles of the audit events of a type. */
  def events(eventType: String): RIO[AdminDataSource, List[(String, List[String])]] =
    // Events with no roles in their context read as an empty JSON array, so every row decodes to a
    // list. A roles value that is not a JSON array of strings makes toOption.get throw. Rows come
    // from the whole shared database, not only the current test.
    ZIO.serviceWithZIO[AdminDataSource](ds =>
      sql"select user_email, coalesce(context->>'roles', '[]') from cdk_auditlog.events where event_type = $eventType".query[(String, String)].to[List]
        .transact(ds.doobieTransactor)
    ).map(_.map((email, roles) => email -> io.circe.parser.decode[List[String]](roles).toOption.get))

  /** A cluster, an application owned by the admin group, and an instance of it on that cluster. */
  def applicationInstance(org: OrganizationId, caller: ApiCaller): ZIO[Env, Any, ResourceName] =
    for {
      // The instance shop-dev of application shop is placed on the new cluster named Main, with
      // the organization's admin group as the application's owner.
      c     <- ZIO.serviceWithZIO[KafkaClusterService](_.create(None, caller, ClusterName(NonEmptyString.unsafeFrom("Main")), BootstrapServers("kafka:9092"),
                 None, None, None, None, Set.empty, false, None, None, SubConfiguration.Enabled(Monitoring(true, true, true)), None, None, false, None, Set.empty))
      owner <- ZIO.serviceWithZIO[GroupRepository](_.getAdminGroup(org))
      app    = ResourceName.unsafe("shop")
      _     <- ZIO.serviceWithZIO[ApplicationRepository](_.upsert(org, UpsertApplicationRequest(app, "Shop", None, owner.id)))
      _     <- ZIO.serviceWithZIO[ApplicationInstanceRepository](
                 _.upsert(org, UpsertApplicationInstanceRequest(ResourceName.unsafe("shop-dev"), app, None, c.id, Set.empty, Set.empty)))
    } yield ResourceName.unsafe("shop-dev")

  def tempFile(write: java.nio.file.Path => Any): Task[String] =
    // Each file gets a temporary name and is marked for deletion on JVM exit before write runs.
    // The path is returned as a string, and appending .missing to it gives a path that doesn't
    // exist.
    ZIO.attemptBlocking { val f = Files.createTempFile("certs", null); f.toFile.deleteOnExit(); write(f); f.toString }

  def jks(a: X509Certificate, b: X509Certificate, password: String): Array[Byte] = {
    // load(null, null) initializes an empty key store, which must happen before entries are set.
    // Both certificates go in as trusted-certificate entries under aliases a and b. store protects
    // the bytes with the password, so loading them with a different password fails.
    val ks = KeyStore.getInstance("JKS")
    ks.load(null, null)
    ks.setCertificateEntry("a", a)
    ks.setCertificateEntry("b", b)
    val out = new java.io.ByteArrayOutputStream()
    ks.store(out, password.toCharArray)
    out.toByteArray
  }

  /** A self-signed X.509 v3 certificate on a new EC key, DER-encoded here (the JDK has no public certificate builder). */
  def selfSigned(cn: String): (PrivateKey, X509Certificate) = {
    // Wraps parts in one DER element: tag, length, then content. A length below 128 takes one
    // byte, up to 255 takes 0x81 plus one byte, and a larger one takes 0x82 plus two bytes; a
    // 300-byte body, for example, gets 82 01 2C. Bodies must stay under 65536 bytes.
    def der(tag: Int, parts: Array[Byte]*): Array[Byte] = {
      val body = parts.toArray.flatten
      val n    = body.length
      val len  = if (n < 128) Array(n.toByte) else if (n < 256) Array(0x81.toByte, n.toByte) else Array(0x82.toByte, (n >> 8).toByte, n.toByte)
      Array(tag.toByte) ++ len ++ body
    }
    // Each call makes a fresh 256-bit EC key pair. getEncoded already returns the public key as
    // X.509 SubjectPublicKeyInfo, so it goes into the certificate as is.
    val keys      = { val g = KeyPairGenerator.getInstance("EC"); g.initialize(256); g.generateKeyPair() }
    val algorithm = der(0x30, der(0x06, Array(0x2a, 0x86, 0x48, 0xce, 0x3d, 0x04, 0x03, 0x02).map(_.toByte))) // ecdsa-with-SHA256
    // A single-attribute name holding cn as a UTF8String, nested as sequence, set and sequence. It
    // serves as both issuer and subject, which makes the certificate self-signed.
    val name      = der(0x30, der(0x31, der(0x30, der(0x06, Array[Byte](0x55, 0x04, 0x03)), der(0x0c, cn.getBytes("UTF-8")))))
    // Two UTCTime values bound the validity period.
    val validity  = der(0x30, der(0x17, "200101000000Z".getBytes("US-ASCII")), der(0x17, "491231235959Z".getBytes("US-ASCII")))
    // The serial is read as a positive number from 16 ASCII bytes of a random UUID. toByteArray
    // adds a leading zero byte when the top bit is set, which keeps the DER INTEGER positive.
    val serial    = der(0x02, BigInt(1, java.util.UUID.randomUUID().toString.getBytes("US-ASCII").take(16)).toByteArray)
    // The to-be-signed part is an explicit version tag holding 2, meaning X.509 v3, followed by
    // serial, signature algorithm, issuer, validity, subject and public key info.
    val tbs       = der(0x30, der(0xa0, der(0x02, Array[Byte](2))), serial, algorithm, name, validity, name, keys.getPublic.getEncoded)
    // Signs exactly the encoded to-be-signed bytes with the private key.
    val signature = { val s = Signature.getInstance("SHA256withECDSA"); s.initSign(keys.getPrivate); s.update(tbs); s.sign() }
    // The certificate repeats the algorithm after the to-be-signed part. The signature sits in a
    // BIT STRING whose first byte, 0, says there are no unused bits.
    val encoded   = der(0x30, tbs, algorithm, der(0x03, Array[Byte](0) ++ signature))
    // CertificateFactory parses the bytes and rejects a malformed encoding. The pair returns the
    // private key along with the certificate.
    keys.getPrivate -> CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)).asInstanceOf[X509Certificate]
  }
}
