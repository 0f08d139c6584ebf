/*
 * Looks up the organization that owns a group or an organization slug, for permission checks, and
 * turns any failed lookup into a logged Forbidden error.
 */
package io.alrelin.admin.api.server

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.dtos.GroupId
import io.alrelin.admin.service.{ GroupService, OrganizationService }
import io.alrelin.core.domain.organization.OrganizationId
import zio.ZIO

trait RouteHelpers {

  def organizationIdByGroupId(groupId: GroupId): ZIO[GroupService, ErrorInfo, OrganizationId] =
    ZIO
      .serviceWithZIO[GroupService](_.find(groupId))
      .map(_.organizationId)
      .flatMapError { error =>
        val message = s"Cannot find group $groupId (to get organization for permission check)"
        // The underlying error text goes only to the log, while the caller gets the shorter
        // message.
        ZIO.logError(s"$message: ${error.getMessage}").as(ErrorInfo.Forbidden(message))
      }

  def organizationIdBySlug(slug: String): ZIO[OrganizationService, ErrorInfo, OrganizationId] =
    ZIO.serviceWithZIO[OrganizationService](_.findBySlug(slug)).flatMap {
      // A missing slug is also reported as Forbidden, the same as the group lookup.
      case None =>
        val message = s"Organization '$slug' is not found (to get organization for permission check)"
        ZIO.logError(message) *> ZIO.fail(ErrorInfo.Forbidden(message))
      case Some(organization) => ZIO.succeed(organization.id)
    }
}
