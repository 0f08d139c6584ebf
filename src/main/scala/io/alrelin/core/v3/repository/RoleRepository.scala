package io.alrelin.core.v3.repository

import io.alrelin.core.v3.Role
import io.alrelin.core.v3.domain.Realm
import zio.{UIO, ULayer, ZIO, ZLayer}

/** The roles that can be bound in a realm. */
trait RoleRepository {
  def getRoles(realm: Realm): UIO[List[Role]]
}

object RoleRepository {
  val live: ULayer[RoleRepository] = ZLayer.succeed(new RoleRepositoryLive)
}

/** Every realm has exactly the built-in roles. */
final class RoleRepositoryLive extends RoleRepository {
  override def getRoles(realm: Realm): UIO[List[Role]] = ZIO.succeed(BuiltinRole.values)
}
