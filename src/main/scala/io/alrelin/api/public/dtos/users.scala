package io.alrelin.api.public.dtos.users

import io.alrelin.api.public.dtos.v2.rbac.ResourcePermissions
import io.alrelin.core.domain.values.Email
import io.circe.Codec
import sttp.tapir.Schema

/** A user of the organization in the User kind, named by email. */
final case class UserMetadata(name: Email) derives Codec.AsObject, Schema

/** The User kind's spec: the names and the roles bound to the user itself (absent permissions meaning none). */
final case class UserSpec(firstName: Option[String], lastName: Option[String], permissions: Option[List[ResourcePermissions]])
    derives Codec.AsObject, Schema
