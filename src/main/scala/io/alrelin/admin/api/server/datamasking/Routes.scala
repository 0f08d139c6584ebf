/*
 * Serves the data-masking policy endpoints: list, create-or-update and delete, each delegating to
 * PolicyService with the caller that internalApi passes in. Listing converts domain policies to
 * DTOs. Each handler logs failures, and writes logged successes only after the service call has
 * succeeded.
 */
package io.alrelin.admin.api.server.datamasking

import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.api.public.dtos.datamasking.PolicyWithNameDto
import io.alrelin.api.public.datamasking.{listPoliciesEndpoint, putPolicyEndpoint, removePolicyEndpoint}
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.datamasking.service.PolicyService
import sttp.tapir.ztapir.ZServerEndpoint
import zio.ZIO

object Routes extends TapirRoutes("data-masking") {

  /**
   * Combined ZIO environment that every endpoint below requires.
   */
  type Env = AuthenticationChecker & PlatformPermissionService & PolicyService

  val listPolicies: ZServerEndpoint[Env, Any] = listPoliciesEndpoint.internalApi { apiCaller => _ =>
    ZIO
      .serviceWithZIO[PolicyService](_.policies(apiCaller))
      .map(_.map(PolicyWithNameDto.fromDomain))
      .tapErrorCause(ZIO.logErrorCause("Failed to get policies", _))
  }

  val putPolicy: ZServerEndpoint[Env, Any] = putPolicyEndpoint.internalApi { apiCaller =>
    { case (policyName, policyDto) =>
      // zipLeft keeps the upsert result and runs the success log only if the upsert succeeded; the
      // failure is logged twice, at debug with the policy name and at error level.
      ZIO
        .serviceWithZIO[PolicyService](_.upsert(apiCaller, policyName, policyDto.toDomain))
        .tapErrorCause(ZIO.logDebugCause(s"Failed to create/update policy '$policyName'", _))
        .zipLeft(ZIO.logInfo(s"Policy '$policyName' created/updated"))
        .tapErrorCause(ZIO.logErrorCause("Failed to update policies", _))
        .errorInfo
    }
  }

  val deletePolicy: ZServerEndpoint[Env, Any] = removePolicyEndpoint.internalApi { apiCaller => (policyName: String) =>
    // The success log runs only after removal succeeds, and the removal result is kept.
    ZIO
      .serviceWithZIO[PolicyService](_.remove(apiCaller, policyName))
      .tapErrorCause(ZIO.logErrorCause(s"Failed to delete policy '$policyName'", _))
      .zipLeft(ZIO.logInfo(s"Policy '$policyName' deleted"))
  }

  /**
   * Gathers the three endpoints for the TapirRoutes base.
   */
  override protected val endpoints = List(listPolicies, putPolicy, deletePolicy)
}
