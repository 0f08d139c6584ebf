/*
 * Keeps one color string per label key, read back as a single map and deleted per label.
 */
package io.alrelin.admin.repository

import io.alrelin.core.domain.catalog.LabelKey
import zio.UIO

trait LabelColorRepository {

  def setColorOfLabel(label: LabelKey, color: String): UIO[Unit]

  def getColors(): UIO[Map[LabelKey, String]]

  def deleteColorOfLabels(label: LabelKey): UIO[Unit]
}
