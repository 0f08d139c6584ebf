package io.alrelin.admin.api.server.organizations

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.domain.models.{GroupWithDetails, NumberOfClusters, NumberOfUsers, Organization, User}
import io.alrelin.api.public.dtos.User.CreateUserRequest
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.PasswordHashingService
import io.alrelin.libs.primitives.prelude.types.UserId
import io.circe.Codec
import sttp.tapir.Schema
import zio.ZIO

object dtos {

  /** The admin request for a user to create, with the password hashed. */
  def toDomain(request: CreateUserRequest): ZIO[PasswordHashingService, ErrorInfo, io.alrelin.admin.dtos.CreateUserRequest] =
    // Foreach over the Option hashes only a present password: None stays None without calling the
    // service, and Some(p) is hashed once.
    ZIO
      .foreach(request.password)(password => ZIO.serviceWithZIO[PasswordHashingService](_.hash(password)))
      .map(hashed => io.alrelin.admin.dtos.CreateUserRequest(request.lastName, request.firstName, request.email, hashed))

  final case class OrganizationResponse(id: OrganizationId, slug: String, name: String, numberOfClusters: Long, numberOfUsers: Long)
      derives Codec.AsObject, Schema

  object OrganizationResponse {
    def from(
        organization: Organization,
        numberOfClusters: NumberOfClusters.NumberOfClusters,
        numberOfUsers: NumberOfUsers.NumberOfUsers
    ): OrganizationResponse =
      // The count types are accepted where the Long fields expect them, so they are passed through
      // unchanged.
      OrganizationResponse(organization.id, organization.slug, organization.name, numberOfClusters, numberOfUsers)
  }

  /**
   * Only the id, email and full name of a User reach the search response.
   */
  final case class MemberView(id: UserId, email: Email, fullName: String) derives Codec.AsObject, Schema
  /**
   * Flattens a GroupWithDetails, taking id, name and slug from its inner group plus its member
   * count.
   */
  final case class GroupView(id: Int, name: String, slug: String, membersCount: Long) derives Codec.AsObject, Schema

  /** The members and groups of an organization that match a search. */
  final case class MemberSearchView(users: List[MemberView], groups: List[GroupView]) derives Codec.AsObject, Schema

  object MemberSearchView {
    def fromDomain(users: List[User], groups: List[GroupWithDetails]): MemberSearchView =
      // Both lists keep their input order, and empty inputs give empty lists in the JSON.
      MemberSearchView(
        users.map(u => MemberView(u.id, u.email, u.fullName)),
        groups.map(g => GroupView(g.group.id, g.group.name, g.group.slug, g.membersCount))
      )
  }
}
