// Stand-in for Slack's Web API and for Microsoft Teams incoming webhooks (outside services, not
// rebuilt here), for runs and tests of the alerting services. Slack: `auth.test`,
// `conversations.list` and `users.info` under /api, each checking the bearer token against the
// tokens it was given and answering with the team, channels and users it was given, as Slack does
// (HTTP 200, `ok` false and an `error` code on refusal). Teams: any POST under /teams/ is a webhook
// that records the posted body and answers "1".
package io.alrelin.stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentLinkedQueue
import scala.jdk.CollectionConverters.*

final class SlackTeamsServer private (
    server: HttpServer,
    tokens: Set[String],
    team: Option[String],
    channels: List[(String, String)],
    users: Map[String, String],
    echo: Boolean
) {
  private val posted = new ConcurrentLinkedQueue[(String, String)]()

  def port: Int = server.getAddress.getPort

  /** The value of the `alerting.slackApiUrl` setting. */
  def slackApiUrl: String = s"http://127.0.0.1:$port/api"

  /** A webhook address whose messages are recorded. */
  def teamsHookUrl(name: String): String = s"http://127.0.0.1:$port/teams/$name"

  /** (webhook path, body) of every message posted, oldest first. */
  def messages: List[(String, String)] = posted.asScala.toList

  def stop(): Unit = server.stop(0)

  private def answer(exchange: HttpExchange, status: Int, body: String): Unit = {
    val bytes = body.getBytes(UTF_8)
    exchange.sendResponseHeaders(status, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def slack(exchange: HttpExchange): Unit = {
    val query = Option(exchange.getRequestURI.getRawQuery).toList.flatMap(_.split('&')).collect {
      case kv if kv.contains('=') => kv.split("=", 2) match { case Array(k, v) => k -> URLDecoder.decode(v, UTF_8) }
    }.toMap
    val token = Option(exchange.getRequestHeaders.getFirst("Authorization")).map(_.stripPrefix("Bearer ").trim)
    def ok(fields: (String, Json)*) = Json.obj(("ok" -> Json.True) +: fields*)
    def error(code: String)         = Json.obj("ok" -> Json.False, "error" -> Json.fromString(code))
    val reply = token match {
      case None                         => error("not_authed")
      case Some(t) if !tokens.contains(t) => error("invalid_auth")
      case Some(_) =>
        exchange.getRequestURI.getPath.stripPrefix("/api/") match {
          case "auth.test" => ok(team.map("team" -> Json.fromString(_)).toSeq*)
          case "conversations.list" =>
            ok(
              "channels" -> Json.arr(channels.map { case (id, name) => Json.obj("id" -> Json.fromString(id), "name" -> Json.fromString(name)) }*),
              "response_metadata" -> Json.obj("next_cursor" -> Json.fromString(""))
            )
          case "users.info" =>
            query.get("user").flatMap(id => users.get(id).map(id -> _)) match {
              case Some((id, email)) => ok("user" -> Json.obj("id" -> Json.fromString(id), "profile" -> Json.obj("email" -> Json.fromString(email))))
              case None              => error("user_not_found")
            }
          case _ => error("unknown_method")
        }
    }
    answer(exchange, 200, reply.noSpaces)
  }

  private def teams(exchange: HttpExchange): Unit =
    if (exchange.getRequestMethod != "POST") answer(exchange, 405, "Method not allowed")
    else {
      val message = exchange.getRequestURI.getPath -> new String(exchange.getRequestBody.readAllBytes(), UTF_8)
      posted.add(message)
      if (echo) println(s"${message._1}: ${message._2}")
      answer(exchange, 200, "1")
    }

  server.createContext("/api/", slack(_))
  server.createContext("/teams/", teams(_))
}

object SlackTeamsServer {

  /** Serves on 127.0.0.1 at the port (0: any free one); `echo` prints each Teams message. */
  def start(
      port: Int,
      tokens: Set[String],
      team: Option[String],
      channels: List[(String, String)],
      users: Map[String, String],
      echo: Boolean = false
  ): SlackTeamsServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    val stub   = new SlackTeamsServer(server, tokens, team, channels, users, echo)
    server.start()
    stub
  }

  /** Arguments: port, then any of `token=<bot token>`, `team=<name>`, `channel=<id>:<name>`, `user=<id>:<email>`. */
  def main(args: Array[String]): Unit = {
    val options = args.toList.drop(1).map(_.split("=", 2)).collect { case Array(k, v) => k -> v }
    def pairs(kind: String) = options.collect { case (`kind`, v) if v.contains(':') => v.split(":", 2) match { case Array(a, b) => a -> b } }
    val tokens = options.collect { case ("token", t) => t }.toSet
    val team   = options.collectFirst { case ("team", t) => t }
    val stub   = start(args.headOption.fold(8099)(_.toInt), tokens, team, pairs("channel"), pairs("user").toMap, echo = true)
    println(s"Slack Web API at ${stub.slackApiUrl}, Teams webhooks at ${stub.teamsHookUrl("<name>")}")
  }
}
