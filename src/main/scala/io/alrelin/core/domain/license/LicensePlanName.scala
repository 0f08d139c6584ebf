package io.alrelin.core.domain.license

import enumeratum.{Enum, EnumEntry}

/** The plan a licence gives access to; its name is the `plan` claim of the licence. */
sealed trait LicensePlanName extends EnumEntry

object LicensePlanName extends Enum[LicensePlanName] {
  case object Enterprise extends LicensePlanName
  case object Free       extends LicensePlanName
  case object Trial      extends LicensePlanName

  override val values: IndexedSeq[LicensePlanName] = findValues
}
