/*
 * Shared domain value types, each a Subtype of String that carries the ExtendedSub instances.
 */
package io.alrelin.core.domain

import doobie.Meta
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

package object values {

  object Email extends Subtype[String] with ExtendedSub[String] {
    /**
     * Orders emails by their plain text, which lets them sit in the SortedSet fields of
     * ApplicationGroup.
     */
    implicit val ordering: Ordering[Email]     = Ordering.String.on(unwrap)
    /**
     * Maps List[Email] to a Postgres text[] column by converting the String array mapping and
     * reusing it unchanged through wrapAll.
     */
    implicit val listMeta: Meta[List[Email]]   = wrapAll[[x] =>> Meta[List[x]]](doobie.postgres.implicits.unliftedStringArrayType.timap(_.toList)(_.toArray))
  }
  type Email = Email.Type

  object ResourceName extends Subtype[String] with ExtendedSub[String]
  type ResourceName = ResourceName.Type

  object EncryptedAmazonSecretKey extends Subtype[String] with ExtendedSub[String]
  type EncryptedAmazonSecretKey = EncryptedAmazonSecretKey.Type

  object EncryptedAmazonPrivateKey extends Subtype[String] with ExtendedSub[String]
  type EncryptedAmazonPrivateKey = EncryptedAmazonPrivateKey.Type
}
