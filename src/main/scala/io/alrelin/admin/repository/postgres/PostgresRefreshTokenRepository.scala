/*
 * Keeps refresh-token JSON in cdk_admin.refresh_tokens, keyed by id with an expiry instant. get
 * filters out expired rows by comparing against the caller's instant, and clean deletes them using
 * the clock's current time. Removal by id is unconditional, and the companion layer builds the
 * repository from an AdminDataSource's datasource.
 */
package io.alrelin.admin.repository.postgres

import doobie.implicits._
import doobie.postgres.implicits._
import doobie.util.meta.Meta
import io.circe.Json
import io.alrelin.admin.repository.RefreshTokenRepository
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{Clock, URLayer}

import java.time.Instant

class PostgresRefreshTokenRepository(val database: Database) extends RefreshTokenRepository with DoobieUtils {

  // JSON is stored as its compact text form; parse failures surface as their message
  implicit val jsonStringMeta: Meta[Json] =
    // A stored value that isn't valid JSON makes reading that row fail instead of yielding a
    // value; for example {"a": 1} is written as {"a":1}.
    Meta[String]
      .tiemap(s => io.circe.parser.parse(s).left.map(_.message))(_.noSpaces)

  override def set(id: String, content: Json, expiredAt: Instant): zio.UIO[Unit] =
    run(
      sql"""insert into cdk_admin.refresh_tokens (id, content, expired_at) values ($id, $content, $expiredAt)""".update.run
    ).unit

  /**
   * The strict > treats a token whose expired_at equals now as already gone, and unknown keys also
   * give None.
   */
  override def get(key: String, now: Instant): zio.UIO[Option[Json]] =
    run(
      sql"""select content from cdk_admin.refresh_tokens where id = $key and expired_at > $now""".query[Json].option
    )

  override def remove(key: String): zio.UIO[Unit] =
    run(sql"""delete from cdk_admin.refresh_tokens where id = $key""".update.run).unit

  override def clean(): zio.UIO[Unit] =
    // Rows with expired_at exactly equal to now survive this pass, although get already reports
    // them as missing.
    Clock.instant.flatMap(now =>
      // format: off
      run(
        sql"""
               delete from cdk_admin.refresh_tokens where expired_at < $now
             """.update.run
      // format: on
      ).map(_ => ())
    )
}

object PostgresRefreshTokenRepository {
  def layer: URLayer[AdminDataSource, RefreshTokenRepository] = DoobieUtils.buildLayer(_.datasource, new PostgresRefreshTokenRepository(_))
}
