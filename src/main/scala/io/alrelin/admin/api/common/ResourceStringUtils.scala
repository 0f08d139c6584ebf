/*
 * Turns camel case into kebab case, e.g. "groupId" to "group-id".
 */
package io.alrelin.admin.api.common

object ResourceStringUtils {

  def kebabCase(s: String): String =
    "(?<=[a-zA-Z])[A-Z]".r.replaceAllIn(s, m => s"-${m.group(0)}").toLowerCase
}
