package io.alrelin.admin.api.server.tokens

import io.alrelin.admin.domain.models.GeneratedToken
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.circe.Codec
import sttp.tapir.Schema

import java.time.Instant
import java.util.UUID

/** The token routes' body types. */
object dto {

  final case class CreateTokenRequest(name: String) derives Codec.AsObject, Schema

  /** A new token: `token` is the key itself, shown this once only. */
  final case class TokenCreatedResponse(id: UUID, name: String, token: String, createdAt: Instant) derives Codec.AsObject, Schema

  object TokenCreatedResponse {
    def from(token: GeneratedToken): TokenCreatedResponse = TokenCreatedResponse(token.id, token.name, token.token, token.createdAt)
  }

  /** A token without its key; `applicationInstance` is set for the tokens of an application instance. */
  final case class TokenResponse(
      id: UUID,
      name: String,
      createdAt: Instant,
      lastTimeUsed: Option[Instant],
      createdBy: Option[Email],
      applicationInstance: Option[ResourceName]
  ) derives Codec.AsObject, Schema

  object TokenResponse {
    def from(token: ApiCaller.Token): TokenResponse = {
      val applicationInstance = token match {
        case t: ApiCaller.Token.ApplicationInstanceToken => Some(t.applicationInstanceName)
        case _: ApiCaller.Token.AdminToken               => None
      }
      TokenResponse(token.id, token.name, token.createdAt, token.lastTimeUsed, token.createdByEmail, applicationInstance)
    }
  }
}
