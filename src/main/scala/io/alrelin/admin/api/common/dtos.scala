/*
 * Wrapper types for auth tokens, public API tokens and group ids, built on zio-prelude Newtype and
 * Subtype.
 */
package io.alrelin.admin.api.common

import eu.timepit.refined.api.Refined
import eu.timepit.refined.types.string.NonEmptyString
import io.circe.KeyDecoder
import io.circe.KeyEncoder
import io.circe.{Codec => CirceCodec}
import io.alrelin.devtools.api.common.types.extensions.Extended
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Newtype
import zio.prelude.Subtype

object dtos {

  /**
   * As a Newtype, AuthToken is not a NonEmptyString to the compiler, so its value is reached only
   * through unwrap, as show does.
   */
  object AuthToken extends Newtype[NonEmptyString] with Extended[NonEmptyString] {
    final implicit class Ops(private val data: Type) extends AnyVal {
      def show: String = Refined.value(unwrap(data))
    }
  }
  type AuthToken = AuthToken.Type

  /**
   * As a Subtype, a PublicApiToken can be passed wherever a NonEmptyString is expected.
   */
  object PublicApiToken extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    final implicit class Ops(private val value: PublicApiToken) {
      def show: String = Refined.value(unwrap(value))
    }
  }
  type PublicApiToken = PublicApiToken.Type

  object GroupId extends Subtype[Int] with ExtendedSub[Int] {
    implicit val groupIdCodec: CirceCodec[GroupId]       = wrapAll(CirceCodec.from(io.circe.Decoder.decodeInt, io.circe.Encoder.encodeInt))
    /**
     * The key codecs let GroupId be a JSON object key, so an entry for group 7 is written and read
     * under the key "7".
     */
    implicit val groupIdKeyEncoder: KeyEncoder[GroupId]  = wrapAll(KeyEncoder.encodeKeyInt)
    implicit val groupIdKeyDecoder: KeyDecoder[GroupId]  = wrapAll(KeyDecoder.decodeKeyInt)
  }
  type GroupId = GroupId.Type

}
