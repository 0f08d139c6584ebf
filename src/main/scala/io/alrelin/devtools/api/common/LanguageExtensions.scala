package io.alrelin.devtools.api.common

import cats.Functor
import zio.{UIO, ZIO}

import scala.annotation.targetName

object LanguageExtensions {

  /** Maps f over the container (List, Option, …) an effect yields. */
  @targetName("mapCPrefix")
  def mapC[F[_], A, B](fa: UIO[F[A]])(f: A => B)(using F: Functor[F]): UIO[F[B]] = fa.map(F.map(_)(f))

  extension [R, E, F[_], A](zio: ZIO[R, E, F[A]]) {
    def mapC[B](f: A => B)(using F: Functor[F]): ZIO[R, E, F[B]] = zio.map(F.map(_)(f))
  }
}
