package io.alrelin.admin

import org.flywaydb.core.Flyway
import zio.*

import javax.sql.DataSource

object Main extends ZIOAppDefault {

  /** Applies the SQL migrations and the Java ones of db.migration.admin to the admin schema. */
  def migrate(dataSource: DataSource): Task[Unit] = ZIO.attemptBlocking {
    Flyway
      .configure()
      .dataSource(dataSource)
      .schemas("cdk_admin")
      .defaultSchema("cdk_admin")
      .locations("classpath:db/migration")
      .load()
      .migrate()
  }.unit

  def run: ZIO[ZIOAppArgs & Scope, Any, Any] = ZIO.unit
}
