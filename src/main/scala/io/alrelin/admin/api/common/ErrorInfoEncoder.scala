/*
 * Maps typed ZIO failures to ErrorInfo through an encoder chosen by error type, and turns defects
 * into a logged ServerError.
 */
package io.alrelin.admin.api.common

import io.alrelin.admin.api.logging.logThrowable
import zio.ZIO

/** Adapts a domain error to an ErrorInfo
  */
@FunctionalInterface
trait ErrorInfoEncoder[-E] {
  def encode(e: E): ErrorInfo
}

object ErrorInfoEncoder {
  implicit val identityEncoder: ErrorInfoEncoder[ErrorInfo] = identity
  final implicit class ZIOErrInfoOps[R, E, A](self: ZIO[R, E, A]) {
    def errorInfo(implicit encoder: ErrorInfoEncoder[E]): ZIO[R, ErrorInfo, A] =
      self.mapError(encoder.encode)
  }
  final implicit class ZIODefectOps[R, A](self: ZIO[R, ErrorInfo, A]) {
    def catchAndLogDefect(msg: String): ZIO[R, ErrorInfo, A] =
      // Only msg reaches the ServerError; the defect's throwable goes to the log alone.
      self.catchAllDefect(err => ZIO.logThrowable(msg, err) *> ZIO.fail(ErrorInfo.ServerError(msg)))
  }
}
