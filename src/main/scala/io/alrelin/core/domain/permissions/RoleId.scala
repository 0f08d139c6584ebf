package io.alrelin.core.domain.permissions

import doobie.Meta
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

/** The id of a role (built-in or custom), e.g. `Editor`. */
object RoleId extends Subtype[String] with ExtendedSub[String] {
  implicit val ordering: Ordering[RoleId] = Ordering.String.on(unwrap)

  /** A list of role ids in a Postgres `text[]` column. */
  implicit val listMeta: Meta[List[RoleId]] =
    wrapAll[[x] =>> Meta[List[x]]](doobie.postgres.implicits.unliftedStringArrayType.timap(_.toList)(_.toArray))
}
type RoleId = RoleId.Type
