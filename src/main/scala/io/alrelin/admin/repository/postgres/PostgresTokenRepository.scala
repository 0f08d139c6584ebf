/*
 * Stores API tokens in a Postgres table and turns rows back into the two Token kinds. Reads select
 * one shared column list from the tokens table, left-joined to users for the creator's email. Each
 * row is decoded as DbAdminToken and converted: a row with an application instance name becomes an
 * ApplicationInstanceToken, one without becomes an AdminToken. Creation stamps the current clock
 * time and returns the built token without reading it back. Every statement goes through run from
 * DoobieUtils against the database the layer supplies.
 */
package io.alrelin.admin.repository.postgres

import doobie.implicits._
import doobie.postgres.implicits._
import doobie.{Fragment, Read}
import io.alrelin.admin.repository.TokenRepository
import io.alrelin.admin.repository.postgres.PostgresTokenRepository.DbAdminToken
import io.alrelin.core.domain.auth.ApiCaller.Token
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.libs.primitives.prelude.types.UserId
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio._

import java.time.Instant
import java.util.UUID

object PostgresTokenRepository {
  final case class DbAdminToken(
      id: UUID,
      organizationId: OrganizationId,
      name: String,
      tokenHash: String,
      lastTimeUsed: Option[Instant],
      createdBy: Option[UserId],
      createdAt: Instant,
      applicationInstanceName: Option[String],
      createdByEmail: Option[Email]
  ) {
    /**
     * The presence of applicationInstanceName alone picks the kind, so an empty or absent column
     * decides between the two results; the stored name is wrapped with ResourceName.unsafe rather
     * than validated here.
     */
    def toToken: Token = applicationInstanceName match {
      case Some(applicationInstanceName) =>
        Token.ApplicationInstanceToken(
          id = id,
          name = name,
          organizationId = organizationId,
          applicationInstanceName = ResourceName.unsafe(applicationInstanceName),
          tokenHash = tokenHash,
          lastTimeUsed = lastTimeUsed,
          createdBy = createdBy,
          createdByEmail = createdByEmail,
          createdAt = createdAt
        )
      case None =>
        Token.AdminToken(
          id = id,
          name = name,
          organizationId = organizationId,
          tokenHash = tokenHash,
          lastTimeUsed = lastTimeUsed,
          createdBy = createdBy,
          createdByEmail = createdByEmail,
          createdAt = createdAt
        )
    }
  }

  def layer: URLayer[AdminDataSource, TokenRepository] =
    // Builds the repository from the data source's datasource through the shared DoobieUtils layer
    // helper.
    DoobieUtils.buildLayer[AdminDataSource, TokenRepository](_.datasource, new PostgresTokenRepository(_))
}

class PostgresTokenRepository(val database: Database) extends TokenRepository with DoobieUtils {
  // Rows are read as DbAdminToken, then turned into the matching Token kind
  private val tokenFields: Fragment =
    // The column order must match DbAdminToken's field order, because the row is decoded by
    // position. u.email comes back null when created_by is null or matches no user, which gives
    // createdByEmail = None.
    fr"t.id, t.organization_id, t.name, t.token_hash, t.last_time_used, t.created_by, t.created_at, t.application_instance_name, u.email"

  /**
   * Mapping the derived DbAdminToken reader through toToken lets every query below ask for Token
   * directly.
   */
  implicit private val tokenRead: Read[Token] = implicitly[Read[DbAdminToken]].map(_.toToken)

  override def findByOrganizationId(organizationId: OrganizationId): UIO[List[Token]] =
    run(sql"""select $tokenFields from cdk_admin.tokens as t left join cdk_admin.users as u on t.created_by = u.id where t.organization_id = $organizationId""".query[Token].to[List])
  /**
   * Matches on both organization and id, so a token id owned by another organization deletes
   * nothing; returns the deleted token's name, or None when no row matched.
   */
  override def delete(organizationId: OrganizationId, tokenId: UUID): UIO[Option[String]] = run(
    sql"""delete from cdk_admin.tokens where organization_id = $organizationId and id = $tokenId returning name""".query[String].option
  )
  override def updateLastTimeUsed(tokenId: UUID): UIO[Unit] = for {
    // Time comes from ZIO's Clock, so a test clock controls the stored value.
    now <- Clock.instant
    _ <- run(sql"""update cdk_admin.tokens set last_time_used = $now where id = $tokenId""".update.run)
  } yield ()
  override def findByHash(tokenHash: String): UIO[Option[Token]] = run(
    sql"""select $tokenFields from cdk_admin.tokens as t left join cdk_admin.users as u on t.created_by = u.id where t.token_hash = $tokenHash""".query[Token].option
  )
  override def createApplicationInstanceToken(
      id: UUID,
      organizationId: OrganizationId,
      applicationInstanceName: ResourceName,
      name: String,
      tokenHash: String,
      createdBy: Option[UserId]
  ): UIO[Token.ApplicationInstanceToken] = for {
    // The returned token is assembled in memory: lastTimeUsed is None and createdByEmail is None
    // because the users table is not queried.
    now <- Clock.instant
    _ <- run(sql"""insert into cdk_admin.tokens (id, organization_id, name, token_hash, created_at, created_by, application_instance_name)
                   values ($id, $organizationId, $name, $tokenHash, $now, $createdBy, $applicationInstanceName)""".update.run)
  } yield Token.ApplicationInstanceToken(
    id = id,
    organizationId = organizationId,
    applicationInstanceName = applicationInstanceName,
    name = name,
    tokenHash = tokenHash,
    lastTimeUsed = None,
    createdBy = createdBy,
    createdByEmail = None,
    createdAt = now
  )

  override def createAdminToken(id: UUID, organizationId: OrganizationId, name: String, tokenHash: String, createdBy: Option[UserId]): UIO[Token.AdminToken] = for {
    now <- Clock.instant
    _ <- run(sql"""insert into cdk_admin.tokens (id, organization_id, name, token_hash, created_at, created_by)
                   values ($id, $organizationId, $name, $tokenHash, $now, $createdBy)""".update.run)
  } yield Token.AdminToken(
    id = id,
    organizationId = organizationId,
    name = name,
    tokenHash = tokenHash,
    lastTimeUsed = None,
    createdBy = createdBy,
    createdByEmail = None,
    createdAt = now
  )
  override def find(id: UUID): UIO[Option[Token]] =
    run(sql"""select $tokenFields from cdk_admin.tokens as t left join cdk_admin.users as u on t.created_by = u.id where t.id = $id""".query[Token].option)
  /**
   * Unlike the organization-scoped delete, this matches on id alone; true when at least one row
   * was removed.
   */
  override def delete(id: UUID): UIO[Boolean] =
    run(sql"""delete from cdk_admin.tokens where id = $id""".update.run).map(_ > 0)

  override def findAdminToken(organizationId: OrganizationId): UIO[List[Token.AdminToken]] = run(
    sql"""select $tokenFields from cdk_admin.tokens as t left join cdk_admin.users as u on t.created_by = u.id where t.organization_id = $organizationId and t.application_instance_name is null"""
      .query[Token]
      .to[List]
  ).map(_.collect { case at: Token.AdminToken => at })

  override def findApplicationInstanceToken(
      organizationId: OrganizationId,
      applicationInstanceName: Option[ResourceName]
  ): UIO[List[Token.ApplicationInstanceToken]] = {
    // Some(name) keeps tokens of exactly that instance; None keeps every token bound to any
    // instance in the organization. Either way, only rows that decode as ApplicationInstanceToken
    // remain, so the collect below drops nothing.
    val applicationInstanceFilter = applicationInstanceName match {
      case Some(applicationInstanceName) => fr"t.application_instance_name = ${applicationInstanceName}"
      case None                          => fr"t.application_instance_name is not null"
    }

    run(
      sql"""select $tokenFields from cdk_admin.tokens as t left join cdk_admin.users as u on t.created_by = u.id where t.organization_id = $organizationId and $applicationInstanceFilter"""
        .query[Token]
        .to[List]
    ).map(_.collect { case at: Token.ApplicationInstanceToken => at })

  }
}
