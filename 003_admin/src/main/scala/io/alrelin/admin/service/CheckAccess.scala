package io.alrelin.admin.service

import io.alrelin.core.service.platform.PlatformPermissionService
import zio.{ZIO, ZLayer}

object CheckAccess {

  /**
   * Value with no fields; it carries no detail about the denial.
   */
  case object Forbidden

  lazy val live: ZLayer[PlatformPermissionService, Nothing, CheckAccess] =
    ZLayer(ZIO.service[PlatformPermissionService].map(new CheckAccessLive(_)))
}
