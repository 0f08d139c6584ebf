// Stand-in for memeid4s' UUID, which the registry does not serve: random (version 4) UUIDs over
// java.util.UUID, with the doobie Put that stores them in a uuid column.
package memeid4s

import doobie.Put
import doobie.postgres.implicits.UuidType

final case class UUID(value: java.util.UUID) {
  override def toString: String = value.toString
}

object UUID {
  object V4 {
    def random(): UUID = UUID(java.util.UUID.randomUUID())
  }

  implicit val put: Put[UUID] = UuidType.put.contramap(_.value)
}
