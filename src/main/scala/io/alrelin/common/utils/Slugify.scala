package io.alrelin.common.utils

import java.text.Normalizer
import java.util.Locale

/** URL- and SQL-safe identifiers made from display names: lower-case ASCII letters, digits and single hyphens. */
object Slugify {
  private val marks    = "\\p{M}+".r
  private val nonAlnum = "[^a-z0-9]+".r

  /** Accents are dropped, every run of other characters becomes one hyphen, and no hyphen starts or ends the slug. */
  def slugify(s: String): String = {
    val unaccented = marks.replaceAllIn(Normalizer.normalize(s, Normalizer.Form.NFD), "")
    nonAlnum.replaceAllIn(unaccented.toLowerCase(Locale.ROOT), "-").stripPrefix("-").stripSuffix("-")
  }

  /** The slug of base, or the first of base-2, base-3, … that is not in existing. */
  def formatAndGenerateUniqueSlug(base: String, existing: Set[String]): String = {
    val root = slugify(base)
    def candidate(n: Int): String = if (n == 1) root else if (root.isEmpty) n.toString else s"$root-$n"
    Iterator.from(1).map(candidate).find(c => c.nonEmpty && !existing.contains(c)).get
  }
}
