// Stand-ins for the self-serve modules of the larger program that talk to Kafka, schema registries
// and Kafka Connect (topics, subjects, connectors, the catalog): not part of this server. Each holds
// exactly the members AdminServer mounts, with no endpoints.
package io.alrelin.selfserve.api

import sttp.tapir.ztapir.ZServerEndpoint

object Topics {
  def internalEndpoints[R](): List[ZServerEndpoint[R, Any]] = Nil

  object endpoints {
    type Env = Any
    def getPublicEndpoint[R](): List[ZServerEndpoint[R, Any]] = Nil
  }
}

object Subjects {
  object endpoints {
    type Env = Any
    def getPublicEndpoint[R](): List[ZServerEndpoint[R, Any]] = Nil
  }
}

object Connectors {
  object endpoints {
    type Env = Any
    def getPublicEndpoint[R](): List[ZServerEndpoint[R, Any]] = Nil
  }
}

object Catalogs {
  type Env = Any
  def internalEndpoints[R](): List[ZServerEndpoint[R, Any]] = Nil
  def endpoints[R](): List[ZServerEndpoint[R, Any]]         = Nil
}
