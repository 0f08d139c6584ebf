/*
 * Declares three tapir endpoint definitions under data-masking/policies: a list, and
 * create-or-replace and delete by policy name.
 */
package io.alrelin.api.public.datamasking

import io.alrelin.admin.api.common.EndPoint
import io.alrelin.admin.api.common.EndPoint.{definition, EndpointDefinition}
import io.alrelin.api.public.dtos.datamasking.{PolicyDto, PolicyWithNameDto}
import io.alrelin.core.service.platform.PlatformPermission
import sttp.tapir.*
import sttp.tapir.json.circe.*

// The data-masking policies of the caller's organization. Any signed-in user reads them; changing
// them takes PlatformSettingsEdit.

private val policies = EndPoint.baseEndpoint[Any].in("data-masking" / "policies")

/**
 * Any string decodes here, so the name is not checked beyond being one path segment.
 */
private val policyName = path[String]("policyName").description("Name of the policy")

val listPoliciesEndpoint: EndpointDefinition[Unit, List[PolicyWithNameDto]] =
  policies.get
    .name("List data masking policies")
    .description("List the data masking policies of the organization, by name")
    .out(jsonBody[List[PolicyWithNameDto]])
    .definition

val putPolicyEndpoint: EndpointDefinition[(String, PolicyDto), Unit] =
  // The input tuple is (name, body) because policyName is added before the JSON body. The
  // permission is attached to the built definition, not to the tapir endpoint.
  policies.put
    .name("Create or update a data masking policy")
    .description("Create or replace the named policy; a new policy is refused once the licence's limit is reached")
    .in(policyName)
    .in(jsonBody[PolicyDto])
    .definition
    .requirePlatformPermission(PlatformPermission.PlatformSettingsEdit)

val removePolicyEndpoint: EndpointDefinition[String, Unit] =
  // Same path as the put, with no body in or out.
  policies.delete
    .name("Delete a data masking policy")
    .description("Delete the named policy")
    .in(policyName)
    .definition
    .requirePlatformPermission(PlatformPermission.PlatformSettingsEdit)
