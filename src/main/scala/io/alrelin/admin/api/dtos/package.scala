/*
 * Supplies implicit instances for the admin API data objects, turning any Throwable into a server
 * error and coding Instant values as JSON numbers.
 */
package io.alrelin.admin.api

import io.circe.{Codec, Decoder, Encoder}
import io.alrelin.admin.api.common.{ErrorInfo, ErrorInfoEncoder}

import java.time.Instant

package object dtos {

  implicit lazy val throwableErrorEncoder: ErrorInfoEncoder[Throwable] =
    (err: Throwable) => ErrorInfo.ServerError(s"Request failed with ${err.getMessage}")

  // Instants travel as epoch milliseconds
  implicit lazy val instantCodec: Codec[Instant] =
    Codec.from(
      Decoder.decodeLong.map(i => Instant.ofEpochMilli(i)),
      Encoder.encodeLong.contramap[Instant](_.toEpochMilli)
    )

}
