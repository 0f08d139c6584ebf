// Stand-in for the analytics service that received API usage events (not rebuilt): it only logs
// each event at debug level and sends nothing anywhere.
package io.alrelin.admin.api.common

import io.alrelin.analytics.ApiClient
import io.alrelin.core.domain.auth.ApiCaller
import sttp.model.Method
import zio.{UIO, ULayer, ZIO, ZLayer}

final class LoggingSegmentInterceptorService extends SegmentInterceptorService {
  override def sendSegmentEvent[O](
      caller: ApiCaller,
      apiClient: ApiClient,
      output: Either[ErrorInfo, O],
      method: Option[Method],
      path: String
  ): UIO[Unit] = {
    val outcome = output.fold(e => s"failed (${e.getClass.getSimpleName})", _ => "succeeded")
    ZIO.logDebug(
      s"API event: ${method.fold("ANY")(_.method)} $path by ${caller.getClass.getSimpleName} of organization " +
        s"${caller.organizationId} with client $apiClient $outcome"
    )
  }
}

object LoggingSegmentInterceptorService {
  val layer: ULayer[SegmentInterceptorService] = ZLayer.succeed(new LoggingSegmentInterceptorService)
}
