package io.alrelin.common.utils

import io.circe.{Decoder, Encoder}
import sttp.tapir.Schema

/** Asks for at most take items, after the item whose token is given (from the start when None). */
final case class InfiniteScrollRequest[T](take: Int, tokenForMore: Option[T])

object InfiniteScrollRequest {
  def first[T](take: Int): InfiniteScrollRequest[T] = InfiniteScrollRequest(take, None)
}

/** One page of items; tokenForMore is set only when more items follow, and asks for them. */
final case class InfiniteScrollReply[A, T](data: List[A], tokenForMore: Option[T]) derives Schema {
  def mapData[B](f: A => B): InfiniteScrollReply[B, T]             = copy(data = data.map(f))
  def flatMapData[B](f: A => Option[B]): InfiniteScrollReply[B, T] = copy(data = data.flatMap(f))
}

object InfiniteScrollReply {
  def empty[A, T]: InfiniteScrollReply[A, T] = InfiniteScrollReply(Nil, None)

  implicit def encoder[A: Encoder, T: Encoder]: Encoder.AsObject[InfiniteScrollReply[A, T]] = Encoder.AsObject.derived
  implicit def decoder[A: Decoder, T: Decoder]: Decoder[InfiniteScrollReply[A, T]]          = Decoder.derived
}
