package io.alrelin.core.domain.selfserve.policy

import doobie.{Get, Put}
import enumeratum.{CirceEnum, Enum, EnumEntry}

/** What a policy applies to. Stored by entryName; read back ignoring case. */
sealed trait ApplicationPolicyKind extends EnumEntry

object ApplicationPolicyKind extends Enum[ApplicationPolicyKind] with CirceEnum[ApplicationPolicyKind] {

  /** A policy on the topics of the application instances that follow it. */
  case object TopicKind extends ApplicationPolicyKind

  override val values: IndexedSeq[ApplicationPolicyKind] = findValues

  implicit val applicationPolicyKindGet: Get[ApplicationPolicyKind] =
    Get[String].temap(s => withNameInsensitiveEither(s).left.map(_.getMessage))
  implicit val applicationPolicyKindPut: Put[ApplicationPolicyKind] = Put[String].contramap(_.entryName)
}
