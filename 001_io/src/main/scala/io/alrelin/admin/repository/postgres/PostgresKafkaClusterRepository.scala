package io.alrelin.admin.repository.postgres

import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import zio.ZLayer

object PostgresKafkaClusterRepository {
  /**
   * The repository uses the admin data source, and building this layer cannot fail.
   */
  def layer: ZLayer[AdminDataSource, Nothing, KafkaClusterRepository] = DoobieUtils.buildLayer(_.datasource)(new PostgresKafkaClusterRepository(_))
}
