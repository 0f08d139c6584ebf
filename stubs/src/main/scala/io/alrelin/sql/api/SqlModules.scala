// Stand-ins for the SQL-over-Kafka modules of the larger program (indexed topics, running SQL):
// not part of this server. Each holds exactly the members AdminServer mounts, with no endpoints.
package io.alrelin.sql.api

import sttp.tapir.ztapir.ZServerEndpoint

object IndexedTopics {
  def internalEndpoints[R](): List[ZServerEndpoint[R, Any]] = Nil

  object endpoints {
    type Env = Any
    def getPublicEndpoint[R](): List[ZServerEndpoint[R, Any]] = Nil
  }
}

object RunSql {
  type Env = Any
  def getPublicEndpoint[R](): List[ZServerEndpoint[R, Any]] = Nil
}
