/*
 * Adds the constructor's tags to each endpoint a subclass supplies.
 */
package io.alrelin.admin.api.server

import sttp.tapir.ztapir._

abstract class TapirRoutes(tags: String*) extends Parameters with RouteHelpers {
  self =>

  type Env

  protected val endpoints: List[ZServerEndpoint[Env, Any]]

  /**
   * Lazy, because a strict val would run before the subclass has set endpoints.
   */
  lazy val all: List[ZServerEndpoint[Env, Any]] = endpoints.map(_.tags(tags.toList))

  def widenedTo[WiderEnv <: Env]: List[ZServerEndpoint[WiderEnv, Any]] =
    all.map(_.widen[WiderEnv])

}
