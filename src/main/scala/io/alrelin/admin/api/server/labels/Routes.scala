/*
 * Defines two HTTP endpoints that write and read the display colors of catalog labels, each
 * handing its inputs straight to LabelColorRepository inside ZIO. The PUT takes a label key from
 * the path and a color string from the JSON body. The GET returns the whole label-to-color map.
 * Both are built with definition, withCurl and internalApi, then collected in the endpoints list.
 */
package io.alrelin.admin.api.server.labels

import io.alrelin.admin.api.common.EndPoint._
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.EndpointImplicitHelpers
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.repository.LabelColorRepository
import io.alrelin.core.domain.catalog.{LabelKey, UserDefinedLabelKey}
import io.alrelin.core.service.platform.PlatformPermissionService
import sttp.tapir._
import sttp.tapir.json.circe._
import sttp.tapir.ztapir.ZServerEndpoint
import zio._

object Routes extends TapirRoutes("labels") with EndpointImplicitHelpers {
  /**
   * The environment names the checking services beside the repository, though the handlers here
   * reach only the repository.
   */
  override type Env = AuthenticationChecker & PlatformPermissionService & LabelColorRepository

  /**
   * The withCurl tuple mirrors the inputs in order, path label first and body color second.
   */
  val setColorOfLabel: ZServerEndpoint[Env, Any] = definition(
    endpoint.name("set-color-of-label")
      .description("Set color of a label")
      .put
      .in("labels" / path[LabelKey]("label") / "color")
      .in(jsonBody[String].example("#11aa33"))
      .errorOut(oneOf(internalServerError(), notAuthenticated(), notAllowed(), badRequest()))
  ).withCurl((UserDefinedLabelKey("my-label"), "#11aa33"))
    .internalApi(_ => { case (label, color) =>
    ZIO.serviceWithZIO[LabelColorRepository](_.setColorOfLabel(label, color))
  })

  val getAllLabelColors: ZServerEndpoint[Env, Any] = definition(
    endpoint
      .name("get-colors-of-labels")
      .description("Get colors of labels")
      .get
      .in("labels" / "colors")
      .out(jsonBody[Map[LabelKey, String]])
      .errorOut(oneOf(internalServerError(), notAuthenticated(), notAllowed(), badRequest()))
  ).withCurl(())
    .internalApi(_ => _ => ZIO.serviceWithZIO[LabelColorRepository](_.getColors()))

  /**
   * A new endpoint must be added to this list as well as defined above.
   */
  override protected val endpoints: List[ZServerEndpoint[Env, Any]] = List(setColorOfLabel, getAllLabelColors)
}
