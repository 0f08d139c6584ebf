/*
 * Exposes a fixed License as a ZIO service: `live` builds it from a License in the environment,
 * `layer` wraps a supplied License, and getLicense returns that same value unchanged.
 */
package io.alrelin.admin.service

import io.alrelin.admin.license.License
import zio.{UIO, ULayer, URLayer, ZIO, ZLayer}

trait PlatformLicenseService {

  def getLicense: UIO[License]

}

final class PlatformLicenseServiceLive(license: License) extends PlatformLicenseService {
  override def getLicense: UIO[License] = ZIO.succeed(license)
}

object PlatformLicenseService {
  val live: URLayer[License, PlatformLicenseService] =
    ZLayer.fromFunction(new PlatformLicenseServiceLive(_))

  def layer(license: License): ULayer[PlatformLicenseServiceLive] = ZLayer.succeed(new PlatformLicenseServiceLive(license))
}
