/*
 * Tests OnboardingService, which creates the organization named in ConsoleConfig together with its
 * admin user. The first test reads the status before and after completion. It expects an email
 * already in use to be refused, and one organization named Acme whose admin group holds only the
 * root user. The stored password must be hashed, the opt-in flag kept, and a second completion
 * refused. The second test uses a config whose cluster creation fails. It expects the failed
 * completion to be taken back, so a retry with the same email completes.
 */
package io.alrelin.admin.service

import io.alrelin.admin.repository.{OrganizationRepository, Repos, UserGroupRepository, UserRepository}
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.config.input.{ConsoleConfig, KafkaClusterConfig}
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterName}
import io.alrelin.core.domain.onboarding.{OnboardingResult, OnboardingStatus}
import org.junit.runner.RunWith
import zio.*
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class OnboardingServiceSpec extends ZIOSpecDefault {
  import OnboardingServiceSpec.twice

  def spec = suite("onboarding")(
    test("completion creates the organization and its admin once; a taken email and a second completion are refused") {
      for {
        svc    <- ZIO.service[OnboardingService]
        before <- svc.status
        _      <- ZIO.serviceWithZIO[UserRepository](_.create(Repos.email("taken")))
        // "taken" already exists, so completion must fail with EmailAlreadyExists and leave
        // onboarding open; the next completion only succeeds if it does.
        taken  <- svc.complete(OnboardingResult(Repos.email("taken"), "pw", false)).flip
        _      <- svc.complete(OnboardingResult(Repos.email("root"), "root-pw", true))
        after  <- svc.status
        // Once onboarding is completed, any further completion fails with
        // OnboardingAlreadyCompleted, whatever the email.
        again  <- svc.complete(OnboardingResult(Repos.email("other"), "pw", false)).flip
        orgs   <- ZIO.serviceWithZIO[OrganizationRepository](_.findAll())
        root   <- ZIO.serviceWithZIO[UserRepository](_.findByEmail(Repos.email("root"))).some
        admins <- ZIO.serviceWithZIO[UserGroupRepository](_.usersOfAdminGroup(orgs.head.id))
      } yield assertTrue(
        before == OnboardingStatus(false),
        taken == EmailAlreadyExists(Repos.email("taken")),
        after == OnboardingStatus(true),
        again == OnboardingAlreadyCompleted(),
        orgs.map(_.name) == Vector("Acme"),
        root.marketingOptIn && root.password.exists(!_.secret.doNotUseDirectly.contains("root-pw")),
        admins.map(_.user.email) == List(root.email)
      )
    }.provide(Services.all(ConsoleConfig("Acme"))),
    test("when cluster initialisation fails, the admin made is taken back, so a retry with the same email goes through") {
      for {
        svc    <- ZIO.service[OnboardingService]
        // .exit keeps the outcome as a value; the test needs only that it is not a success.
        failed <- svc.complete(OnboardingResult(Repos.email("root"), "pw", false)).exit
        after  <- svc.status
        // Same email as the failed attempt. This goes through only if the user made by that
        // attempt was removed.
        _      <- svc.complete(OnboardingResult(Repos.email("root"), "pw", false))
        done   <- svc.status
      } yield assertTrue(!failed.isSuccess, after == OnboardingStatus(false), done == OnboardingStatus(true))
    }.provide(Services.all(ConsoleConfig("Acme", clusters = List.fill(2)(twice))))
  )
}

object OnboardingServiceSpec {
  /** Listed twice in the config: the second creation of the same cluster fails, the first made it. */
  val twice: KafkaClusterConfig = KafkaClusterConfig(NonEmptyString.unsafeFrom("local"), name = ClusterName(NonEmptyString.unsafeFrom("Local")), bootstrapServers = BootstrapServers("localhost:9092"))
}
