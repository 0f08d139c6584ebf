package io.alrelin.errors

import enumeratum.{Enum, EnumEntry}
import zio.{UIO, ZIO}

sealed trait ConsoleErrorKind extends EnumEntry

object ConsoleErrorKind extends Enum[ConsoleErrorKind] {
  case object NotFound       extends ConsoleErrorKind
  case object Forbidden      extends ConsoleErrorKind
  case object Conflict       extends ConsoleErrorKind
  case object BadRequest     extends ConsoleErrorKind
  case object InternalError  extends ConsoleErrorKind
  case object ExternalError  extends ConsoleErrorKind
  case object Unauthorized   extends ConsoleErrorKind
  case object TooManyRequest extends ConsoleErrorKind

  val values: IndexedSeq[ConsoleErrorKind] = findValues
}

/** An error a service reports to the console: its kind chooses the HTTP answer. */
abstract class ConsoleError(
    val kind: ConsoleErrorKind,
    val title: String,
    val message: String,
    val cause: Option[Throwable] = None
) extends Exception(s"$title: $message", cause.orNull) {

  /** Errors of the server's own making are logged as errors, the caller's as warnings. */
  def logDefaultLevel(): UIO[Unit] = kind match {
    case ConsoleErrorKind.InternalError | ConsoleErrorKind.ExternalError => ZIO.logErrorCause(getMessage, zio.Cause.fail(this))
    case _                                                                 => ZIO.logWarning(getMessage)
  }
}

object ConsoleError {

  /** The cause's stack trace, without the frames of the JVM and of the libraries under the program. */
  def cleanStackTrace(t: Throwable): Option[String] = {
    val frames = t.getStackTrace.toList.map(_.toString).filter(_.startsWith("io.alrelin"))
    Option.when(frames.nonEmpty)((t.toString :: frames).mkString("\n"))
  }
}
