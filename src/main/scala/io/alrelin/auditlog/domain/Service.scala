/*
 * Maps the current service name, admin-portal in JSON and the database, to its legacy V1 name
 * admin and back.
 */
package io.alrelin.auditlog.domain

import doobie.{Get, Put}
import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.Schema

/** The service an event comes from. */
sealed abstract class Service(override val entryName: String) extends EnumEntry

object Service extends Enum[Service] with CirceEnum[Service] {
  case object AdminPortal extends Service("admin-portal")

  override val values: IndexedSeq[Service] = findValues

  /**
   * Each V1 case has a current counterpart, so this gives Some for ServiceV1.Admin, which
   * ResourceId.fromV1 also takes as input.
   */
  def fromServiceV1(serviceV1: ServiceV1): Option[Service] = serviceV1 match {
    case ServiceV1.Admin => Some(AdminPortal)
  }

  implicit val get: Get[Service] = DbEnum.get(this, "service")
  implicit val put: Put[Service] = DbEnum.put

  implicit val schema: Schema[Service] = sttp.tapir.codec.enumeratum.schemaForEnumEntry[Service](using this)
}

/** The legacy (V1) name of a service, kept in the service_v1 column. */
sealed abstract class ServiceV1(override val entryName: String) extends EnumEntry

/**
 * Has no circe codec, unlike Service, so the V1 name appears only in the database, where it is
 * read ignoring case.
 */
object ServiceV1 extends Enum[ServiceV1] {
  case object Admin extends ServiceV1("admin")

  override val values: IndexedSeq[ServiceV1] = findValues

  def fromService(service: Service): ServiceV1 = service match {
    case Service.AdminPortal => Admin
  }

  implicit val get: Get[ServiceV1] = DbEnum.get(this, "service (v1)")
  implicit val put: Put[ServiceV1] = DbEnum.put
}
