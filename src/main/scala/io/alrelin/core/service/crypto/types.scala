package io.alrelin.core.service.crypto

object types {

  /** A value encrypted by the EncryptionClient, stored as text. */
  opaque type EncryptedString <: String = String

  object EncryptedString {
    def apply(value: String): EncryptedString = value

    /** Turns any instance for String into one for EncryptedString. */
    def wrapAll[F[_]](implicit instance: F[String]): F[EncryptedString] = instance
  }
}
