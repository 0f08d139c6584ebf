/*
 * Keeps per-session byte values in cdk_admin.session_values, one row per session id and key,
 * behind SessionValueRepository. Each method builds a single doobie statement and passes it to
 * DoobieUtils' run, except update, which calls updateValue once per entry.
 */
package io.alrelin.admin.repository.postgres

import doobie.implicits.toSqlInterpolator
import io.alrelin.admin.repository.SessionValueRepository
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio._

class PostgresSessionValueRepository(val database: Database) extends SessionValueRepository with DoobieUtils {

  override def getValue(session: String, key: String): UIO[Option[Array[Byte]]] = run {
    sql"select value from cdk_admin.session_values where id = $session and key = $key"
      .query[Array[Byte]]
      .option
  }

  /**
   * An unknown session yields an empty map.
   */
  override def get(session: String): UIO[Map[String, Array[Byte]]] = run {
    sql"select key, value from cdk_admin.session_values where id = $session"
      .query[(String, Array[Byte])]
      .toMap
  }

  /**
   * Yields true if at least one row was removed, so deleting an unknown session gives false.
   */
  override def deleteSession(session: String): UIO[Boolean] = run {
    sql"delete from cdk_admin.session_values where id = $session".update.run
  }.map(_ > 0)

  /**
   * Upsert: writing a key twice for one session replaces the stored bytes instead of adding a row.
   */
  override def updateValue(session: String, key: String, value: Array[Byte]): UIO[Unit] = run {
    sql"""insert into
            cdk_admin.session_values (id, key, value)
          values ($session, $key, $value)
          on conflict (id, key)
          do update set value = $value""".update.run
  }.unit

  /**
   * Entries are written one by one, each through its own run call; an empty map writes nothing.
   */
  override def update(session: String, values: Map[String, Array[Byte]]): UIO[Unit] = ZIO
    .foreach(values.toList) { case (k, v) =>
      updateValue(session, k, v)
    }
    .unit
}

object PostgresSessionValueRepository {
  def layer: URLayer[AdminDataSource, SessionValueRepository] =
    DoobieUtils.buildLayer[AdminDataSource, SessionValueRepository](_.datasource)(new PostgresSessionValueRepository(_))
}
