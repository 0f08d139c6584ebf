/*
 * Adds error-level and warning-level logging helpers to the ZIO companion that attach a Throwable
 * as a failure cause. The cause's trace is built from the current fiber id and the throwable's
 * Java stack frames.
 */
package io.alrelin.admin.api

import zio.{Cause, StackTrace, ZIO}

package object logging {

  // Logs the throwable as the cause, keeping its original stack trace
  extension (zio: ZIO.type) {
    def logThrowable(message: => String, throwable: => Throwable): ZIO[Any, Nothing, Unit] =
      for {
        fiberId <- zio.fiberId
        stackTrace = StackTrace.fromJava(fiberId, throwable.getStackTrace)
        _ <- zio.logErrorCause(message, Cause.fail(throwable, stackTrace))
      } yield ()

    def logWarningThrowable(message: => String, throwable: => Throwable): ZIO[Any, Nothing, Unit] =
      for {
        fiberId <- zio.fiberId
        stackTrace = StackTrace.fromJava(fiberId, throwable.getStackTrace)
        _ <- zio.logWarningCause(message, Cause.fail(throwable, stackTrace))
      } yield ()

  }
}
