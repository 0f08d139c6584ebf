package io.alrelin.admin.api.server

import io.alrelin.admin.repository.{LabelColorRepository, OrganizationRepository}
import io.alrelin.admin.repository.postgres.*
import io.alrelin.admin.service.*
import io.alrelin.audit.auth.{AuditLogKeyValidator, KeyValidator}
import io.alrelin.audit.service.AuditLogService
import io.alrelin.auditlog.domain.*
import io.alrelin.config.admin.configs.AuditLogConfig
import io.alrelin.config.input.*
import io.alrelin.config.{EnableProductMetrics, FeatureFlags, ModuleEnable}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import org.junit.runner.RunWith
import org.slf4j.LoggerFactory
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import zio.*
import zio.http.Server
import zio.test.*

/** Feature flags, licence, technical ids, labels, audit log and debug routes over HTTP, on the free plan (no licence). */
@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class SettingsAndDebugRoutesSpec extends ZIOSpecDefault {
  import SettingsAndDebugRoutesSpec.*

  private def call(method: String, path: String, body: String = "", as: String = "admin@example.com"): ZIO[Port, Throwable, (Int, String)] =
    ZIO.serviceWithZIO[Port](port => SignedIn.call(port, if (as.contains("@")) SignedIn.token(as) else as, method, path, body))

  private def event(eventType: EventType, group: Int) =
    CreateEvent(eventType, s"group $group", Service.AdminPortal, OrganizationId.defaultOrg, Email.unsafe("admin@example.com"),
      ResourceId.Admin.Group(group), Nil, None)

  def spec = suite("settings and debug routes")(
    test("feature flags and modules are read from the config") {
      for {
        flags   <- call("GET", "feature-flags")
        modules <- call("GET", "module-enable")
      } yield assertTrue(
        flags == (200 -> """[{"name":"enableProductMetrics","value":false},{"name":"enableKafkaSql","value":true}]"""),
        modules == (200 -> """{"selfServe":true,"dataMasking":false,"alerting":true}""")
      )
    },
    test("the licence summary shows the free plan; a non-member or an unknown slug is 403") {
      for {
        slug      <- ZIO.serviceWithZIO[OrganizationRepository](_.findAll()).map(_.head.slug)
        licence   <- call("GET", s"organizations/$slug/platform-license")
        stranger  <- call("GET", s"organizations/$slug/platform-license", as = "eve@example.com")
        noSuchOrg <- call("GET", "organizations/nope/platform-license")
      } yield assertTrue(
        licence._1 == 200,
        licence._2.startsWith("""{"plan":"Free","enabledFeatures":[{"name":"rbac.groups.enabled","status":"""),
        licence._2.contains(""""deal":{}"""),
        stranger._1 == 403,
        noSuchOrg._1 == 403
      )
    },
    test("technical ids are new valid cluster slugs each time") {
      for {
        a <- call("POST", "technical-ids/generate")
        b <- call("POST", "technical-ids/generate")
      } yield assertTrue(
        a._1 == 200 && a._2.matches("""\{"clusterSlug":"[a-z][a-z0-9]{11}"\}"""),
        b._1 == 200 && a._2 != b._2
      )
    },
    test("label colours: set, overwrite, read all; a key with a space is 400") {
      for {
        _     <- call("PUT", "labels/team/color", "\"#11aa33\"")
        _     <- call("PUT", "labels/env/color", "\"#000000\"")
        set   <- call("PUT", "labels/env/color", "\"#ffffff\"")
        all   <- call("GET", "labels/colors")
        bad   <- call("PUT", "labels/my%20team/color", "\"#11aa33\"")
      } yield assertTrue(
        set._1 == 200,
        all._1 == 200 && all._2.contains(""""team":"#11aa33"""") && all._2.contains(""""env":"#ffffff""""),
        bad._1 == 400
      )
    },
    test("audit log: pages newest first, filters, catalog; the audit-log key is no sign-in (401), a non-member is 403") {
      for {
        _      <- ZIO.serviceWithZIO[AuditLogService](s =>
                    ZIO.foreachDiscard(1 to 3)(i => s.create(event(if (i == 2) EventType.Admin.Group.Deleted else EventType.Admin.Group.Created, i))))
        page1  <- call("GET", "audit-log/1/v2/events?take=2")
        token   = page1._2.split("\"tokenForMore\":\"").lift(1).map(_.take(36)).getOrElse("")
        page2  <- call("GET", s"audit-log/1/v2/events?take=2&tokenForMore=$token")
        byType <- call("GET", "audit-log/1/v2/events?eventType=admin.group.deleted")
        halfDt <- call("GET", "audit-log/1/v2/events?from=2020-01-01T00:00:00Z")
        cat    <- call("GET", "audit-log/1/catalog")
        key    <- call("GET", "audit-log/1/v2/events", as = auditKey)
        other  <- call("GET", "audit-log/1/v2/events", as = "eve@example.com")
      } yield assertTrue(
        page1._1 == 200,
        page1._2.indexOf("group 3") < page1._2.indexOf("group 2") && !page1._2.contains("group 1"),
        page1._2.contains(""""eventType":{"productNamespace":"admin","event":"group.created"},"message":"group 3","service":"admin""""),
        page2._1 == 200 && page2._2.contains("group 1") && page2._2.endsWith(""""tokenForMore":null}"""),
        byType._2.contains("group 2") && !byType._2.contains("group 1") && !byType._2.contains("group 3"),
        halfDt._1 == 400,
        cat._1 == 200 && cat._2.contains("admin.group.member.added") && cat._2.contains("cluster"),
        key._1 == 401,
        other._1 == 403
      )
    },
    test("debug: an admin changes a logger level; a non-admin is 401; a bad level 400; the RBAC DAG is shown to an admin") {
      for {
        probe   <- ZIO.succeed(LoggerFactory.getLogger("io.alrelin.h9b.probe").asInstanceOf[ch.qos.logback.classic.Logger])
        set     <- call("PUT", "public/debug/v1/loggers/io.alrelin.h9b.probe/ERROR")
        level    = String.valueOf(probe.getLevel)
        read    <- call("GET", "public/debug/v1/loggers/h9b.probe")
        badLvl  <- call("PUT", "public/debug/v1/loggers/io.alrelin.h9b.probe/LOUD")
        nonAdm  <- call("PUT", "public/debug/v1/loggers/io.alrelin.h9b.probe/DEBUG", as = "eve@example.com")
        dag     <- call("GET", "debug/rbac")
        dagEve  <- call("GET", "debug/rbac", as = "eve@example.com")
      } yield assertTrue(
        set == (200 -> """["io.alrelin.h9b.probe"]"""),
        level == "ERROR",
        read == (200 -> """[{"name":"io.alrelin.h9b.probe","level":"ERROR"}]"""),
        badLvl._1 == 400,
        nonAdm._1 == 401,
        dag._1 == 200 && dag._2.contains("admin@example.com"),
        dagEve._1 == 401
      )
    }
  ).provideSomeShared[Env](port).provideShared(services) @@ TestAspect.sequential @@ TestAspect.withLiveClock
}

object SettingsAndDebugRoutesSpec {
  type Port = Int
  type Extra = FeatureFlags & ModuleEnable & EnableProductMetrics & LabelColorRepository & KeyValidator[AuditLogKey]
  /** What the seven route objects need, and the server. */
  type Env = Services.All & Extra & Server

  private val auditKey = "audit-log-secret-key"

  /** The on-prem start (organization Acme with admin@example.com in its admin group), then the routes served. */
  val port: ZLayer[Env, Throwable, Port] = ZLayer(for {
    _    <- ZIO.serviceWithZIO[InitializationService](_.run)
    port <- Server.install(ZioHttpInterpreter().toHttp(
              platform.Routes.widenedTo[Env] ++ licenses.Routes.widenedTo[Env] ++ technicalids.Routes.widenedTo[Env] ++
                labels.Routes.widenedTo[Env] ++ auditlog.Routes.widenedTo[Env] ++ debug.Routes.widenedTo[Env] ++
                debug.PublicApiRoutes.widenedTo[Env]))
  } yield port)

  val services: TaskLayer[Env] =
    Services.all(ConsoleConfig("Acme", Some(UserConfig(Email.unsafe("admin@example.com"), "admin-pw")))) >+> ZLayer.makeSome[Services.All, Extra](
      PostgresLabelColorRepository.layer,
      ZLayer.succeed(AuditLogConfig(AuditLogKey.unsafe(auditKey))),
      AuditLogKeyValidator.layer,
      ZLayer.succeed(FeatureFlags(kafkaSql = true)),
      ZLayer.succeed(ModuleEnable(dataMasking = false)),
      ZLayer.succeed(EnableProductMetrics(false))
    ) ++ Server.defaultWith(_.binding("127.0.0.1", 0))
}
