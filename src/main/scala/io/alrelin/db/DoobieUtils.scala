package io.alrelin.db

import doobie.ConnectionIO
import io.alrelin.database.schemas.AdminDataSource
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie.{Database, TranzactIO, tzio}
import zio.{IO, Tag, UIO, URLayer, ZIO, ZLayer}

import javax.sql.DataSource
import scala.annotation.targetName

/** Runs a repository's queries on its database, each call in one transaction. */
trait DoobieUtils {
  def database: Database

  /** Database errors become defects. */
  def run[A](query: ConnectionIO[A]): UIO[A] = runError(query).orDie

  @targetName("runTranzactIO")
  def run[A](query: TranzactIO[A]): UIO[A] = runError(query).orDie

  def runError[A](query: ConnectionIO[A]): IO[DbException, A] = runError(tzio(query))

  @targetName("runErrorTranzactIO")
  def runError[A](query: TranzactIO[A]): IO[DbException, A] = database.transactionOrWiden[Any, DbException, A](query)
}

object DoobieUtils {

  /** The layer of a repository built on the database of the data source that getDataSource picks. */
  def buildLayer[R: Tag, S: Tag](getDataSource: R => DataSource, build: Database => S): URLayer[R, S] =
    ZLayer(ZIO.serviceWith[R](r => build(Database.fromDatasource(getDataSource(r)))))

  @targetName("buildLayerCurried")
  def buildLayer[R: Tag, S: Tag](getDataSource: R => DataSource)(build: Database => S): URLayer[R, S] =
    buildLayer[R, S](getDataSource, build)

  /** The curried form with the admin data source, so that `buildLayer(_.datasource)(…)` needs no type arguments. */
  @targetName("buildLayerAdmin")
  def buildLayer[S: Tag](getDataSource: AdminDataSource => DataSource)(build: Database => S): URLayer[AdminDataSource, S] =
    buildLayer[AdminDataSource, S](getDataSource, build)
}
