package io.alrelin.admin.repository

import zio.UIO

/** Values stored per "session" key: read a single value, or the whole map of a session.
 */
trait SessionValueRepository {

  /**
   * Values are raw bytes. Array equality is by reference, so compare contents explicitly.
   */
  def getValue(session: String, key: String): UIO[Option[Array[Byte]]]

  def get(session: String): UIO[Map[String, Array[Byte]]]

  def deleteSession(session: String): UIO[Boolean]

  def updateValue(session: String, key: String, value: Array[Byte]): UIO[Unit]

  def update(session: String, values: Map[String, Array[Byte]]): UIO[Unit]
}
