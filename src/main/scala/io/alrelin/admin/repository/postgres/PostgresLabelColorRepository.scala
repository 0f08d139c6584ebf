/*
 * Stores one color per label in the cdk_admin.label_colors table through doobie queries run on the
 * given Database, and provides this as the LabelColorRepository service layer.
 */
package io.alrelin.admin.repository.postgres

import doobie.{Get, Put}
import doobie.implicits.*
import io.alrelin.admin.repository.LabelColorRepository
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{UIO, URLayer}

class PostgresLabelColorRepository(val database: Database) extends LabelColorRepository with DoobieUtils {
  /**
   * Labels are written as their toString text and read back through LabelKey.extractLabelKey, so a
   * stored label it rejects fails the whole query.
   */
  given Put[LabelKey] = Put[String].contramap(_.toString)
  given Get[LabelKey] = Get[String].temap(LabelKey.extractLabelKey)

  /**
   * Upsert: calling again for the same label overwrites its color instead of adding a row.
   */
  override def setColorOfLabel(label: LabelKey, color: String): UIO[Unit] = run(
    sql"insert into cdk_admin.label_colors (label, color) values ($label, $color) on conflict (label) do update set color = $color".update.run
  ).unit

  override def getColors(): UIO[Map[LabelKey, String]] = run(
    sql"select l.label, l.color from cdk_admin.label_colors l".query[(LabelKey, String)].to[List]
  ).map(_.toMap)

  /**
   * The affected-row count is dropped, so deleting an unknown label still succeeds.
   */
  override def deleteColorOfLabels(label: LabelKey): UIO[Unit] = run(
    sql"delete from cdk_admin.label_colors l  where l.label = $label".update.run
  ).unit

}

object PostgresLabelColorRepository:
  def layer: URLayer[AdminDataSource, LabelColorRepository] =
    DoobieUtils.buildLayer((_: AdminDataSource).datasource, new PostgresLabelColorRepository(_))
