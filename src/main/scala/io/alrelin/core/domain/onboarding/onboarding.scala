package io.alrelin.core.domain.onboarding

import io.alrelin.core.domain.values.Email
import io.circe.Codec
import sttp.tapir.Schema

/** What the first administrator sends to finish the onboarding. */
final case class OnboardingResult(adminEmail: Email, adminPassword: String, marketingOptIn: Boolean) derives Codec.AsObject {
  override def toString: String = s"OnboardingResult($adminEmail, ****, $marketingOptIn)"
}

object OnboardingResult {
  implicit val schema: Schema[OnboardingResult] = Schema.derived
}

/** Whether the onboarding is done, i.e. some organization has an administrator. */
final case class OnboardingStatus(completed: Boolean) derives Codec.AsObject

object OnboardingStatus {
  implicit val schema: Schema[OnboardingStatus] = Schema.derived
}
