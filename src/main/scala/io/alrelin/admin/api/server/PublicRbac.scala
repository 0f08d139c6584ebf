package io.alrelin.admin.api.server

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.api.public.dtos.{rbac, v2}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.Token.AdminToken
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.service.platform.Resource.SealedResource
import zio.ZIO

/**
 * The public RBAC DTOs of the groups and users public routes, turned into role bindings and back
 * with RbacApiHelpers, each call with its own cluster cache. A resource given twice gets the roles
 * of both entries.
 */
object PublicRbac {
  type Bindings = Map[SealedResource, Set[RoleId]]

  private def merge(bindings: List[(SealedResource, Set[RoleId])]): Bindings = bindings.groupMapReduce(_._1)(_._2)(_ ++ _)

  def fromV1(token: AdminToken, permissions: List[rbac.ResourcePermissions]): ZIO[KafkaClusterRepository, ErrorInfo, Bindings] =
    ZIO.stateful(RbacApiHelpers.State.empty)(ZIO.foreach(permissions)(RbacApiHelpers.toSealedResource(token))).map(merge)

  def fromV2(caller: ApiCaller, permissions: List[v2.rbac.ResourcePermissions]): ZIO[KafkaClusterRepository, ErrorInfo, Bindings] =
    ZIO.stateful(RbacApiHelpers.State.empty)(ZIO.foreach(permissions)(RbacApiHelpers.toSealedResourceV2(caller))).map(merge)

  /** The v2 form of the bindings of each item, with one cluster cache for the whole list. */
  def toV2[A](items: List[A])(bindings: A => Bindings): ZIO[KafkaClusterRepository, ErrorInfo, List[(A, List[v2.rbac.ResourcePermissions])]] =
    ZIO.stateful(RbacApiHelpers.State.empty)(ZIO.foreach(items)(item => RbacApiHelpers.toPermissionResourcesV2(bindings(item)).map(item -> _)))
}
