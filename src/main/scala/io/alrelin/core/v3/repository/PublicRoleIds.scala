/*
 * Declares seven zio-prelude subtypes of RoleId, one per resource kind. Each gains the unchecked
 * constructor and the circe, tapir and doobie instances through ExtendedSub. Because they are
 * subtypes, their values pass wherever a RoleId is expected, while a plain RoleId must be wrapped
 * to become one.
 */
package io.alrelin.core.v3.repository

import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

/** Role ids as the public RBAC API shows them, one type per kind of resource. */
object PublicPlatformRoleId extends Subtype[RoleId] with ExtendedSub[RoleId]
/**
 * Each object is paired with a type alias, so one name serves as both companion and type.
 */
type PublicPlatformRoleId = PublicPlatformRoleId.Type

object PublicClusterRoleId extends Subtype[RoleId] with ExtendedSub[RoleId]
type PublicClusterRoleId = PublicClusterRoleId.Type

object PublicConsumerGroupRoleId extends Subtype[RoleId] with ExtendedSub[RoleId]
type PublicConsumerGroupRoleId = PublicConsumerGroupRoleId.Type

object PublicKafkaConnectRoleId extends Subtype[RoleId] with ExtendedSub[RoleId]
type PublicKafkaConnectRoleId = PublicKafkaConnectRoleId.Type

object PublicKsqlDBRoleId extends Subtype[RoleId] with ExtendedSub[RoleId]
type PublicKsqlDBRoleId = PublicKsqlDBRoleId.Type

object PublicSubjectRoleId extends Subtype[RoleId] with ExtendedSub[RoleId]
type PublicSubjectRoleId = PublicSubjectRoleId.Type

object PublicTopicRoleId extends Subtype[RoleId] with ExtendedSub[RoleId]
type PublicTopicRoleId = PublicTopicRoleId.Type
