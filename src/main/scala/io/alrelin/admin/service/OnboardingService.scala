/*
 * Declares the onboarding contract, which reads the current status and completes onboarding once,
 * with failures limited to the case classes below.
 */
package io.alrelin.admin.service

import io.alrelin.core.domain.onboarding.{OnboardingResult, OnboardingStatus}
import io.alrelin.core.domain.values.Email
import zio.{IO, UIO}

trait OnboardingService {
  def status: UIO[OnboardingStatus]
  def complete(result: OnboardingResult): IO[CompleteOnboardingError, Unit]
}

/**
 * Sealed, so every failure of complete is one of the cases in this file, and a match over them can
 * be checked for exhaustiveness.
 */
sealed abstract class CompleteOnboardingError(val message: String) extends Throwable

final case class OnboardingAlreadyCompleted() extends CompleteOnboardingError("Onboarding already completed. It can only be run once")
final case class OrganizationSlugAlreadyExists(slug: String)
    extends CompleteOnboardingError(s"Organization with slug $slug already exists")
final case class EmailAlreadyExists(email: Email)                  extends CompleteOnboardingError(s"An user with email $email already exists")
/**
 * The message embeds the cause's toString, while the cause itself is kept for callers needing the
 * original failure.
 */
final case class ClusterInitializationFailed(cause: Throwable)     extends CompleteOnboardingError(s"Cluster initialization from YAML config failed: $cause")
final case class AddUserToOrganizationFailed(cause: AddUserToOrganizationServiceError)
    extends CompleteOnboardingError(s"Cannot add user to organization: $cause")
