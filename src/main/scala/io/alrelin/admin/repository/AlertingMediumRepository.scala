/*
 * Declares storage for each organization's alerting medium configurations, keyed by medium type.
 * Every operation is a ZIO effect that may fail with a Throwable. Lookups yield an Option when no
 * config matches.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.alerting.AlertingMediumSummary
import io.alrelin.admin.domain.models.alerting.Medium
import io.alrelin.admin.domain.models.alerting.MediumConfig
import io.alrelin.core.domain.organization.OrganizationId

import zio.ZIO

trait AlertingMediumRepository {
  def list(organizationId: OrganizationId): ZIO[Any, Throwable, List[AlertingMediumSummary]]
  /**
   * The medium type comes from the config itself. setPreferred asks that this medium also become
   * the preferred one.
   */
  def createOrUpdateByType(organizationId: OrganizationId, config: MediumConfig, setPreferred: Boolean): ZIO[Any, Throwable, Unit]
  def deleteByType(organizationId: OrganizationId, medium: Medium): ZIO[Any, Throwable, Unit]

  def getPreferredMediumConfig(organizationId: OrganizationId): ZIO[Any, Throwable, Option[MediumConfig]]
  def setPreferredMedium(medium: Medium): ZIO[Any, Throwable, Unit]
  def getMediumConfigByType(organizationId: OrganizationId, medium: Medium): ZIO[Any, Throwable, Option[MediumConfig]]
}
