package io.alrelin.auditlog.domain

import doobie.{Get, Put}
import enumeratum.{Enum, EnumEntry}

/** Doobie instances for the enumeratum enums of this package: stored as their entry name (all lowercase). */
private[domain] object DbEnum {
  def get[E <: EnumEntry](enumeration: Enum[E], typeName: String): Get[E] =
    Get[String].temap(s => enumeration.withNameInsensitiveOption(s).toRight(s"Unknown $typeName: $s"))

  def put[E <: EnumEntry]: Put[E] = Put[String].contramap(_.entryName)
}
