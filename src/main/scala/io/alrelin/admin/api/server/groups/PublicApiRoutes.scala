/*
 * Serves the group routes of the public API and the Group resource kind, running each request as a
 * GroupService call in the organization taken from the caller. Every handler goes through
 * groupService, which reads the service from the environment and turns its errors into ErrorInfo.
 * Role bindings pass through PublicRbac: fromV1 or fromV2 converts them before a write, and toV2
 * converts them after a read. The slug routes are built with EndPoint.definition and publicApi,
 * and the kind's routes come from ApiV2Endpoints, fed by the private get, list, delete and upsert
 * helpers.
 */
package io.alrelin.admin.api.server.groups

import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.EndPoint.baseEndpoint
import io.alrelin.admin.api.common.ErrorInfoEncoder.*
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.{ApiV2Endpoints, EndPoint, ErrorInfo, ResourceKind, SegmentInterceptorService, Version}
import io.alrelin.admin.api.server.{PublicRbac, TapirRoutes}
import io.alrelin.admin.domain.models.{GroupWithMembersAndResources, UpsertResult}
import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.admin.service.GroupService
import io.alrelin.api.public.dtos.groups.*
import io.alrelin.api.public.dtos.{rbac, v2}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlugOrWildcard
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.selfserve.PatternType
import io.alrelin.core.domain.values.Email
import io.alrelin.core.v3.repository.PublicTopicRoleId
import sttp.model.StatusCode.NoContent
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.ZIO

/**
 * The public API (admin token) over groups: by slug under `/public/v1/groups/{groupSlug}` (upsert,
 * delete, members by email, role bindings in the v1 RBAC form), and the Group kind (iam, v2) with
 * its members and role bindings in the v2 RBAC form. The organization is the caller's.
 */
object PublicApiRoutes extends TapirRoutes("groups") {

  /**
   * ServiceEnv is what the handlers ask for through publicApi and serverLogic; Env adds
   * AuthenticationChecker and SegmentInterceptorService for the served endpoints.
   */
  type ServiceEnv    = GroupService & KafkaClusterRepository
  override type Env = ServiceEnv & AuthenticationChecker & SegmentInterceptorService

  private val groupPath       = "groups" / path[String]("groupSlug").description("Slug of the group")
  private val permissionsBody = jsonBody[List[rbac.ResourcePermissions]]

  /**
   * Runs f on the GroupService from the environment and maps GroupService.Error to ErrorInfo, so
   * every handler here fails with the same error type.
   */
  private def groupService[A](f: GroupService => zio.IO[GroupService.Error, A]): ZIO[ServiceEnv, ErrorInfo, A] =
    ZIO.serviceWithZIO[GroupService](f).errorInfo

  /** Creates the group with this slug, or updates its name, description and external groups. */
  val upsertGroup: ZServerEndpoint[Env, Any] = EndPoint
    .definition(
      baseEndpoint.put
        .name("upsert-a-group-by-slug")
        .description("Create or update the group with this slug")
        .in(groupPath)
        .in(jsonBody[UpdateGroupRequest])
        .out(jsonBody[CreateGroupResponse])
    )
    .publicApi[ServiceEnv](token => { case (slug, UpdateGroupRequest(name, description, externalGroups)) =>
      // A missing externalGroups list is sent as empty. The token is both the source of the
      // organization id and the acting caller.
      groupService(_.upsert(slug, name, description, token.organizationId, token, externalGroups.getOrElse(Nil))).map(CreateGroupResponse.apply)
    })

  /**
   * Passes only the slug and the token. The kind's delete further down also passes the caller's
   * organization id.
   */
  val deleteGroup: ZServerEndpoint[Env, Any] = EndPoint
    .definition(baseEndpoint.delete.name("delete-a-group-by-slug").description("Delete the group with this slug").in(groupPath).out(statusCode(NoContent)))
    .publicApi[ServiceEnv](token => slug => groupService(_.delete(slug, token)))

  /**
   * Extends groupPath, so member handlers receive a (slug, email) tuple.
   */
  private val memberPath = groupPath / "members" / path[Email]("email").description("Email of the user")

  val addMember: ZServerEndpoint[Env, Any] = EndPoint
    .definition(baseEndpoint.put.name("add-a-member-to-a-group").description("Add a user to the group").in(memberPath).out(statusCode(NoContent)))
    .publicApi[ServiceEnv](token => { case (slug, email) => groupService(_.addUser(slug, email, token)) })

  val removeMember: ZServerEndpoint[Env, Any] = EndPoint
    .definition(baseEndpoint.delete.name("remove-a-member-from-a-group").description("Remove a user from the group").in(memberPath).out(statusCode(NoContent)))
    .publicApi[ServiceEnv](token => { case (slug, email) => groupService(_.removeUser(slug, email, token)) })

  /**
   * Selects one GroupService method by eta-expansion. Its arguments are the group slug, the
   * organization, the acting caller and the converted bindings.
   */
  private type Change = GroupService => (String, OrganizationId, ApiCaller, PublicRbac.Bindings) => zio.IO[GroupService.Error, Unit]

  /** POST adds the given roles, PUT replaces the group's role bindings by them, DELETE removes them. */
  private def permissionsEndpoint(
      method: sttp.tapir.PublicEndpoint[Unit, ErrorInfo, Unit, Any],
      name: String,
      description: String
  )(change: Change): ZServerEndpoint[Env, Any] = EndPoint
    .definition(method.name(name).description(description).in(groupPath / "permissions").in(permissionsBody).out(statusCode(NoContent)))
    .publicApi[ServiceEnv](token => { case (slug, permissions) =>
      // The v1 body is converted first, so a conversion error fails the request before
      // GroupService is called. change(_) then applies the chosen method to the service instance.
      PublicRbac.fromV1(token, permissions).flatMap(bindings => groupService(change(_)(slug, token.organizationId, token, bindings)))
    })

  /**
   * The three permission routes share path and body and differ only in HTTP method, name,
   * description and service method.
   */
  val addPermissions: ZServerEndpoint[Env, Any] =
    permissionsEndpoint(baseEndpoint.post, "add-role-bindings-of-a-group", "Bind roles to the group")(_.addResourcesOfGroup)

  val setPermissions: ZServerEndpoint[Env, Any] =
    permissionsEndpoint(baseEndpoint.put, "set-role-bindings-of-a-group", "Replace the role bindings of the group")(_.setResourcesOfGroup)

  val deletePermissions: ZServerEndpoint[Env, Any] =
    permissionsEndpoint(baseEndpoint.delete, "delete-role-bindings-of-a-group", "Unbind roles from the group")(_.deleteResourcesOfGroup)

  /**
   * Pairs the group slug as metadata with its output spec. Both member lists become sets, so
   * repeated emails collapse to one.
   */
  private def output(group: GroupWithMembersAndResources, permissions: List[v2.rbac.ResourcePermissions]) =
    GroupMetadata(group.group.slug) -> GroupOutputSpec(
      group.group.name,
      group.group.description,
      group.group.externalGroups,
      group.members.toSet,
      group.membersFromExternalGroups.toSet,
      permissions
    )

  /**
   * output.tupled takes (group, v2 permissions) pairs, which is the element shape toV2 yields for
   * each group's resources.
   */
  private def withPermissions(groups: List[GroupWithMembersAndResources]) =
    PublicRbac.toV2(groups)(_.resources).map(_.map(output.tupled))

  /**
   * findBySlug returns one group. It is wrapped in a list for withPermissions, and headOption
   * turns the result into an Option.
   */
  private def get(caller: ApiCaller)(slug: String) =
    groupService(_.findBySlug(slug, caller, caller.organizationId)).flatMap(group => withPermissions(List(group))).map(_.headOption)

  private def list(caller: ApiCaller) =
    groupService(_.findByOrganizationId(caller, caller.organizationId)).flatMap(withPermissions)

  private def delete(caller: ApiCaller)(slug: String) =
    groupService(_.delete(slug, caller, caller.organizationId))

  /**
   * Missing permissions, members and externalGroups all become empty. The bindings are converted
   * before GroupService is called, and dryRun is passed on unchanged.
   */
  private def upsert(dryRun: Boolean)(caller: ApiCaller)(metadata: GroupMetadata, spec: GroupSpec): ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
    PublicRbac.fromV2(caller, spec.permissions.getOrElse(Nil)).flatMap { bindings =>
      groupService(
        _.upsert(
          metadata.name,
          spec.displayName,
          spec.description,
          spec.members.getOrElse(Set.empty),
          bindings,
          caller.organizationId,
          caller,
          spec.externalGroups.getOrElse(Nil),
          dryRun
        )
      )
    }

  /**
   * Used only as the example spec and output spec in the kind's documentation.
   */
  private val exampleSpec = GroupSpec(
    "Operations",
    Some("Runs the production clusters"),
    Some(List("ops")),
    Some(Set(Email.unsafe("jane@example.com"))),
    Some(
      List(
        v2.rbac.ResourcePermissions.Topic(
          ClusterSlugOrWildcard.Wildcard,
          "orders",
          PatternType.PREFIXED,
          Set(PublicTopicRoleId.wrap(RoleId.wrap("Viewer")))
        )
      )
    )
  )

  /**
   * The handlers are given in this order: get, list, delete, a real upsert, then the same upsert
   * with dryRun set.
   */
  val groupKind = ApiV2Endpoints
    .kind(ResourceKind.Group)
    .version(Version.V2)
    .metadata(GroupMetadata("operations"))
    .spec(exampleSpec)
    .outputSpec(GroupOutputSpec("Operations", exampleSpec.description, List("ops"), Set(Email.unsafe("jane@example.com")), Set.empty, exampleSpec.permissions.get))
    .name("operations")
    .serverLogic[ServiceEnv](get, list, delete, upsert(dryRun = false), upsert(dryRun = true))

  /**
   * The seven slug routes come first, followed by the public endpoints of the Group kind.
   */
  override val endpoints: List[ZServerEndpoint[Env, Any]] =
    List(upsertGroup, deleteGroup, addMember, removeMember, addPermissions, setPermissions, deletePermissions) ++ groupKind.getPublicEndpoint[Env]
}
