package io.alrelin.admin.api.server.onboarding

/** The onboarding route's body types; their circe and tapir instances are in the core companions. */
object dto {
  type OnboardingStatus = io.alrelin.core.domain.onboarding.OnboardingStatus
}
