package io.alrelin.database.schemas

import doobie.util.transactor.Transactor
import zio.Task
import zio.interop.catz.*

import java.util.concurrent.Executors
import javax.sql.DataSource
import scala.concurrent.ExecutionContext

/** The connections to the admin schema (cdk_admin). */
final case class AdminDataSource(datasource: DataSource) {

  /** A doobie transactor over the same connections: one transaction per transact call. */
  lazy val doobieTransactor: Transactor[Task] = Transactor.fromDataSource[Task](datasource, AdminDataSource.connectEC)
}

object AdminDataSource {

  /** Waiting for a free connection blocks, so it happens on threads of its own. */
  private lazy val connectEC: ExecutionContext = ExecutionContext.fromExecutorService(Executors.newCachedThreadPool { (r: Runnable) =>
    val t = new Thread(r, "admin-db-connect")
    t.setDaemon(true)
    t
  })
}

/** The connections to the audit-log schema (cdk_auditlog). */
final case class AuditLogDataSource(dataSource: DataSource)
