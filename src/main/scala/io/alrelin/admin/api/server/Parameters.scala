/*
 * Shared tapir path captures for a group id, a user id and an organization slug, each described
 * for the generated API docs; being a trait, route objects mix them in.
 */
package io.alrelin.admin.api.server

import io.alrelin.admin.api.common.dtos.GroupId
import io.alrelin.libs.primitives.prelude.types.UserId
import sttp.tapir.{path, EndpointInput}

/** Path parameters shared by the routes (the organization-id ones live in `api.common.Parameters`). */
trait Parameters {
  val groupIdInPath: EndpointInput.PathCapture[GroupId] =
    path[GroupId]("groupId").description("Id of the group")

  val userIdInPath: EndpointInput.PathCapture[UserId] =
    path[UserId]("userId").description("Id of the user")

  val organizationSlugInPath: EndpointInput.PathCapture[String] =
    path[String]("organizationSlug").description("Slug of the organization")
}
