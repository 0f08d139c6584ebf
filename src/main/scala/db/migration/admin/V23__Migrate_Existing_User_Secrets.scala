/*
 * Logs one info message when Flyway applies this migration and runs no statements against the
 * database.
 */
package db.migration.admin

import org.flywaydb.core.api.migration.{BaseJavaMigration, Context}
import org.slf4j.LoggerFactory

class V23__Migrate_Existing_User_Secrets  extends BaseJavaMigration{
  private val logger = LoggerFactory.getLogger(classOf[V23__Migrate_Existing_User_Secrets])

  override def migrate(context: Context): Unit = {
    logger.info("In Migration V23")
  }
}
