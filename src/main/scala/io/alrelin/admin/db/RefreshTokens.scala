/*
 * Row holding a token id, its JSON content and expiry instant.
 */
package io.alrelin.admin.db

import io.circe.Json

import java.time.Instant

final case class RefreshTokens(id: String, content: Json, expiredAt: Instant)
