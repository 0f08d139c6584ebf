package io.alrelin.admin.domain.models

import doobie.Read
import doobie.postgres.implicits.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

import java.time.Instant

/** A row of `cdk_admin.organizations`; fields in the order of the selected columns. */
final case class Organization(id: OrganizationId, slug: String, name: String, createdAt: Instant, updatedAt: Instant)

object Organization {
  implicit val read: Read[Organization] = Read.derived

  /** The permission realm of an organization. */
  def realm(organizationId: Int): io.alrelin.core.v3.domain.Realm =
    io.alrelin.core.v3.domain.Realm.fromOrganizationId(OrganizationId.wrap(organizationId))
}

/** The number of clusters of an organization (a `count(*)`). */
object NumberOfClusters {
  object NumberOfClusters extends Subtype[Long] with ExtendedSub[Long]
  type NumberOfClusters = NumberOfClusters.Type
}

/** The number of members of an organization (a `count(*)`). */
object NumberOfUsers {
  object NumberOfUsers extends Subtype[Long] with ExtendedSub[Long]
  type NumberOfUsers = NumberOfUsers.Type
}
