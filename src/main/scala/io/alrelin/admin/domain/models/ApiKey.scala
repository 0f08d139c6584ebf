package io.alrelin.admin.domain.models

import java.time.Instant
import java.util.UUID

/** A generated API key: the part given to the caller and the hash that is stored. */
final case class ApiKey(publicPart: String, hash: String)

/** A token just created: the only time its key is shown. */
final case class GeneratedToken(id: UUID, name: String, token: String, createdAt: Instant)
