/*
 * Flyway migration that copies each user's email into owner_email of the views whose owner_id
 * equals the devtools user id derived from that email, then deletes views with an empty
 * owner_email. All emails are read first, then updated in batches with one statement per batch,
 * and each step opens and closes its own statement on the connection Flyway supplies.
 */
package db.migration.admin

import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId
import org.flywaydb.core.api.migration.BaseJavaMigration
import org.flywaydb.core.api.migration.Context
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import java.sql.Statement

class V93__map_devtools_user_id_to_email extends BaseJavaMigration {
  private val logger: Logger = LoggerFactory.getLogger(classOf[V93__map_devtools_user_id_to_email])

  override def migrate(context: Context): Unit = {
    val emails: List[Email] = listEmails(context)
    if (emails.nonEmpty) {
      // Batches of 1000 keep each VALUES list bounded; 2500 emails give three statements with
      // 1000, 1000 and 500 rows.
      emails
        .grouped(1000)
        .foreach(setEmailInViews(context, _))
    }
    // Runs after every batch, so views that the updates gave an email no longer match the
    // empty-string test.
    deleteViewsWithoutEmail(context)
  }

  /**
   * Closes the statement even when f throws; the connection belongs to Flyway and is left open.
   */
  private def useStatement[A](context: Context)(f: Statement => A): A = {
    val statement = context.getConnection.createStatement()
    try {
      f(statement)
    } finally {
      statement.close()
    }
  }

  private def listEmails(context: Context): List[Email] = {
    logger.info("List user emails")
    val emails = scala.collection.mutable.ListBuffer.empty[Email]

    useStatement(context) { statement =>
      val rows = statement.executeQuery("select email from users")
      while (rows.next()) {
        emails += Email.unsafe(rows.getString("email"))
      }
    }

    logger.info(s"Found ${emails.size} emails")
    emails.toList
  }

  private def setEmailInViews(context: Context, emails: List[Email]): Unit = {
    logger.info(s"Mapping owner id to email in cdk_admin.views table")

    useStatement(context) { statement =>
      // Each pair is the email text and the id derived from it; the id is cast to uuid in SQL so
      // it compares with owner_id.
      val ownerMapping = emails.map(email => email.toString -> DevtoolsUserId.from(email).toString)
      // single quotes in emails are doubled so they stay inside the SQL literal
      val sqlOwnerMapping = ownerMapping
        .map { case (ownerEmail, ownerId) => s"('${ownerEmail.replace("'", "''")}', '$ownerId'::uuid)" }
        .mkString(",\n")

      // Views whose owner_id matches no derived id are left unchanged by this update.
      statement.execute(s"""with owner_mapping (email, id) as (
                           |values
                           | $sqlOwnerMapping
                           |)
                           |update views
                           |set owner_email = owner_mapping.email
                           |from owner_mapping
                           |where views.owner_id = owner_mapping.id""".stripMargin)
    }
  }

  private def deleteViewsWithoutEmail(context: Context): Unit = {
    logger.info("Deleting views without owner_email")

    useStatement(context) { statement =>
      statement.execute("delete from views where owner_email = ''")
    }
  }
}
