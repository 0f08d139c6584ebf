package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.applicationgroups.ApplicationGroupName
import io.alrelin.admin.domain.models.applicationgroups.ApplicationGroupWithAssociations

import zio.Task
import zio.ZIO

// ----------------------------------------------------------------
// Application Group
// ----------------------------------------------------------------
trait ApplicationGroupRepository {
  def list(): Task[List[ApplicationGroupWithAssociations]]
  def get(applicationGroupName: ApplicationGroupName): Task[Option[ApplicationGroupWithAssociations]]
  /**
   * Returns the group itself rather than an Option, so an absent group can only show up as a
   * Throwable failure.
   */
  def getOrFail(
    applicationGroupName: ApplicationGroupName
  ): ZIO[Any, Throwable, ApplicationGroupWithAssociations]
  /**
   * A single call both inserts and replaces, so callers need not check for existence first.
   */
  def createOrUpdate(applicationGroup: ApplicationGroupWithAssociations): Task[Unit]
  def delete(applicationGroupName: ApplicationGroupName): Task[Unit]

}
