package io.alrelin.common.circe

import io.circe.Printer
import sttp.tapir.json.circe.TapirJsonCirce

/** tapir's circe JSON bodies, written without the fields whose value is null. */
object CdkCirceTapir extends TapirJsonCirce {
  override def jsonPrinter: Printer = Printer.noSpaces.copy(dropNullValues = true)
}
