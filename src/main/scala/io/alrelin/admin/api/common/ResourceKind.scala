package io.alrelin.admin.api.common

/** Represents the possible kinds of resources that can be described in the `apply` manifest */
enum ResourceKind(val group: ResourceGroup, overrideRedocResourceName: Option[String] = None):
  // IAM
  case User                                      extends ResourceKind(ResourceGroup.Iam)
  case Group                                     extends ResourceKind(ResourceGroup.Iam)
  // Console
  case KafkaCluster                              extends ResourceKind(ResourceGroup.Console)
  case KafkaConnectCluster                       extends ResourceKind(ResourceGroup.Console)
  /**
   * Only this kind overrides the Redoc name; all others use kebabCase.
   */
  case KsqlDBCluster                             extends ResourceKind(ResourceGroup.Console, Some("ksqldb-cluster"))
  // Kafka
  case Topic                                     extends ResourceKind(ResourceGroup.Kafka)
  case Subject                                   extends ResourceKind(ResourceGroup.Kafka)
  case Connector                                 extends ResourceKind(ResourceGroup.Kafka)
  // SQL
  case IndexedTopic                              extends ResourceKind(ResourceGroup.Sql)
  // Self Serve
  case TopicPolicy                               extends ResourceKind(ResourceGroup.SelfServe)
  /**
   * Case order is apply order, so application kinds are applied in the order listed here.
   */
  case Application                               extends ResourceKind(ResourceGroup.SelfServe)
  case ApplicationInstance                       extends ResourceKind(ResourceGroup.SelfServe)
  case ApplicationInstancePermission             extends ResourceKind(ResourceGroup.SelfServe)
  case ApplicationGroup                          extends ResourceKind(ResourceGroup.SelfServe)
  // Monitoring
  case Alert                                     extends ResourceKind(ResourceGroup.Monitoring)

  /** This order represents the order in which the resource will be applied.
   *  It is the declaration order of the cases above.
   *  */
  def applyOrder: Int = ordinal

  def kebabCase: String = ResourceStringUtils.kebabCase(toString)

  def redocResourceName: String = overrideRedocResourceName.getOrElse(kebabCase)

  def cliTag(version: Version) =
    // Fails fast with IllegalArgumentException when the kind's group does not list the version, so
    // no tag is built for an unsupported version.
    if !group.versions.contains(version) then throw new IllegalArgumentException(s"Version $version is not supported for group $group")
    // The tag ends with applyOrder, so inserting or reordering a case renumbers every later kind's
    // CLI tags. For example, User (ordinal 0) always ends in "_0".
    s"cli_${kebabCase}_${group.kebabCase}_${version.value}_$applyOrder"
