package io.alrelin.auditlog.domain

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

/** A free-text tag of an event, stored in the tags (text[]) column. */
object Tag extends Subtype[String] with ExtendedSub[String]
type Tag = Tag.Type
