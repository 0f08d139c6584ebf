/*
 * Reads and records a free-form status string keyed by migration name.
 */
package io.alrelin.admin.repository

import zio.UIO

trait ManualMigrationRepository {

  def getStatus(migrationName: String): UIO[Option[String]]
  def updateStatus(migrationName: String, status: String): UIO[Unit]
}
