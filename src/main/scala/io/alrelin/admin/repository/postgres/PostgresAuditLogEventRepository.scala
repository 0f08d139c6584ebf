/*
 * Stores audit log events in the cdk_admin.auditlog_events Postgres table through doobie, running
 * each statement via DoobieUtils.run so every operation returns a UIO. Writes flatten the nested
 * caller into three columns. Reads decode into the flat AuditLogEventTable row and convert back
 * with toAuditLogEvent. The companion's layer builds the repository from an AdminDataSource.
 */
package io.alrelin.admin.repository.postgres

import doobie.implicits._
import doobie.postgres.circe.jsonb.implicits._
import doobie.postgres.implicits._
import doobie.Fragments.whereAndOpt
import io.circe.Json
import io.alrelin.admin.repository.AuditLogEventRepository
import io.alrelin.admin.repository.postgres.PostgresAuditLogEventRepository.AuditLogEventTable
import io.alrelin.audit.v3._
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio._

import java.time.Instant
import java.util.UUID

class PostgresAuditLogEventRepository(val database: Database) extends AuditLogEventRepository with DoobieUtils {
  /**
   * The column list and the value list must stay in the same order. The caller is split into type,
   * email and name columns, which LoggedCaller rejoins on read.
   */
  override def add(event: AuditLogEvent): UIO[Unit] =
    run {
      sql"""insert into cdk_admin.auditlog_events (id, timestamp, api_caller_type, api_caller_email, api_caller_name, permitted, authenticated, source_ip, event_type, resource_name, cluster, parent, resource_type, request, prior_state, result_state) values (${event.id}, ${event.timestamp}, ${event.apiCaller.callerType}, ${event.apiCaller.callerEmail}, ${event.apiCaller.callerName}, ${event.permitted}, ${event.authenticated}, ${event.sourceIp}, ${event.eventType}, ${event.resourceName}, ${event.cluster}, ${event.parent}, ${event.resourceType}, ${event.request}, ${event.priorState}, ${event.resultState})""".update.run
    }.unit

  /**
   * Maps the affected-row count to a flag: true when any row with this id was removed, false when
   * none matched.
   */
  override def delete(id: UUID): UIO[Boolean] =
    run {
      sql"""delete from cdk_admin.auditlog_events where id = $id""".update.run
    }.map(_ > 0)

  /**
   * doobie decodes columns by position, so this select list must keep the field order of
   * AuditLogEventTable.
   */
  override def find(id: UUID): UIO[Option[AuditLogEvent]] = {
    run {
      sql"""select id, timestamp, api_caller_type, api_caller_email, api_caller_name, permitted, authenticated, source_ip, event_type, resource_name, cluster, parent, resource_type, request, prior_state, result_state from cdk_admin.auditlog_events where id = $id""".query[AuditLogEventTable].option
    }.map(_.map(_.toAuditLogEvent))
  }

  override def list(from: Option[Instant]): UIO[List[AuditLogEvent]] = {
    // With None the fragment is empty and every event is returned. With Some(t) the match is
    // strict, so an event stamped exactly t is left out. Results come in ascending timestamp
    // order.
    val where = whereAndOpt(from.map(from => fr"timestamp > $from"))
    run {
      sql"""select id, timestamp, api_caller_type, api_caller_email, api_caller_name, permitted, authenticated, source_ip, event_type, resource_name, cluster, parent, resource_type, request, prior_state, result_state from cdk_admin.auditlog_events $where order by timestamp""".query[AuditLogEventTable]
        .to[List]
    }.map(_.map(_.toAuditLogEvent))
  }

  /**
   * The bound is inclusive (<=), the mirror of list's strict >. After deleteEventsUntil(t),
   * list(Some(t)) and list(None) return the same events.
   */
  override def deleteEventsUntil(timestamp: Instant): UIO[Unit] = {
    run {
      sql"""delete from cdk_admin.auditlog_events where timestamp <= $timestamp""".update.run
    }.unit
  }
}

object PostgresAuditLogEventRepository {
  /**
   * One flat table row, with fields in the same order as the selected columns.
   */
  final case class AuditLogEventTable(
      id: UUID,
      timestamp: Instant,
      apiCallerType: CallerType,
      apiCallerEmail: String,
      apiCallerName: String,
      permitted: Boolean,
      authenticated: Boolean,
      sourceIp: Option[String],
      eventType: AuditLogEventType,
      resourceName: String,
      cluster: Option[String],
      parent: Option[String],
      resourceType: AuditLogResourceType,
      request: Json,
      priorState: Option[Json],
      resultState: Option[Json]
  ) {
    def toAuditLogEvent: AuditLogEvent = AuditLogEvent(
      id = id,
      timestamp = timestamp,
      apiCaller = LoggedCaller(apiCallerType, apiCallerEmail, apiCallerName),
      permitted = permitted,
      authenticated = authenticated,
      sourceIp = sourceIp,
      eventType = eventType,
      resourceName = resourceName,
      cluster = cluster,
      parent = parent,
      resourceType = resourceType,
      request = request,
      priorState = priorState,
      resultState = resultState
    )
  }

  /**
   * Takes the datasource from AdminDataSource and passes the resulting Database to the
   * constructor.
   */
  def layer: URLayer[AdminDataSource, AuditLogEventRepository] =
    DoobieUtils.buildLayer[AdminDataSource, AuditLogEventRepository](_.datasource, new PostgresAuditLogEventRepository(_))
}
