/*
 * Serves admin-only HTTP endpoints under public/debug/v1/loggers that list the Logback loggers and
 * change their levels while the application runs. Each handler first checks the caller with
 * isAdmin and then reads the loggers from the shared loggerContext through listLoggers. The two
 * PUT handlers go through setLevelOfLoggers, which reads that list again, matches names by
 * substring, checks the level and then applies it. Failures are ErrorInfo values, which the shared
 * oneOf error output turns into HTTP responses.
 */
package io.alrelin.admin.api.server.debug

import ch.qos.logback.classic.{Level, LoggerContext}
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.api.common._
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.server.debug.dto.LoggerDto
import io.alrelin.admin.service.GroupService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.Token.AdminToken
import org.slf4j.LoggerFactory
import sttp.tapir.json.circe._
import sttp.tapir.ztapir._
import zio._

import scala.jdk.CollectionConverters.ListHasAsScala

object PublicApiRoutes extends TapirRoutes with EndpointImplicitHelpers {

  /**
   * The cast throws when the object is first used if the SLF4J factory is not a Logback
   * LoggerContext, so every endpoint here depends on Logback being the binding.
   */
  private val loggerContext = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]

  override type Env = GroupService & AuthenticationChecker & SegmentInterceptorService

  private val rootDebugEndpoint = endpoint
    .in("public" / "debug" / "v1")
    .tag("debug")

  /**
   * Every logger endpoint extends this base, so any handler can fail with any of these ErrorInfo
   * variants.
   */
  private val rootLoggersEndpoint = rootDebugEndpoint
    .in("loggers")
    .tag("logging")
    .errorOut(
      oneOf[ErrorInfo](
        EndPoint.internalServerError(),
        EndPoint.notAuthenticated(),
        EndPoint.notAllowed(),
        EndPoint.badRequest(),
        EndPoint.notFound()
      )
    )

  private[debug] val listAllLoggers: ZServerEndpoint[Env, Any] = rootLoggersEndpoint.get
    .name("list-loggers")
    .description("List all loggers of Console")
    .out(
      jsonBody[List[LoggerDto]]
        .example(examples.getLoggersExampleOut)
        .description("All loggers")
    )
    .definition.withCurl(())
    .withApiCaller() { apiCaller => _ =>
      for {
        _       <- isAdmin(apiCaller)
        loggers <- listLoggers()
      } yield loggers
    }

  /**
   * It has the same GET path as listAllLoggers plus one loggerName segment, so the two routes
   * differ by path length.
   */
  private[debug] val getLogger: ZServerEndpoint[Env, Any] = rootLoggersEndpoint.get
    .name("get-logger")
    .description("Get all loggers of Console matching the given name")
    .in(
      path[String]("loggerName")
        .example(examples.getLoggerExampleIn)
        .description("The logger canonical name")
    )
    .out(
      jsonBody[List[LoggerDto]]
        .example(examples.getLoggerExampleOut)
        .description("All matching loggers")
    )
    .definition.withCurl(examples.getLoggerExampleIn)
    .withApiCaller() { apiCaller => loggerName =>
      for {
        _               <- isAdmin(apiCaller)
        loggers         <- listLoggers()
        // The match uses contains, not equality: "service" matches both "io.alrelin.admin.service"
        // and "io.alrelin.admin.service.GroupService".
        matchingLoggers = loggers.filter(_.name.contains(loggerName))
        // When nothing matches, the caller gets a 404, not an empty list.
        _               <- ZIO.fail(ErrorInfo.NotFound(s"Logger $loggerName not found")).unless(matchingLoggers.nonEmpty)
      } yield matchingLoggers
    }

  private[debug] val setLoggerLevel: ZServerEndpoint[Env, Any] = rootLoggersEndpoint.put
    .name("set-logger-level")
    .description("Set a logger level")
    .in(
      path[String]("loggerName")
        .example(examples.setLoggerNameInExample)
        .description("The logger canonical name to set")
    )
    .in(
      path[String]("level")
        .example(examples.setLoggerLevelInExample)
        .description("The log level to set")
    )
    .out(
      jsonBody[List[String]]
        .example(examples.setLoggerOutExample)
        .description("Updated loggers canonical names")
    )
    .definition.withCurl((examples.setLoggerNameInExample, examples.setLoggerLevelInExample))
    .withApiCaller() { apiCaller => (loggerName, level) =>
      for {
        _                <- isAdmin(apiCaller)
        updatedLoggers   <- setLevelOfLoggers(loggerName, level)
      } yield updatedLoggers
    }

  /**
   * It shares the PUT base with setLoggerLevel but takes no path segments, only a JSON body.
   */
  private[debug] val setLoggersLevels: ZServerEndpoint[Env, Any] = rootLoggersEndpoint.put
    .name("set-loggers-levels")
    .description("Set multiple loggers levels")
    .in(
      jsonBody[List[LoggerDto]]
        .example(examples.setLoggersInExample)
        .description("The loggers to set")
    )
    .out(
      jsonBody[List[String]]
        .example(examples.setLoggersOutExample)
        .description("Updated loggers canonical names")
    )
    .definition.withCurl(examples.setLoggersInExample)
    .withApiCaller() { apiCaller => loggers =>
      for {
        _              <- isAdmin(apiCaller)
        // ZIO.foreach runs the entries in order and stops at the first failure, and loggers
        // updated before that failure keep their new level. Overlapping name patterns can list the
        // same logger more than once in the flattened result.
        updatedLoggers <- ZIO.foreach(loggers)(logger => setLevelOfLoggers(logger.name, logger.level)).map(_.flatten)
      } yield updatedLoggers
    }

  /**
   * User callers are checked through GroupService by org and email. AdminToken callers always
   * pass, and any other caller gets Unauthorized.
   */
  private def isAdmin(apiCaller: ApiCaller): ZIO[GroupService, ErrorInfo, Unit] = {
    val isAdmin = apiCaller match {
      case ApiCaller.User(email, orgId, _) => ZIO.serviceWithZIO[GroupService](_.isUserInAdminGroup(orgId, email))
      case _: AdminToken                   => ZIO.succeed(true)
      case _                               => ZIO.succeed(false)
    }
    // unless yields an Option, so map discards it to return Unit.
    isAdmin.flatMap(isAdmin => ZIO.fail(ErrorInfo.Unauthorized("Require admin access")).unless(isAdmin).map(_ => ()))
  }

  /**
   * It reports the effective level, so a logger with no level of its own shows the level it
   * inherits. Sorting by name keeps the output order stable.
   */
  private def listLoggers(): IO[ErrorInfo, List[LoggerDto]] =
    ZIO
      .attempt(
        loggerContext.getLoggerList.asScala.toList
          .map(logger => LoggerDto(logger.getName, logger.getEffectiveLevel.toString))
          .sortBy(_.name)
      )
      .tapError(err => ZIO.logError(s"Failed to list loggers: $err"))
      .orElseFail(ErrorInfo.ServerError("Failed to list loggers"))

  /**
   * Not-found is checked before the level, so an unknown logger with a bad level gets 404, not
   * 400. It returns the names of the matched loggers.
   */
  private def setLevelOfLoggers(loggerName: String, level: String): IO[ErrorInfo, List[String]] =
    for {
      allLoggers      <- listLoggers()
      matchingLoggers =  allLoggers.filter(_.name.contains(loggerName))
      _               <- ZIO.fail(ErrorInfo.NotFound(s"Logger $loggerName not found")).when(matchingLoggers.isEmpty)
      // toLevel without a default falls back to DEBUG, so an unknown name is only detectable with a null default
      _               <- ZIO.fail(ErrorInfo.BadRequest(s"Invalid level $level")).when(Level.toLevel(level, null) == null)
      _               <- ZIO
                           .foreachDiscard(matchingLoggers) { logger =>
                             // The level was validated just above, so the DEBUG fallback of
                             // toLevel without a default is not reached here.
                             ZIO.attempt(loggerContext.getLogger(logger.name).setLevel(Level.toLevel(level)))
                           }
                           .orElseFail(ErrorInfo.ServerError(s"Failed to set logger $loggerName to level $level"))
      _               <- ZIO.logInfo(s"Set logger $loggerName to level $level")
    } yield matchingLoggers.map(_.name)

  /**
   * These are the only routes this object publishes.
   */
  override val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    listAllLoggers,
    getLogger,
    setLoggerLevel,
    setLoggersLevels
  )
}
