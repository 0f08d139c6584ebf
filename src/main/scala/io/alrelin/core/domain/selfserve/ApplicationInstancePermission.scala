package io.alrelin.core.domain.selfserve

import doobie.{Get, Put}
import enumeratum.{CirceEnum, Enum, EnumEntry}
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.values.ResourceName

/**
 * A permission an application instance (`appInstanceName` of `applicationName`) grants on one
 * of its resources to another instance (`grantedTo`).
 */
final case class ApplicationInstancePermission(
    applicationName: ResourceName,
    appInstanceName: ResourceName,
    name: ResourceName,
    resourceType: ResourceType,
    resourceName: String,
    resourcePatternType: ResourcePatternType,
    resourceConnectCluster: Option[KafkaConnectSlug],
    permission: ApplicationInstancePermission.Permission,
    grantedTo: ResourceName
)

object ApplicationInstancePermission {

  /** What the grantee may do with the resource. Stored by entryName. */
  sealed abstract class Permission(override val entryName: String) extends EnumEntry

  object Permission extends Enum[Permission] with CirceEnum[Permission] {
    case object Read  extends Permission("READ")
    case object Write extends Permission("WRITE")

    override val values: IndexedSeq[Permission] = findValues

    implicit val permissionGet: Get[Permission] = Get[String].temap(s => withNameEither(s).left.map(_.getMessage))
    implicit val permissionPut: Put[Permission] = Put[String].contramap(_.entryName)
  }
}
