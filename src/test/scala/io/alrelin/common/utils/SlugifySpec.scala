/*
 * Checks Slugify. Accented letters lose their marks, and each run of other characters becomes one
 * hyphen, with none at either end. A taken slug gets the first free numbered suffix, starting at
 * 2.
 */
package io.alrelin.common.utils

import org.junit.runner.RunWith
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class SlugifySpec extends ZIOSpecDefault {
  def spec = suite("Slugify")(
    test("keeps lower-case ASCII letters and digits, joined by single hyphens") {
      assertTrue(
        Slugify.slugify("  Équipe Données & Co. 2 ") == "equipe-donnees-co-2",
        Slugify.slugify("a--b__c") == "a-b-c"
      )
    },
    test("a unique slug takes the first free numbered variant") {
      assertTrue(
        Slugify.formatAndGenerateUniqueSlug("My Team", Set("other")) == "my-team",
        Slugify.formatAndGenerateUniqueSlug("My Team", Set("my-team", "my-team-2")) == "my-team-3"
      )
    }
  )
}
