/*
 * Stores JSON content under a string key with an expiry, and get takes the current instant as an
 * argument.
 */
package io.alrelin.admin.repository

import io.circe.Json
import zio.UIO

import java.time.Instant

trait RefreshTokenRepository {

  def set(id: String, content: Json, expiredAt: Instant): UIO[Unit]

  def get(key: String, now: Instant): UIO[Option[Json]]

  def remove(key: String): UIO[Unit]

  def clean(): UIO[Unit]

}
