/*
 * Turns each key-store import error into an API error that keeps its message, sorting it as either
 * a bad request or a server error.
 */
package io.alrelin.admin.api.server.clusters

import io.alrelin.admin.api.common.{ErrorInfo, ErrorInfoEncoder}
import io.alrelin.admin.service.KeyStoreCodec.{EmptyKeyStore, ImportError, NoCertificateChain, NoKey, Unreadable, Unrecoverable, WrongPassword}

object ErrorEncoders {
  /**
   * Any ImportError subtype without a case here throws MatchError when encoded.
   */
  implicit val importErrorEncoder: ErrorInfoEncoder[ImportError] = {
    case EmptyKeyStore(message)        => ErrorInfo.BadRequest(message)
    case WrongPassword(message)        => ErrorInfo.BadRequest(message)
    // Only Unrecoverable and Unreadable become server errors; the other four cases are bad
    // requests.
    case Unrecoverable(message)        => ErrorInfo.ServerError(message)
    case Unreadable(message)           => ErrorInfo.ServerError(message)
    case NoKey(message)                => ErrorInfo.BadRequest(message)
    case NoCertificateChain(message)   => ErrorInfo.BadRequest(message)
  }
}
