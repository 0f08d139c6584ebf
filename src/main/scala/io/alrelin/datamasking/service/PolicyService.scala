/*
 * Stores data-masking policies in the admin database, keyed by organization id and policy name.
 * Reads and deletes are single statements. An upsert first validates the policy and then, in one
 * transaction, locks the organization's row, counts its other policies against the licence limit
 * and writes only when under it. Database failures become defects through DoobieUtils.run, so only
 * validation and limit errors reach the caller.
 */
package io.alrelin.datamasking.service

import cats.syntax.all.*
import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.admin.service.PlatformLicenseService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.datamasking.domain.{MaskingRule, Policy, PolicyWithName}
import io.alrelin.db.DoobieUtils
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{IO, UIO, URLayer, ZIO, ZLayer}

/** The data-masking policies of each organization (the caller's), by name. */
trait PolicyService {
  def policies(caller: ApiCaller): UIO[List[PolicyWithName]]

  /** Creates or replaces the named policy; a new one is refused once the licence's limit is reached. */
  def upsert(caller: ApiCaller, name: String, policy: Policy): IO[PolicyService.Error, Unit]

  def remove(caller: ApiCaller, name: String): UIO[Unit]
}

object PolicyService {
  sealed abstract class Error(kind: ConsoleErrorKind, title: String, message: String) extends ConsoleError(kind, title, message)

  final case class InvalidPolicy(reason: String) extends Error(ConsoleErrorKind.BadRequest, "Invalid data masking policy", reason)

  final case class LimitReached(limit: Int)
      extends Error(ConsoleErrorKind.Forbidden, "Data masking policies limit reached", s"The licence allows $limit data masking policies")

  val live: URLayer[AdminDataSource & PlatformLicenseService, PolicyService] =
    ZLayer(for {
      admin    <- ZIO.service[AdminDataSource]
      licenses <- ZIO.service[PlatformLicenseService]
    } yield new PolicyServiceLive(Database.fromDatasource(admin.datasource), licenses))
}

/** PolicyService over cdk_admin.data_masking_policies (migration V95). */
final class PolicyServiceLive(val database: Database, licenses: PlatformLicenseService) extends PolicyService with DoobieUtils {
  import PolicyService.*

  /**
   * Rows are read positionally, so the tuple's order must match the column order of the select.
   */
  override def policies(caller: ApiCaller): UIO[List[PolicyWithName]] =
    run(
      sql"""select name, topics, fields, rule, n from cdk_admin.data_masking_policies
            where organization_id = ${caller.organizationId} order by name"""
        .query[(String, List[String], List[String], MaskingRule, Option[Int])]
        .to[List]
    ).map(_.map { case (name, topics, fields, rule, n) => PolicyWithName(name, Policy(topics, fields, rule, n)) })

  /**
   * Collects every problem instead of stopping at the first, and joins them with "; " into one
   * InvalidPolicy. For example, MaskAll with n = Some(3) and an empty fields list yields two
   * messages. An empty list succeeds with unit.
   */
  private def validate(name: String, p: Policy): IO[InvalidPolicy, Unit] = {
    val problems = List(
      Option.when(name.isBlank)("the name is blank"),
      Option.when(p.topics.isEmpty || p.topics.exists(_.isBlank))("topics must be a non-empty list of names"),
      Option.when(p.fields.isEmpty || p.fields.exists(_.isBlank))("fields must be a non-empty list of names"),
      Option.when(p.rule == MaskingRule.MaskAll && p.n.nonEmpty)("n is only for MaskFirstN and MaskLastN"),
      Option.when(p.rule != MaskingRule.MaskAll && !p.n.exists(_ > 0))(s"${p.rule} needs a positive n")
    ).flatten
    ZIO.fail(InvalidPolicy(problems.mkString("; "))).when(problems.nonEmpty).unit
  }

  override def upsert(caller: ApiCaller, name: String, policy: Policy): IO[Error, Unit] = {
    val org = caller.organizationId
    for {
      _     <- validate(name, policy)
      // The limit is an Option. None means unlimited, because forall on None is true for any
      // count.
      limit <- licenses.getLicense.map(_.limits.dataMaskingPoliciesLimit)
      stored <- run(for {
                  // Locking the organization's row makes its upserts one at a time, so two cannot both pass the count.
                  _ <- sql"select id from cdk_admin.organizations where id = $org for update".query[Int].option
                  // The name <> $name filter leaves out the policy being replaced. With a limit of
                  // 3 and three stored, replacing one counts 2 and is allowed, while adding a
                  // fourth counts 3 and is refused.
                  others <- sql"select count(*) from cdk_admin.data_masking_policies where organization_id = $org and name <> $name"
                              .query[Long]
                              .unique
                  allowed = limit.forall(others < _)
                  _ <- sql"""insert into cdk_admin.data_masking_policies (organization_id, name, topics, fields, rule, n)
                             values ($org, $name, ${policy.topics}, ${policy.fields}, ${policy.rule}, ${policy.n})
                             on conflict (organization_id, name) do update
                             set topics = excluded.topics, fields = excluded.fields, rule = excluded.rule, n = excluded.n""".update.run.whenA(allowed)
                } yield allowed)
      // The transaction reports whether it wrote. stored is false only when a limit exists, so the
      // error carries that limit.
      _ <- ZIO.fail(LimitReached(limit.getOrElse(0))).unless(stored)
    } yield ()
  }

  /**
   * The organization filter confines the delete to the caller's own policies. An unknown name
   * affects no rows and still succeeds.
   */
  override def remove(caller: ApiCaller, name: String): UIO[Unit] =
    run(sql"delete from cdk_admin.data_masking_policies where organization_id = ${caller.organizationId} and name = $name".update.run).unit
}
