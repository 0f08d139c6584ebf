// Stand-in for doobie-refined, which the registry does not serve: Get and Put for refined types,
// reading refuses a stored value that breaks the predicate.
package doobie.refined

import doobie.{Get, Put}
import eu.timepit.refined.api.{Refined, Validate}
import eu.timepit.refined.refineV

object implicits {
  implicit def refinedPut[T, P](implicit put: Put[T]): Put[Refined[T, P]] = put.contramap(_.value)

  implicit def refinedGet[T, P](implicit get: Get[T], validate: Validate[T, P]): Get[Refined[T, P]] =
    get.map(t => refineV[P](t).fold(error => throw new IllegalArgumentException(error), identity))
}
