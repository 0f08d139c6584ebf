/*
 * Declares an effectful key check and an accessor that runs it through the environment.
 */
package io.alrelin.audit.auth

import zio._

trait KeyValidator[Key] {

  def validate(key: Key): UIO[Boolean]

}

object KeyValidator {
  /**
   * The Tag lets ZIO look up the validator for this exact key type.
   */
  def validate[Key](key: Key)(implicit tag: Tag[Key]): URIO[KeyValidator[Key], Boolean] = ZIO.serviceWithZIO[KeyValidator[Key]](_.validate(key))
}
