/*
 * Serves two secured GET endpoints that read configuration services from the ZIO environment and
 * return them as JSON. The feature-flags endpoint joins the product-metrics flag with the list
 * built from FeatureFlags, and the module endpoint returns ModuleEnable unchanged. Both are
 * widened to the shared Env and collected in endpoints.
 */
package io.alrelin.admin.api.server.platform

import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.endpoints.SecuredEndpoints
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.config.{EnableProductMetrics, FeatureFlags, ModuleEnable}
import sttp.tapir.json.circe.jsonBody
import sttp.tapir.ztapir.{RichZServerEndpoint, ZServerEndpoint, stringToPath}
import zio.ZIO

object Routes extends TapirRoutes("platform") {

  override type Env = FeatureFlags & AuthService & ModuleEnable & EnableProductMetrics

  private def enableProductMetricsFlag: ZIO[EnableProductMetrics, ErrorInfo, FeatureFlag] =
    ZIO.serviceWith[EnableProductMetrics](v => FeatureFlag("enableProductMetrics", v.value))

  private def enableFeatureFlags: ZIO[FeatureFlags, Nothing, List[FeatureFlag]] =
    ZIO.serviceWith[FeatureFlags](flags => List(
      FeatureFlag("enableKafkaSql", flags.kafkaSql)
    ))

  val featureFlags = SecuredEndpoints.secureEndpoint.get
    .in("feature-flags")
    .name("List feature flags")
    .description("Exposes the Platform feature flags to the frontend")
    .out(jsonBody[List[FeatureFlag]])
    .serverLogic(_ =>
      _ =>
        enableProductMetricsFlag
          .zip(enableFeatureFlags)
          .map { case (enableProductMetricsFlag, featureFlags) => enableProductMetricsFlag :: featureFlags }
    )

  val moduleEnables = SecuredEndpoints.secureEndpoint.get
    .in("module-enable")
    .name("List modules")
    .description("Return information about what module is enable")
    .out(jsonBody[ModuleEnable])
    .serverLogic(_ => _ => ZIO.service[ModuleEnable])

  /**
   * widen lifts each endpoint's narrower requirement to Env, so any service a new endpoint needs
   * must also appear in Env.
   */
  override protected val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    featureFlags.widen,
    moduleEnables.widen,
  )
}
