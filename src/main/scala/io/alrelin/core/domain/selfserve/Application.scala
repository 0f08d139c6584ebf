package io.alrelin.core.domain.selfserve

import io.alrelin.core.domain.values.ResourceName

/** A self-serve application; `owner` is the slug of the group that owns it. */
final case class Application(name: ResourceName, title: String, description: Option[String], owner: String)
