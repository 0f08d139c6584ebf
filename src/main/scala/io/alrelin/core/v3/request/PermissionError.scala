/*
 * Lists four failure cases of the permission system. Each is an Exception whose message is a fixed
 * prefix followed by the reason or name, so it can fail an effect or be thrown.
 */
package io.alrelin.core.v3.request

/** Why the permission system refused a request. */
sealed abstract class PermissionError(message: String) extends Exception(message)

object PermissionError {
  final case class NoLicensesFound(reason: String)    extends PermissionError(s"No licenses found: $reason")
  final case class SchemaNotRespected(reason: String) extends PermissionError(s"Schema not respected: $reason")
  final case class CycleError(reason: String)         extends PermissionError(s"Cycle detected: $reason")
  final case class UnknownDefinition(name: String)    extends PermissionError(s"Unknown definition: $name")
}
