package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.ApplicationGroupRepository.Error
import io.alrelin.core.domain.selfserve.ApplicationGroup
import io.alrelin.core.domain.values.{Email, ResourceName}

import zio.IO
import zio.UIO

// ----------------------------------------------------------------
// Application Group
// ----------------------------------------------------------------
trait ApplicationGroupRepository {
  def findByName(name: ResourceName): UIO[Option[ApplicationGroup]]
  def list(forApplication: Option[ResourceName]): UIO[List[ApplicationGroup]]
  def delete(name: ResourceName): UIO[Boolean]

  /**
   * Runs the upsert and rolls it back, so the result and the errors are those the upsert would
   * give, and nothing changes.
   */
  def dryUpsert(group: ApplicationGroup): IO[Error.WrongApplicationInstanceError | Error.WrongApplicationError, UpsertResult]

  /**
   * A single call both inserts and replaces, so callers need not check for existence first.
   */
  def upsert(group: ApplicationGroup): IO[Error.WrongApplicationInstanceError | Error.WrongApplicationError, UpsertResult]
  def countAll(): UIO[Int]
  def findByExternalGroups(externalGroups: List[String]): UIO[List[ApplicationGroup]]
  def findByUser(email: Email): UIO[List[ApplicationGroup]]
}

object ApplicationGroupRepository {
  object Error {
    /** A permission names an application instance that does not exist (or not of this application). */
    final case class WrongApplicationInstanceError()

    /** The group's application does not exist. */
    final case class WrongApplicationError()
  }
}
