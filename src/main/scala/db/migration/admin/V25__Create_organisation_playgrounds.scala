/*
 * Logs a single info message when Flyway applies this versioned migration and issues no database
 * statements.
 */
package db.migration.admin

import org.flywaydb.core.api.migration.{BaseJavaMigration, Context}
import org.slf4j.LoggerFactory

class V25__Create_organisation_playgrounds extends BaseJavaMigration {
  private val logger = LoggerFactory.getLogger(classOf[V25__Create_organisation_playgrounds])

  override def migrate(context: Context): Unit = {
    logger.info("In Migration V25...")
  }
}
