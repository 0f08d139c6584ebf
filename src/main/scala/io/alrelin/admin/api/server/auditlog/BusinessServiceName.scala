/*
 * Maps the audit log's Service values to the lowercase names the API shows. It gives them circe
 * and tapir support built from the enumeratum entries.
 */
package io.alrelin.admin.api.server.auditlog

import enumeratum.{CirceEnum, Enum, EnumEntry}
import io.alrelin.auditlog.domain.Service
import sttp.tapir.Schema

/** The name under which the API shows the service an audit event comes from. */
sealed abstract class BusinessServiceName(override val entryName: String) extends EnumEntry

object BusinessServiceName extends Enum[BusinessServiceName] with CirceEnum[BusinessServiceName] {
  case object Admin extends BusinessServiceName("admin")

  override val values: IndexedSeq[BusinessServiceName] = findValues

  /**
   * The match has one case per Service value, so a new Service value needs a matching entry here.
   */
  def fromService(service: Service): BusinessServiceName = service match {
    case Service.AdminPortal => Admin
  }

  implicit val schema: Schema[BusinessServiceName] =
    // The schema is built from the same entries as the circe encoding, so the two list the same
    // entry names.
    sttp.tapir.codec.enumeratum.schemaForEnumEntry[BusinessServiceName](using this)
}
