/*
 * Stores and reads a status string for each named manual migration in cdk_admin.manual_migration,
 * running every query through DoobieUtils.run against the injected Database.
 */
package io.alrelin.admin.repository.postgres

import doobie.implicits._
import doobie.postgres.implicits._
import io.alrelin.admin.repository.ManualMigrationRepository
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{Clock, URLayer}

class PostgresManualMigrationRepository(val database: Database) extends ManualMigrationRepository with DoobieUtils {

  /**
   * Yields None when no row has this name; the unique name that the upsert's conflict target
   * requires keeps .option to at most one row.
   */
  override def getStatus(migrationName: String): zio.UIO[Option[String]] =
    run(
      sql"""select status from cdk_admin.manual_migration where name = $migrationName"""
        .query[String]
        .option
    )

  override def updateStatus(migrationName: String, status: String): zio.UIO[Unit] =
    // The instant is read once, so the insert and conflict branches write the same updated_at;
    // repeating a name overwrites its row instead of adding one.
    Clock.instant.flatMap(now =>
      run(
        sql"""insert into cdk_admin.manual_migration(name, updated_at, status) values ($migrationName, $now, $status)
        on conflict (name) do update set status = $status, updated_at = $now
         """.update.run
      ).map(_ => ())
    )
}

object PostgresManualMigrationRepository {
  def layer: URLayer[AdminDataSource, ManualMigrationRepository] = DoobieUtils.buildLayer(_.datasource, new PostgresManualMigrationRepository(_))
}
