/*
 * Two resource update actions, serialized through circe as the lowercase strings add and remove.
 */
package io.alrelin.admin

import enumeratum._

sealed trait UpdateResourceAction extends EnumEntry with EnumEntry.Lowercase

object UpdateResourceAction extends Enum[UpdateResourceAction] with CirceEnum[UpdateResourceAction] {
  /**
   * findValues collects the case objects below in declaration order.
   */
  override val values: collection.immutable.IndexedSeq[UpdateResourceAction] = findValues

  case object Add    extends UpdateResourceAction
  case object Remove extends UpdateResourceAction
}
