package io.alrelin.admin.domain.models.applicationgroups

import io.alrelin.core.domain.selfserve.ApplicationGroup
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

/** The name of an application group. */
object ApplicationGroupName extends Subtype[String] with ExtendedSub[String]
type ApplicationGroupName = ApplicationGroupName.Type

/** An application group with its permissions and members. */
final case class ApplicationGroupWithAssociations(name: ApplicationGroupName, group: ApplicationGroup)
