/*
 * Builds a scoped layer that creates a randomly named database, opens a pool of up to four
 * connections to it and runs the program's migrations. When the scope closes, finalizers run in
 * reverse order: the pool closes first, then the database is dropped.
 */
package io.alrelin

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import io.alrelin.admin.Main
import zio.*

import java.sql.DriverManager
import javax.sql.DataSource

/** A fresh, migrated database on the server named by TEST_PG_URL, dropped after the spec. */
object TestDatabase {

  private def serverUrl: Task[String] =
    ZIO.fromOption(sys.env.get("TEST_PG_URL")).orElseFail(new IllegalStateException("TEST_PG_URL is not set"))

  private def admin(url: String)(sql: String): Task[Unit] =
    ZIO.attemptBlocking { val c = DriverManager.getConnection(url); try c.createStatement().execute(sql) finally c.close() }.unit

  val dataSource: ZLayer[Any, Throwable, DataSource] = ZLayer.scoped {
    for {
      url  <- serverUrl
      name <- ZIO.succeed("test_" + java.util.UUID.randomUUID().toString.replace("-", ""))
      // FORCE drops the database even while connections remain open; orDie is there because a
      // release step cannot fail with a typed error.
      _    <- ZIO.acquireRelease(admin(url)(s"CREATE DATABASE $name"))(_ => admin(url)(s"DROP DATABASE $name WITH (FORCE)").orDie)
      ds <- ZIO.fromAutoCloseable(ZIO.attempt {
              val config = new HikariConfig()
              // The regex swaps the URL's database name for the new one and keeps any query
              // string, so ".../postgres?ssl=true" becomes ".../test_abc?ssl=true"; $$1 yields the
              // $1 back-reference.
              config.setJdbcUrl(url.replaceFirst("/[^/?]+(\\?|$)", s"/$name$$1"))
              config.setMaximumPoolSize(4)
              new HikariDataSource(config)
            })
      _ <- Main.migrate(ds)
    } yield ds
  }
}
