/*
 * Request and response bodies of the organization routes, each deriving a circe object codec and
 * tapir schema.
 */
package io.alrelin.admin.api.server.organizations

import io.alrelin.admin.domain.models.Theme
import io.circe.Codec
import sttp.tapir.Schema

final case class ExistOrganizationResponse(exists: Boolean) derives Codec.AsObject, Schema

final case class CreateOrganizationRequest(slug: String, name: String) derives Codec.AsObject, Schema

final case class CreateOrganizationResponse(id: Int) derives Codec.AsObject, Schema

/**
 * A missing theme decodes to None.
 */
final case class UpdateUserOrganization(theme: Option[Theme]) derives Codec.AsObject, Schema
