/*
 * Runs against the fresh, migrated database from TestDatabase and passes when the six listed
 * versions are all among those Flyway recorded as successful, so adding migrations keeps it green.
 */
package io.alrelin

import org.junit.runner.RunWith
import zio.*
import zio.test.*

import javax.sql.DataSource

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class MigrationsSpec extends ZIOSpecDefault {
  def spec = suite("migrations")(
    test("SQL and Java migrations apply to an empty database") {
      for {
        ds <- ZIO.service[DataSource]
        versions <- ZIO.attemptBlocking {
                      val c = ds.getConnection
                      try {
                        val rs = c.createStatement().executeQuery("select version from cdk_admin.flyway_schema_history where success")
                        // Iterator.continually with takeWhile(next) walks the result set row by
                        // row; it is read inside the try, so the connection closes only after the
                        // rows are collected.
                        Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toList
                      } finally c.close()
                    }
      } yield assertTrue(Set("1", "13", "23", "25", "51", "93").subsetOf(versions.toSet))
    }
  ).provideShared(TestDatabase.dataSource)
}
