/*
 * Stores each organization's alerting media in the cdk_admin.alerting_media table, keyed by
 * organization and medium, with each config held as JSON and one row meant to be flagged
 * preferred. Every operation is wrapped in the DoobieUtils run helper against the injected
 * Database. Writes that change more than one row are chained through flatMap in one effect, so
 * each later statement sees the earlier ones' changes.
 */
package io.alrelin.admin.repository.postgres

import doobie.implicits._
import doobie.postgres.circe.json.implicits._
import io.circe.Json
import io.circe.syntax._
import io.alrelin.admin.domain.models.alerting.{AlertingMediumSummary, Medium, MediumConfig}
import io.alrelin.admin.repository.AlertingMediumRepository
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.{Database, tzio}
import memeid4s.UUID
import zio.{Task, URLayer, ZIO}

class PostgresAlertingMediumRepository(val database: Database) extends AlertingMediumRepository with DoobieUtils {

  override def list(organizationId: OrganizationId): Task[List[AlertingMediumSummary]] =
    run {
      sql"select id, medium, preferred from cdk_admin.alerting_media where organization_id = $organizationId"
        .query[AlertingMediumSummary]
        .to[List]
    }

  /**
   * Passing setPreferred = false still writes preferred = false to an existing row of this medium,
   * so that row loses its preferred flag.
   */
  override def createOrUpdateByType(organizationId: OrganizationId, mediumConfig: MediumConfig, setPreferred: Boolean): Task[Unit] =
    run {
      tzio {
        // Clears the flag on all of the organization's rows before the target row is marked. This
        // way at most one row ends up preferred.
        sql"update cdk_admin.alerting_media set  preferred = false where organization_id = $organizationId"
          .update
          .run
      }
        .when(setPreferred)
        .flatMap { _ =>
          tzio {
            sql"update cdk_admin.alerting_media set config = ${mediumConfig.asJson}, preferred = $setPreferred where organization_id = $organizationId and medium = ${mediumConfig.medium}"
              .update
              .run
          }
            // insert only when no existing row was updated
            .flatMap(line => ZIO.succeed(UUID.V4.random()).flatMap { id =>
              // The new row gets a freshly generated random V4 UUID as its id.
              tzio {
                sql"insert into cdk_admin.alerting_media (id, organization_id, medium, preferred, config) values ($id, $organizationId, ${mediumConfig.medium}, $setPreferred, ${mediumConfig.asJson})"
                  .update
                  .run
              }
                .when(line == 0)
                .map(_ => ())
            })
        }
    }

  override def deleteByType(organizationId: OrganizationId, medium: Medium): Task[Unit] = {
    run {
      tzio {
        // Returning preferred shows whether the deleted row held the flag. It yields an empty list
        // when nothing matched.
        sql"delete from cdk_admin.alerting_media where organization_id = $organizationId and medium = $medium returning preferred"
          .query[Boolean]
          .to[List]
      }
        .flatMap { wasPreferred =>
          tzio {
            // Promotes one remaining row with no ordering, so which medium becomes preferred is
            // arbitrary. It updates nothing if no rows remain.
            sql"update cdk_admin.alerting_media set preferred = true where id in (select id from cdk_admin.alerting_media where organization_id = $organizationId limit 1)"
              .update
              .run
          }
            .when(wasPreferred.contains(true))
            .map(_ => ())
        }
    }
  }

  override def getPreferredMediumConfig(organizationId: OrganizationId): Task[Option[MediumConfig]] =
    run {
      // Doobie's option fails if more than one row is flagged. A config that does not decode as
      // MediumConfig comes back as None.
      sql"select config from cdk_admin.alerting_media where organization_id = $organizationId and preferred"
        .query[Json]
        .option
    }
      .map(_.flatMap(_.as[MediumConfig].toOption))

  override def setPreferredMedium(medium: Medium): Task[Unit] =
    run {
      // Acts only on the default organization: each row's flag becomes the result of comparing its
      // medium, so a matching row becomes true and all others false.
      sql"update cdk_admin.alerting_media set preferred = (medium = $medium) where organization_id = ${OrganizationId.defaultOrg}"
        .update
        .run
    }.unit

  override def getMediumConfigByType(organizationId: OrganizationId, medium: Medium): Task[Option[MediumConfig]] =
    run {
      run {
          sql"select config from cdk_admin.alerting_media where organization_id = $organizationId and medium = $medium"
            .query[Json]
            .option
        }
        .map(_.flatMap(_.as[MediumConfig].toOption))
    }
}

object PostgresAlertingMediumRepository {
  /**
   * The layer pulls the datasource from AdminDataSource and builds the repository over it.
   */
  def layer: URLayer[AdminDataSource, AlertingMediumRepository] =
    DoobieUtils.buildLayer((_: AdminDataSource).datasource, new PostgresAlertingMediumRepository(_))
}
