/*
 * Declares one effect that reports an API call's outcome (a value or an ErrorInfo), its method and
 * path as an analytics event; the effect cannot fail.
 */
package io.alrelin.admin.api.common

import io.alrelin.analytics.ApiClient
import io.alrelin.core.domain.auth.ApiCaller
import sttp.model.Method
import zio.UIO

trait SegmentInterceptorService {
  def sendSegmentEvent[O](
      caller: ApiCaller,
      apiClient: ApiClient,
      output: Either[ErrorInfo, O],
      method: Option[Method],
      path: String
  ): UIO[Unit]
}
