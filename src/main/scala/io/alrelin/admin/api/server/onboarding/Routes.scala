/*
 * Serves two onboarding HTTP endpoints, a GET for the current status and a POST that completes
 * onboarding from an OnboardingResult body. Both call OnboardingService from the environment, log
 * defects with a message, and return an Either as Tapir server logic.
 */
package io.alrelin.admin.api.server.onboarding

import io.alrelin.admin.api.common.EndPoint.*
import io.alrelin.admin.api.common.ErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.*
import io.alrelin.admin.api.common.ErrorInfo.*
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.api.server.organizations
import io.alrelin.admin.service.*
import io.alrelin.core.domain.onboarding.OnboardingResult
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.{RIO, ZIO}

object Routes extends TapirRoutes("onboarding") {
  import dto.*

  override type Env = OnboardingService

  val getOnboardingStatus: ZServerEndpoint[Env, Any] = baseEndpoint.get
    .name("Get onboarding status")
    .in("onboarding")
    .out(jsonBody[dto.OnboardingStatus])
    .serverLogic[[A] =>> RIO[Env, A]] { _ =>
      ZIO
        .serviceWithZIO[OnboardingService](_.status)
        .catchAndLogDefect("Cannot get status of onboarding")
        .either
    }

  /**
   * Picks the HTTP error per completion failure: completing again is a bad request, a taken slug
   * or email is a conflict, and a failed add-user step is encoded by the organizations encoder
   * from its cause.
   */
  implicit lazy val completeOnboardingErrorInfoEncoder: ErrorInfoEncoder[CompleteOnboardingError] = {
    case e: OnboardingAlreadyCompleted     => BadRequest(e.message)
    case e: OrganizationSlugAlreadyExists  => Conflict(e.message)
    case e: EmailAlreadyExists             => Conflict(e.message)
    case e: ClusterInitializationFailed    => ServerError(e.message)
    case e: AddUserToOrganizationFailed    =>
      organizations.Routes.addUserToOrganizationServiceErrorEncoder.encode(e.cause)
  }

  val completeOnboarding: ZServerEndpoint[Env, Any] = baseEndpoint.post
    .name("Complete onboarding")
    .in("onboarding")
    .in(jsonBody[OnboardingResult])
    .out(emptyOutput)
    .serverLogic[[A] =>> RIO[Env, A]] { result =>
      // errorInfo turns typed completion errors into error info through the implicit encoder
      // above.
      ZIO
        .serviceWithZIO[OnboardingService](_.complete(result))
        .errorInfo
        .catchAndLogDefect("Cannot complete onboarding")
        .either
    }

  /**
   * widen gives both endpoints the same Env type so they fit in one list.
   */
  override val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    getOnboardingStatus.widen[Env],
    completeOnboarding.widen[Env]
  )
}
