/*
 * Pins the CLI tag format, built from kind in kebab case, group, version and an apply-order
 * number, so KsqlDBCluster at V2 gives "cli_ksql-d-b-cluster_console_v2_4" while its redoc name
 * keeps "ksqldb" whole. Asking Application for V2 throws. It also checks that each version's codec
 * reads only its own string.
 */
package io.alrelin.admin.api.common

import io.circe.Json
import io.circe.syntax.*
import org.junit.runner.RunWith
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class ResourceKindSpec extends ZIOSpecDefault {
  def spec = suite("ResourceKind")(
    test("cliTag names kind, group, version and apply order, and refuses a version the group lacks") {
      assertTrue(
        ResourceKind.KsqlDBCluster.cliTag(Version.V2) == "cli_ksql-d-b-cluster_console_v2_4",
        ResourceKind.KsqlDBCluster.redocResourceName == "ksqldb-cluster",
        scala.util.Try(ResourceKind.Application.cliTag(Version.V2)).isFailure
      )
    },
    test("a version codec reads only its own string") {
      assertTrue(
        Json.fromString("v1").as[Version.V1.type] == Right(Version.V1),
        Json.fromString("v2").as[Version.V1.type].isLeft,
        Version.V2.asJson == Json.fromString("v2")
      )
    },
    test("kebabCase puts a hyphen before each capital that follows a letter") {
      assertTrue(ResourceStringUtils.kebabCase("ApplicationInstancePermission") == "application-instance-permission")
    }
  )
}
