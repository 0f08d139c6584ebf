// Stand-in for tranzactio's doobie module, which the registry does not serve: a Database that runs
// doobie programs in one JDBC transaction per call, on the served tranzactio-core's DbException.
package io.github.gaelrenoux.tranzactio

import _root_.doobie.ConnectionIO
import _root_.doobie.implicits.*
import _root_.doobie.util.transactor.{Strategy, Transactor}
import zio.interop.catz.*
import zio.{Task, ZEnvironment, ZIO}

import javax.sql.DataSource

package object doobie {

  /** The transactor bound to the one JDBC connection of the running transaction. */
  final class Connection(val transactor: Transactor[Task])

  type TranzactIO[A] = ZIO[Connection, DbException, A]

  def tzio[A](action: => ConnectionIO[A]): TranzactIO[A] =
    ZIO.serviceWithZIO[Connection](c => action.transact(c.transactor)).mapError(DbException.Wrapped(_))

  trait Database {

    /** Runs the effect in one transaction: committed on success, rolled back on any failure. */
    def transactionOrWiden[R, E >: DbException, A](zio: ZIO[Connection & R, E, A]): ZIO[R, E, A]

    /** As transactionOrWiden, with the database's own errors as defects. */
    def transactionOrDie[R, E, A](zio: ZIO[Connection & R, E, A]): ZIO[R, E, A] =
      transactionOrWiden[R, E | DbException, A](zio).catchAll {
        case e: DbException => ZIO.die(e)
        case e              => ZIO.fail(e.asInstanceOf[E])
      }
  }

  object Database {
    def fromDatasource(dataSource: DataSource): Database = new Database {
      def transactionOrWiden[R, E >: DbException, A](zio: ZIO[Connection & R, E, A]): ZIO[R, E, A] =
        ZIO.acquireReleaseExitWith[R, E, java.sql.Connection](
          ZIO.attemptBlocking { val c = dataSource.getConnection; c.setAutoCommit(false); c }.mapError(DbException.Wrapped(_))
        )((c, exit) => ZIO.attemptBlocking { if (exit.isSuccess) c.commit() else c.rollback() }.ensuring(ZIO.succeed(c.close())).orDie) {
          jdbc =>
            val xa = Transactor.fromConnection[Task](jdbc, None).copy(strategy0 = Strategy.void)
            zio.provideSomeEnvironment[R](_.add(new Connection(xa)))
        }
    }
  }
}
