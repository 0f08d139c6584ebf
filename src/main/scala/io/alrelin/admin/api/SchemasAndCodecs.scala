/*
 * Declares an empty object with no members in the admin API package.
 */
package io.alrelin.admin.api

object SchemasAndCodecs {}
