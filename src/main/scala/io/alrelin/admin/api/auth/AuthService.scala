/*
 * Declares a ZIO service that resolves an AuthToken into an AuthenticatedUser, plus the JSON
 * codecs for its payload types. AuthenticatedUser's codec is derived through the companion's
 * snake_case Configuration, and the accessor at the end fetches the service from the ZIO
 * environment.
 */
package io.alrelin.admin.api.auth

import eu.timepit.refined.types.string.NonEmptyString
import io.circe.derivation.ConfiguredCodec
import io.circe.Codec
import io.circe.derivation.Configuration
import io.alrelin.admin.api.auth.AuthService.AuthenticatedUser
import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.common.circe.{*, given}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import zio.prelude.Subtype
import zio.{RIO, Task, ZIO}

trait AuthService:
    def auth(token: AuthToken): Task[AuthenticatedUser]

object AuthService:
    class AuthException(message: String) extends RuntimeException(message)

    object SubscriptionType extends Subtype[NonEmptyString]:
        /**
         * Reuses the NonEmptyString codec, so decoding an empty string fails.
         */
        implicit val codec: Codec[SubscriptionType.Type] = SubscriptionType.wrapAll(Codec[NonEmptyString])

    /**
     * ConfiguredCodec.derived below picks this up, so emailVerified is read and written as
     * email_verified.
     */
    implicit val config: Configuration = Configuration.default.withSnakeCaseMemberNames

    final case class AuthenticatedUser(email: Email, emailVerified: Option[Boolean], roles: Option[List[String]])
    object AuthenticatedUser { given Codec[AuthenticatedUser] = ConfiguredCodec.derived }

    final case class AuthenticatedToken(
      organizationId: OrganizationId,
    )

    /**
     * Needs AuthService in the environment and fails with whatever the implementation's Task fails
     * with.
     */
    def auth(token: AuthToken): RIO[AuthService, AuthenticatedUser] =
        ZIO.serviceWithZIO[AuthService](_.auth(token))
