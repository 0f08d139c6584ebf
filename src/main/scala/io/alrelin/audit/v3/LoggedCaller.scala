package io.alrelin.audit.v3

import doobie.{Get, Put}
import enumeratum.{CirceEnum, Enum, EnumEntry}
import io.alrelin.core.domain.auth.ApiCaller

/** Who made an audited call, as stored in the api_caller_* columns. */
final case class LoggedCaller(callerType: CallerType, callerEmail: String, callerName: String)

object LoggedCaller {

  /** A user is named by its email, a token by its name. */
  def from(apiCaller: ApiCaller): LoggedCaller =
    apiCaller match {
      case user: ApiCaller.User                            => LoggedCaller(CallerType.User, user.email, user.email)
      case token: ApiCaller.Token.AdminToken               => LoggedCaller(CallerType.AdminToken, token.auditLogEmail, token.name)
      case token: ApiCaller.Token.ApplicationInstanceToken => LoggedCaller(CallerType.ApplicationInstanceToken, token.auditLogEmail, token.name)
    }
}

/** The kind of caller; stored in the api_caller_type column. */
sealed abstract class CallerType(override val entryName: String) extends EnumEntry

object CallerType extends Enum[CallerType] with CirceEnum[CallerType] {
  case object User                     extends CallerType("user")
  case object AdminToken               extends CallerType("admin_token")
  case object ApplicationInstanceToken extends CallerType("application_instance_token")

  override val values: IndexedSeq[CallerType] = findValues

  implicit val get: Get[CallerType] = Get[String].temap(s => withNameOption(s).toRight(s"Unknown caller type: $s"))
  implicit val put: Put[CallerType] = Put[String].contramap(_.entryName)
}
