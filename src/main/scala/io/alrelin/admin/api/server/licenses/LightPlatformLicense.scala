/*
 * Flattens a License into a plan name, named feature toggles, named numeric limits, optional start
 * and expiry instants and the deal map. Missing optional limits become Unlimited rather than being
 * dropped, so every named limit appears in the result.
 */
package io.alrelin.admin.api.server.licenses

import java.time.Instant

import enumeratum.{ Enum, EnumEntry }
import io.alrelin.admin.license.License

sealed trait FeatureLimit
object FeatureLimit {
  final case class Limited(value: Long) extends FeatureLimit
  case object Unlimited extends FeatureLimit

  /**
   * None becomes Unlimited and Some(5) becomes Limited(5L); the Int is widened to Long, so no
   * value is lost.
   */
  def fromOptionInt(value: Option[Int]): FeatureLimit = value.fold[FeatureLimit](Unlimited)(Limited(_))
}

sealed trait FeatureStatus extends EnumEntry
object FeatureStatus extends Enum[FeatureStatus] {
  case object FeatureEnabled extends FeatureStatus
  case object FeatureDisabled extends FeatureStatus

  /**
   * true maps to FeatureEnabled and false to FeatureDisabled, with no third state.
   */
  def fromBoolean(value: Boolean): FeatureStatus = if (value) FeatureEnabled else FeatureDisabled

  /**
   * findValues collects the case objects declared in this object.
   */
  val values: IndexedSeq[FeatureStatus] = findValues
}

final case class LimitedFeature(name: String, limit: FeatureLimit)

final case class FeatureToggle(name: String, status: FeatureStatus)

object LightPlatformLicense extends Schemas {
  /**
   * The feature keys are fixed strings, so renaming one changes what callers receive; the result
   * always holds one toggle and six limits.
   */
  def fromLicenseV2(license: License): LightPlatformLicense = {
    val limits = license.limits
    LightPlatformLicense(
      license.plan.entryName,
      List(FeatureToggle("rbac.groups.enabled", FeatureStatus.fromBoolean(limits.rbacGroupEnabled))),
      List(
        LimitedFeature("console.users.limit", FeatureLimit.fromOptionInt(limits.usersLimit)),
        LimitedFeature("monitoring.alerts.custom.limit", FeatureLimit.fromOptionInt(limits.monitoringAlertsCustomLimit)),
        LimitedFeature(
          "console.connect.restarts.limit",
          FeatureLimit.fromOptionInt(limits.consoleConnectRestartsLimit)
        ),
        LimitedFeature("audit.days.limit", FeatureLimit.fromOptionInt(limits.auditDaysLimit)),
        LimitedFeature("data.masking.policies.limit", FeatureLimit.fromOptionInt(limits.dataMaskingPoliciesLimit)),
        LimitedFeature("applications.limit", FeatureLimit.fromOptionInt(limits.applicationsLimit))
      ),
      license.startedAt,
      license.expiredAt,
      license.deal
    )
  }
}

/**
 * startAt and expiresAt carry the license's startedAt and expiredAt unchanged.
 */
final case class LightPlatformLicense(
    plan: String,
    enabledFeatures: List[FeatureToggle],
    limitedFeatures: List[LimitedFeature],
    startAt: Option[Instant],
    expiresAt: Option[Instant],
    deal: Map[String, Int]
)
