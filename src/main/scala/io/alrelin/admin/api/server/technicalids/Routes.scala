/*
 * Serves one secured POST endpoint at technical-ids/generate that returns a newly generated random
 * cluster slug as JSON.
 */
package io.alrelin.admin.api.server.technicalids

import io.alrelin.admin.api.auth.AuthService
import io.alrelin.admin.api.endpoints.SecuredEndpoints.secureEndpoint
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.core.domain.clusters.values.ClusterSlug
import sttp.tapir.json.circe._
import sttp.tapir.ztapir._

object Routes extends TapirRoutes("technical-ids") {
  override type Env = AuthService

  // Generates a new technical id
  val generateClusterSlug: ZServerEndpoint[Env, Any] =
    // The server logic ignores both curried arguments, the value from secureEndpoint and the
    // request input, so the result depends only on the random slug.
    secureEndpoint
      .name("Generate technical ID")
      .description("Generates a new technical id")
      .post
      .in("technical-ids" / "generate")
      .out(jsonBody[GenerateClusterSlugResponse])
      .serverLogic(_ =>
        _ =>
          for {
            // ClusterSlug.zioRandom runs as a ZIO effect, so each request draws a fresh slug, and
            // this method stores none of them.
            clusterSlug <- ClusterSlug.zioRandom
          } yield GenerateClusterSlugResponse(clusterSlug)
      )

  override protected val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    generateClusterSlug
  )
}
