/*
 * Turns console errors into the admin API error model by choosing an `ErrorInfo` variant from the
 * error's kind. Every branch builds its variant from the same three values: the title, the message
 * wrapped in `Some`, and a cleaned stack trace of the cause.
 */
package io.alrelin.admin.api.common

import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}

object ConsoleErrorInfoEncoder {

  /** Convert console error into adminapi error model
    */
  implicit val consoleErrorInfoEncoder: ErrorInfoEncoder[ConsoleError] =
    (error: ConsoleError) =>
      // Most kinds map one-to-one to a variant with the same name. The two exceptions are
      // `ExternalError` and `InternalError`, which both land on `ServerError`, so clients cannot
      // tell them apart.
      error.kind match {
        case ConsoleErrorKind.ExternalError =>
          // The trace is `None` when there is no cause. Because `cleanStackTrace` is flat-mapped,
          // a cause can also yield `None` if cleaning returns nothing.
          ErrorInfo.ServerError(
            error.title,
            Some(error.message),
            error.cause.flatMap(ConsoleError.cleanStackTrace)
          )
        case ConsoleErrorKind.InternalError =>
          ErrorInfo.ServerError(
            error.title,
            Some(error.message),
            error.cause.flatMap(ConsoleError.cleanStackTrace)
          )
        case ConsoleErrorKind.NotFound =>
          ErrorInfo.NotFound(
            error.title,
            Some(error.message),
            error.cause.flatMap(ConsoleError.cleanStackTrace)
          )
        case ConsoleErrorKind.Unauthorized =>
          ErrorInfo.Unauthorized(
            error.title,
            Some(error.message),
            error.cause.flatMap(ConsoleError.cleanStackTrace)
          )
        case ConsoleErrorKind.Forbidden =>
          ErrorInfo.Forbidden(
            error.title,
            Some(error.message),
            error.cause.flatMap(ConsoleError.cleanStackTrace)
          )

        case ConsoleErrorKind.BadRequest =>
          ErrorInfo.BadRequest(
            error.title,
            Some(error.message),
            error.cause.flatMap(ConsoleError.cleanStackTrace)
          )
        case ConsoleErrorKind.Conflict =>
          ErrorInfo.Conflict(
            error.title,
            Some(error.message),
            error.cause.flatMap(ConsoleError.cleanStackTrace)
          )
        // This is the last kind handled here, so any further `ConsoleErrorKind` value would need
        // its own branch.
        case ConsoleErrorKind.TooManyRequest =>
          ErrorInfo.TooManyRequest(
            error.title,
            Some(error.message),
            error.cause.flatMap(ConsoleError.cleanStackTrace)
          )
      }
}
