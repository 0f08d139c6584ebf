package io.alrelin.common.circe

import io.circe.{Decoder, Encoder, Json}
import sttp.tapir.Schema

/** A part of a configuration that may be left undefined. In JSON, Undefined is null and Enabled is its value. */
sealed trait SubConfiguration[+A]

object SubConfiguration {
  case object Undefined                  extends SubConfiguration[Nothing]
  final case class Enabled[A](value: A) extends SubConfiguration[A]

  implicit def encoder[A](implicit e: Encoder[A]): Encoder[SubConfiguration[A]] = Encoder.instance {
    case Undefined      => Json.Null
    case Enabled(value) => e(value)
  }

  implicit def decoder[A](implicit d: Decoder[A]): Decoder[SubConfiguration[A]] =
    Decoder.decodeOption(d).map(_.fold[SubConfiguration[A]](Undefined)(Enabled(_)))

  implicit def schema[A](implicit s: Schema[A]): Schema[SubConfiguration[A]] = s.asOption.as[SubConfiguration[A]]
}
