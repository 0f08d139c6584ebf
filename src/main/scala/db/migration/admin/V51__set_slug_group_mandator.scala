/*
 * Gives every row in groups a slug and then makes the column NOT NULL. migrate runs its steps in
 * order. First 'admin' is cleared from non-admin groups and assigned to every admin group. Then
 * slugs are generated from names for the rows still lacking one, and finally the constraint is
 * set. The Group types split loaded rows by whether their slug is null. slugify threads a growing
 * list of taken slugs through its loop, so existing and newly generated slugs are all passed to
 * Slugify for each name.
 */
package db.migration.admin

import io.alrelin.common.utils.Slugify
import org.flywaydb.core.api.migration.{BaseJavaMigration, Context}
import org.slf4j.{Logger, LoggerFactory}

import java.sql.Statement
import scala.annotation.tailrec
import scala.collection.mutable

/**
 * One groups row, split by whether its slug column was null.
 */
sealed private[admin] trait Group

final private[admin] case class GroupWithoutSlug(id: Int, name: String) extends Group

final private[admin] case class GroupWithSlug(id: Int, slug: String)     extends Group

private[admin] object Group {
  /**
   * Option(null) yields None, so a null slug keeps the name for slugify, and an existing slug
   * drops the name.
   */
  def apply(id: Int, name: String, slug: Option[String]): Group = {
    (slug) match {
      case (Some(slug)) => GroupWithSlug(id, slug)
      case None         => GroupWithoutSlug(id, name)
    }
  }
}

class V51__set_slug_group_mandator extends BaseJavaMigration {
  private val logger: Logger = LoggerFactory.getLogger(classOf[V51__set_slug_group_mandator])

  override def migrate(context: Context): Unit = {
    removeAdminSlugFromNonAdmin(context)
    setSlugForAdmin(context)
    updateGroup(context)
    setSlugNotNull(context)
  }

  private def removeAdminSlugFromNonAdmin(context: Context): Unit = {
    val statement: Statement = context.getConnection.createStatement()
    try {
      logger.info("Removing admin slug from non admin groups")
      // Runs first, so non-admin groups that held 'admin' become slugless and get a name-derived
      // slug in updateGroup.
      val sql =
        s"""
                   |UPDATE groups
                   |SET slug = NULL
                   |WHERE slug = 'admin' AND is_admin = false;
                   |""".stripMargin
      logger.info(sql)
      statement.execute(sql)
    } finally {
      statement.close()
    }
  }

  private def setSlugForAdmin(context: Context): Unit = {
    val statement: Statement = context.getConnection.createStatement()
    try {
      logger.info("Setting slug for admin groups")
      // Admin groups now hold 'admin', so updateGroup treats them as already slugged and counts
      // 'admin' as taken.
      val sql =
        s"""
                   |UPDATE groups
                   |SET slug = 'admin'
                   |WHERE is_admin = true;
                   |""".stripMargin
      logger.info(sql)
      statement.execute(sql)
    } finally {
      statement.close()
    }
  }

  /**
   * The accumulator prepends, so the result is in reverse input order. That is harmless, because
   * each entry carries its own id.
   */
  private def slugify(groups: List[GroupWithoutSlug], existingSlugs: Seq[String]): List[GroupWithSlug] = {
    // Each generated slug is added to the known slugs so later groups get distinct ones
    @tailrec
    def generateUniqueSlug(groups: List[GroupWithoutSlug], existingSlugs: Seq[String], acc: List[GroupWithSlug]): List[GroupWithSlug] = {
      groups match {
        case Nil => acc
        case g :: gs =>
          val slug = Slugify.formatAndGenerateUniqueSlug(Slugify.slugify(g.name), existingSlugs.toSet)
          // Appending the new slug means that if two groups are named "Ops", the second sees the
          // first's slug among the taken ones.
          generateUniqueSlug(gs, existingSlugs :+ slug, GroupWithSlug(g.id, slug) :: acc)
      }
    }
    generateUniqueSlug(groups, existingSlugs, Nil)
  }

  private def updateGroup(context: Context): Unit = {
    val groups: List[Group]          = selectGroups(context)
    // These are the taken slugs, including 'admin' from setSlugForAdmin.
    val slugs: Seq[String]           = groups.collect { case g: GroupWithSlug => g.slug }
    val groupsWithoutSlug            = groups.collect { case g: GroupWithoutSlug => g }
    // Without this guard an empty list would render as "VALUES ()".
    if (groupsWithoutSlug.nonEmpty) {
      // Ids are Int and go in unquoted, while slugs are quoted as text. For example: VALUES (3,
      // 'ops'), (7, 'dev').
      val toUpdate                     = slugify(groupsWithoutSlug, slugs)
        .map(g => s"${g.id}, '${g.slug}'")
        .mkString("VALUES (", "), (", ")")
      val statement: Statement         = context.getConnection.createStatement()
      try {
        logger.info("Updating group with slug")
        val sql = s"""
                     |UPDATE groups
                     |SET slug = data.slug
                     |FROM ($toUpdate) AS data(id, slug) 
                     |WHERE groups.id = data.id;
                     |""".stripMargin
        logger.info(sql)
        statement.execute(sql)
      } finally {
        statement.close()
      }
    }
  }

  private def selectGroups(context: Context): List[Group] = {
    val statement: Statement = context.getConnection.createStatement()
    val groups               = mutable.ListBuffer.empty[Group]
    try {
      logger.info("Loading group ids without slug")
      // Loads every group, not only the slugless ones, so that the existing slugs are known before
      // generating new ones.
      val rows = statement.executeQuery(s"SELECT id, name, slug FROM groups")
      while (rows.next()) {
        groups += Group(rows.getInt("id"), rows.getString("name"), Option(rows.getString("slug")))
      }
    } finally {
      statement.close()
    }

    groups.toList
  }

  private def setSlugNotNull(context: Context): Unit = {
    val statement: Statement = context.getConnection.createStatement()
    try {
      logger.info("Set slug not null")
      // Runs last, after updateGroup has filled every null. PostgreSQL rejects SET NOT NULL if any
      // null remains.
      statement.execute(s"ALTER TABLE groups ALTER COLUMN slug SET NOT NULL")
    } finally {
      statement.close()
    }
  }
}
