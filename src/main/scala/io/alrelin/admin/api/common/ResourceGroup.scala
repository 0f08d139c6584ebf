/*
 * Lists API resource groups, each with the API versions it supports, and gives each a kebab-case
 * name.
 */
package io.alrelin.admin.api.common

enum ResourceGroup(val versions: List[Version]):
  case Kafka extends ResourceGroup(List(Version.V2))
  case Iam extends ResourceGroup(List(Version.V2))
  case Console extends ResourceGroup(List(Version.V2))
  case SelfServe extends ResourceGroup(List(Version.V1))
  case Monitoring extends ResourceGroup(List(Version.V2))
  case Sql extends ResourceGroup(List(Version.V1))

  /**
   * Built from the case name via toString, so renaming a case changes this string.
   */
  def kebabCase: String = ResourceStringUtils.kebabCase(toString)
