/*
 * Package-level implicits shared by the server routes. Two error encoders turn DeletionService and
 * OrganizationService failures into HTTP ErrorInfo. Circe codecs and tapir schemas cover both
 * permission map shapes and the UpdateResource request. The Resource instances are private and are
 * handed over only through explicit using arguments or local givens, so they never become
 * implicits for other code.
 */
package io.alrelin.admin.api.server

import io.alrelin.admin.UpdateResource
import io.alrelin.admin.api.common.{ErrorInfo, ErrorInfoEncoder}
import io.alrelin.admin.service.{DeletionService, OrganizationService}
import io.alrelin.admin.users.{OldPermissionsMap, PermissionsMap}
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.service.platform.Resource
import io.circe.{Codec, Decoder, Encoder, KeyDecoder, KeyEncoder}
import sttp.tapir.Schema
import sttp.tapir.codec.enumeratum.*

/**
 * A missing-admin failure gives 400, a missing organization, user or membership gives 404, and
 * deleting another user gives 403. Each carries the exception's getMessage.
 */
implicit val deletionServiceErrorInfoEncoder: ErrorInfoEncoder[DeletionService.Error] = {
  case e: DeletionService.Error.OrganizationShouldHaveAtLeastOneAdmin => ErrorInfo.BadRequest(e.getMessage)
  case e: DeletionService.Error.OrganizationNotFound                  => ErrorInfo.NotFound(e.getMessage)
  case e: DeletionService.Error.UserNotFound                          => ErrorInfo.NotFound(e.getMessage)
  case e: DeletionService.Error.CannotDeleteOtherUser                 => ErrorInfo.Forbidden(e.getMessage)
  case e: DeletionService.Error.UserNotMemberOfOrganization           => ErrorInfo.NotFound(e.getMessage)
}

/**
 * Used through errorInfo in the organization routes. Duplicate slugs and existing links give 409,
 * an invalid slug gives 400, non-members and disallowed actions give 403, and missing links or
 * organizations give 404.
 */
implicit val organizationServiceErrorEncoder: ErrorInfoEncoder[OrganizationService.Error] = {
  case OrganizationService.InvitationLinkDoesNotExist(message)  => ErrorInfo.NotFound(message)
  case OrganizationService.InvitationLinkAlreadyExists(message) => ErrorInfo.Conflict(message)
  case OrganizationService.NotAMember(message)                  => ErrorInfo.Forbidden(message)
  case OrganizationService.NotFound(message)                    => ErrorInfo.NotFound(message)
  case OrganizationService.DuplicateSlug(message)               => ErrorInfo.Conflict(message)
  case OrganizationService.InvalidSlug(message)                 => ErrorInfo.BadRequest(message)
  case OrganizationService.NotAllowed(message)                  => ErrorInfo.Forbidden(message)
}

// A resource travels as its string form (`Resource.toCRN`), as a value and as an object key.
private val resourceEncoder: Encoder[Resource]       = Encoder.encodeString.contramap(_.toCRN)
/**
 * fromCRN returns an Either with a String error, so a bad string fails with fromCRN's own message.
 */
private val resourceDecoder: Decoder[Resource]       = Decoder.decodeString.emap(Resource.fromCRN)
private val resourceKeyEncoder: KeyEncoder[Resource] = KeyEncoder.encodeKeyString.contramap(_.toCRN)
/**
 * The parse message is dropped here: one unparseable key fails the whole map with circe's generic
 * key error.
 */
private val resourceKeyDecoder: KeyDecoder[Resource] = KeyDecoder.instance(Resource.fromCRN(_).toOption)
private val resourceSchema: Schema[Resource]         = Schema.string[Resource].description("Resource, e.g. platform or cluster/<id>/topic/<name>")

/** `{"<resource>": ["<role id>", ...]}` */
implicit val permissionsMapEncoder: Encoder[PermissionsMap] =
  Encoder.encodeMap[Resource, List[RoleId]](using resourceKeyEncoder, Encoder.encodeList[RoleId])
implicit val permissionsMapDecoder: Decoder[PermissionsMap] =
  Decoder.decodeMap[Resource, List[RoleId]](using resourceKeyDecoder, Decoder.decodeList[RoleId])
implicit val permissionsMapSchema: Schema[PermissionsMap] =
  // The schema describes an object whose keys are each resource's toCRN string.
  Schema.schemaForMap[Resource, List[RoleId]](_.toCRN)

/** `{"<role id>": ["<resource>", ...]}` (deprecated shape) */
implicit val oldPermissionsMapEncoder: Encoder[OldPermissionsMap] =
  // summon takes the implicit RoleId key encoder in scope, and only the list elements use the
  // private resource encoder.
  Encoder.encodeMap[RoleId, List[Resource]](using summon, Encoder.encodeList(using resourceEncoder))
implicit val oldPermissionsMapDecoder: Decoder[OldPermissionsMap] =
  Decoder.decodeMap[RoleId, List[Resource]](using summon, Decoder.decodeList(using resourceDecoder))
implicit val oldPermissionsMapSchema: Schema[OldPermissionsMap] =
  // Keys are documented through RoleId.unwrap, and values as arrays of resource strings.
  Schema.schemaForMap[RoleId, List[Resource]](RoleId.unwrap)(using Schema.schemaForIterable(using resourceSchema))

/** `{"action": "add"|"remove", "role": "<role id>", "resource": "<resource>"}` */
implicit val updateResourceRequestCodec: Codec[UpdateResource] = {
  // Local givens let derivation find the private resource instances for the resource field without
  // exposing them outside this block.
  given Encoder[Resource] = resourceEncoder
  given Decoder[Resource] = resourceDecoder
  Codec.AsObject.derived[UpdateResource]
}
implicit val updateResourceRequestSchema: Schema[UpdateResource] = {
  given Schema[Resource] = resourceSchema
  Schema.derived[UpdateResource]
}
