package io.alrelin.common.utils

object NameUtils {

  /** First and last names joined by a space; when both are blank, the given full name (or ""). */
  def fullName(firstName: Option[String], lastName: Option[String], fullName: Option[String]): String = {
    val parts = List(firstName, lastName).flatten.map(_.trim).filter(_.nonEmpty)
    if (parts.nonEmpty) parts.mkString(" ") else fullName.map(_.trim).getOrElse("")
  }
}
