/*
 * Adds a technical_id text column to shared_clusters, fills each existing row with a random
 * ClusterSlug, then makes the column unique per organization and removes its default. migrate runs
 * three steps in a fixed order. First the column is added with an '' default so NOT NULL can hold
 * for existing rows. Next the rows still at '' are loaded and all are updated in one UPDATE ...
 * FROM VALUES statement. Last the constraint is added once every row has a distinct value.
 */
package db.migration.admin

import io.alrelin.core.domain.clusters.values.ClusterSlug
import org.flywaydb.core.api.migration.{BaseJavaMigration, Context}
import org.slf4j.LoggerFactory

import java.util.UUID
import scala.annotation.tailrec
import scala.collection.mutable

class V13__Add_Technical_Id_To_Shared_Clusters extends BaseJavaMigration {

  private val logger                                                     = LoggerFactory.getLogger(classOf[V13__Add_Technical_Id_To_Shared_Clusters])
  /**
   * Slugs handed out during this run. It keeps the rows' slugs apart from each other, so the
   * unique constraint in the last step can be created.
   */
  private val usedClusterSlugs: mutable.Set[ClusterSlug] = mutable.Set.empty

  override def migrate(context: Context): Unit = {
    addClusterSlugColumn(context)
    updateKafkaClusters(context)
    addUniqueClusterSlugConstraint(context)
  }

  private def addClusterSlugColumn(context: Context): Unit = {
    val statement = context.getConnection.createStatement()
    try {
      logger.info("Adding technical_id column to shared_clusters table with empty default value")
      // The '' default is the marker that selectKafkaClusters uses to find the rows that still
      // need a slug.
      statement.execute("ALTER TABLE shared_clusters ADD COLUMN technical_id TEXT NOT NULL DEFAULT ''")
    } finally {
      statement.close()
    }
  }

  private def selectKafkaClusters(context: Context): List[UUID] = {
    val statement = context.getConnection.createStatement()
    val ids       = mutable.ListBuffer.empty[UUID]
    try {
      logger.info("Loading shared clusters ids")
      // Right after the column is added, every existing row matches this filter.
      val rows = statement.executeQuery("SELECT id FROM shared_clusters WHERE technical_id = ''")
      while (rows.next()) {
        ids += UUID.fromString(rows.getString("id"))
      }
    } finally {
      statement.close()
    }

    ids.toList
  }

  private def updateKafkaClusters(context: Context): Unit = {
    val ids = selectKafkaClusters(context)

    // With no rows, mkString would produce "VALUES ()", which is not a valid row list, so the
    // update is skipped.
    if (ids.nonEmpty) {
      // Two ids give VALUES ('a'::UUID, 's1'), ('b'::UUID, 's2'), and each id is paired with its
      // own fresh slug. The cast types data.id as UUID for the join.
      val values = ids
        .map(id => s"'$id'::UUID, '${getUnusedClusterSlug()}'")
        .mkString("VALUES (", "), (", ")")

      val statement = context.getConnection.createStatement()
      try {
        logger.info("Updating shared clusters with technical ids")
        val sql = s"""
                     |UPDATE shared_clusters
                     |SET technical_id = data.technical_id
                     |FROM ($values) AS data(id, technical_id) 
                     |WHERE shared_clusters.id = data.id;
                     |""".stripMargin
        logger.info(sql)
        statement.execute(sql)
      } finally {
        statement.close()
      }
    }
  }

  private def addUniqueClusterSlugConstraint(context: Context): Unit = {
    val statement = context.getConnection.createStatement()
    try {
      logger.info("Adding unique constraint and dropping empty default value from technical_id column")
      // Runs only after every row holds a distinct slug. Once the default is dropped, later
      // inserts must supply technical_id themselves.
      statement.execute("""
          |ALTER TABLE shared_clusters
          |  ADD CONSTRAINT unique_technical_id_in_organization UNIQUE (technical_id, organization_id),
          |  ALTER COLUMN technical_id DROP DEFAULT;
          |""".stripMargin)
    } finally {
      statement.close()
    }
  }

  /**
   * Draws random slugs until one is not in usedClusterSlugs. It records the slug before returning
   * it, so it is never handed out twice.
   */
  @tailrec
  private def getUnusedClusterSlug(): ClusterSlug = {
    val id = ClusterSlug.randomUnsafe()
    if (usedClusterSlugs.contains(id)) {
      logger.warn(s"Technical id '$id' was picked again, trying again")
      getUnusedClusterSlug()
    } else {
      usedClusterSlugs += id
      id
    }
  }
}
