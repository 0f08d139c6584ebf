/*
 * Stores and reads application policies in the Postgres table cdk_admin.policies, keyed by
 * organization, kind and name, using doobie queries handed to the run or runError helpers from
 * DoobieUtils. Lookups, upserts and listings return UIO, while delete keeps one typed failure for
 * a policy an application instance still refers to. Upsert reuses the same single-row select as
 * findByName, so it can tell whether the write created, changed or left a row as it was.
 */
package io.alrelin.admin.repository.postgres

import cats.implicits._
import doobie.free.connection
import doobie.implicits._
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.ApplicationPolicyRepository
import io.alrelin.admin.repository.ApplicationPolicyRepository.ApplicationInstanceReferencePolicy
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.policy.{ApplicationPolicy, ApplicationPolicyKind}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.DbException.Wrapped
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{IO, UIO, URLayer}

class PostgresApplicationPolicyRepository(val database: Database) extends ApplicationPolicyRepository with DoobieUtils {

  override def findByName(
      organizationId: OrganizationId,
      kind: ApplicationPolicyKind,
      name: ResourceName
  ): UIO[Option[ApplicationPolicy]] =
    run(selectPolicy(organizationId, kind, name))

  override def delete(
      organizationId: OrganizationId,
      kind: ApplicationPolicyKind,
      name: ResourceName
  ): IO[ApplicationInstanceReferencePolicy, Boolean] =
    // The result is true when at least one row matched, and false when no policy had that
    // organization, kind and name.
    runError(
      sql"DELETE FROM cdk_admin.policies p WHERE p.organization_id = $organizationId AND p.kind = $kind AND p.name = $name".update.run
        .map(
          _ > 0
        )
    )
      // The policy is still referenced by an application instance
      .refineOrDie {
        // Only a database error whose message names this foreign-key constraint becomes the typed
        // error, and any other failure dies.
        case Wrapped(exception)
            if exception.getMessage.contains(
              "app_instances_policies_organization_id_policy_name_policy__fkey"
            ) =>
          ApplicationInstanceReferencePolicy(name)
      }

  override def upsert(
      organizationId: OrganizationId,
      policy: ApplicationPolicy
  ): UIO[UpsertResult] =
    run(for {
      // The row is read before the write so that the result can report what the write did.
      before <- selectPolicy(organizationId, policy.kind, policy.name)
      _ <-
        sql"""
        INSERT INTO cdk_admin.policies (organization_id, name, kind, constraints) VALUES ($organizationId, ${policy.name}, ${policy.kind}, ${policy.constraints})
        ON CONFLICT (organization_id, name, kind) DO UPDATE SET constraints = EXCLUDED.constraints;
      """.update.run
    } yield before match {
      // For example, no earlier row gives Created, an identical policy gives NotChanged, and
      // different constraints give Updated.
      case None => UpsertResult.Created
      case Some(policyBefore) =>
        if (policyBefore == policy) UpsertResult.NotChanged else UpsertResult.Updated
    })

  override def list(organizationId: OrganizationId, applicationInstanceName: Option[ResourceName]): UIO[List[ApplicationPolicy]] = {
    // With None, foldMap yields the empty fragment, so no instance filter is added.
    val filterOnInstanceName = applicationInstanceName.foldMap(instanceName => sql" AND ip.app_instance_name = $instanceName")
    // When an instance name is given, rows without a join match fail the filter, so only policies
    // linked to that instance remain. DISTINCT removes the repeats that arise when a policy is
    // linked to several instances.
    run(
      sql"""
      SELECT DISTINCT p.name, p.kind, p.constraints
      FROM cdk_admin.policies p LEFT JOIN cdk_admin.app_instances_policies ip ON p.name = ip.policy_name AND p.kind = ip.policy_kind AND p.organization_id = ip.organization_id
      WHERE p.organization_id = ${organizationId}$filterOnInstanceName
      """.query[ApplicationPolicy].to[List]
    )
  }

  private def selectPolicy(
      organizationId: OrganizationId,
      kind: ApplicationPolicyKind,
      name: ResourceName
  ): connection.ConnectionIO[Option[ApplicationPolicy]] =
    sql"SELECT p.name, p.kind, p.constraints FROM cdk_admin.policies p WHERE p.organization_id = $organizationId AND p.kind = $kind AND p.name = $name"
      .query[ApplicationPolicy]
      .option

  override def countAll(): UIO[Int] =
    // Counts rows across every organization.
    run(sql"select count(*) from cdk_admin.policies".query[Int].unique)
}

object PostgresApplicationPolicyRepository {
  val layer: URLayer[AdminDataSource, PostgresApplicationPolicyRepository] =
    DoobieUtils.buildLayer(_.datasource, new PostgresApplicationPolicyRepository(_))
}
