/*
 * Declares two effectful checks that resolve an incoming token to an authenticated identity, with
 * any failure typed as ErrorInfo.
 */
package io.alrelin.admin.api.common.adapters

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.values.Email
import zio.IO

trait AuthenticationChecker {

  def checkUser(token: AuthToken): IO[ErrorInfo, Email]

  /**
   * Takes a raw non-empty string rather than an AuthToken, and yields an ApiCaller instead of an
   * Email.
   */
  def checkApiCaller(token: NonEmptyString): IO[ErrorInfo, ApiCaller]
}
