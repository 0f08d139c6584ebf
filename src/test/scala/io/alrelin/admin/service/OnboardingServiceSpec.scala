package io.alrelin.admin.service

import io.alrelin.admin.repository.{OrganizationRepository, Repos, UserGroupRepository, UserRepository}
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.domain.onboarding.{OnboardingResult, OnboardingStatus}
import org.junit.runner.RunWith
import zio.*
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class OnboardingServiceSpec extends ZIOSpecDefault {

  def spec = suite("onboarding")(
    test("completion creates the organization and its admin once; a taken email and a second completion are refused") {
      for {
        svc    <- ZIO.service[OnboardingService]
        before <- svc.status
        _      <- ZIO.serviceWithZIO[UserRepository](_.create(Repos.email("taken")))
        taken  <- svc.complete(OnboardingResult(Repos.email("taken"), "pw", false)).flip
        _      <- svc.complete(OnboardingResult(Repos.email("root"), "root-pw", true))
        after  <- svc.status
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
    }
  ).provideShared(Services.all(ConsoleConfig("Acme")))
}
