/*
 * Looks up and creates organizations through the organization repository. Queries tied to an email
 * first resolve that email to a user id through the user repository, so an unknown user fails with
 * NotFound before any organization is queried. The slug and all-organizations views add each
 * organization's cluster and user counts, fetched concurrently. Creation validates the slug
 * against a pattern before it reaches the repository.
 */
package io.alrelin.admin.service

import io.alrelin.admin.domain.models.Organization
import io.alrelin.admin.repository.{OrganizationRepository, UserOrganizationRepository, UserRepository}
import io.alrelin.admin.domain.models.NumberOfClusters.NumberOfClusters
import io.alrelin.admin.domain.models.NumberOfUsers.NumberOfUsers
import io.alrelin.core.domain.values.Email
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.libs.primitives.prelude.types.UserId
import zio.*

import scala.util.matching.Regex

/*
  Interface
 */
trait OrganizationService {
  def exist(slug: String): UIO[Boolean]

  def findById(id: Int, email: Email): IO[OrganizationService.NotFound, Organization]

  def findById(id: Int): IO[OrganizationService.NotFound, Organization]

  def findBySlug(slug: String): UIO[Option[Organization]]

  /**
   * The live implementation narrows the failure type to NotFound.
   */
  def findBySlug(
      slug: String,
      email: Email
  ): IO[OrganizationService.Error, (Organization, NumberOfClusters, NumberOfUsers)]

  /**
   * Succeeds with the new organization's id, or fails with InvalidSlug or DuplicateSlug.
   */
  def create(slug: String, name: String): IO[OrganizationService.Error, Int]

  def findAll(email: Email): IO[OrganizationService.NotFound, Vector[(Organization, NumberOfClusters, NumberOfUsers)]]
}

object OrganizationService {
  // Error sealed trait
  sealed trait Error extends Product with Serializable {
    val message: String
  }
  final case class InvitationLinkDoesNotExist(message: String) extends Error
  final case class InvitationLinkAlreadyExists(message: String) extends Error
  final case class NotAMember(message: String)                  extends Error
  final case class NotFound(message: String)                    extends Error
  final case class DuplicateSlug(message: String)               extends Error
  final case class InvalidSlug(message: String)                 extends Error
  final case class NotAllowed(message: String)                  extends Error

  /**
   * Used with matches, which needs the whole slug to match: 3 to 64 characters drawn only from
   * lowercase letters, digits and hyphens, so "my-org" passes while "ab" (too short) and "My-Org"
   * (uppercase) fail.
   */
  val slugPattern: Regex = "[a-z\\d\\-]{3,64}".r

  // Layer
  val live: URLayer[
    OrganizationRepository with UserRepository with UserOrganizationRepository with EncryptionClient,
    OrganizationService
  ] =
    // Builds the live service from the organization and user repositories found in the
    // environment.
    ZLayer {
      for {
        organizationRepository <- ZIO.service[OrganizationRepository]
        userRepository         <- ZIO.service[UserRepository]
      } yield OrganizationServiceLive(organizationRepository, userRepository)
    }

}

/*
   Implementation
 */
final class OrganizationServiceLive(
    organizationRepository: OrganizationRepository,
    userRepository: UserRepository
) extends OrganizationService {
  import OrganizationService.*

  override def exist(slug: String): UIO[Boolean] = organizationRepository.exist(slug)

  // Find by ID
  override def findById(id: Int, email: Email): IO[OrganizationService.NotFound, Organization] =
    // The repository lookup is scoped to the user, so an organization the user is not linked to
    // gives None, which becomes NotFound here.
    def organizationById(userId: UserId): IO[NotFound, Organization] = organizationRepository
      .findById(id, userId)
      .someOrFail(NotFound(s"Could not find an organization $id for user '$email'"))

    // The user must resolve first because the organization query needs the user id.
    for {
      userId       <- userId(email)
      organization <- organizationById(userId)
    } yield organization

  override def findById(id: Int): IO[OrganizationService.NotFound, Organization] =
    organizationRepository.find(id).someOrFail(NotFound(s"Could not find an organization $id"))

  // Find by Slug
  override def findBySlug(slug: String): UIO[Option[Organization]] =
    organizationRepository.findBySlug(slug)

  // Find by Slug
  override def findBySlug(
      slug: String,
      email: Email
  ): IO[NotFound, (Organization, NumberOfClusters, NumberOfUsers)] =
    // Turns an empty slug lookup for this user into NotFound.
    def organizationBySlug(userId: UserId): IO[NotFound, Organization] = organizationRepository
      .findBySlug(slug, userId)
      .someOrFail(NotFound(s"Could not find an organization with the slug $slug"))

    // Once the organization is found, its cluster and user counts are fetched concurrently with
    // <&> and destructured from the pair.
    for {
      userId                        <- userId(email)
      organization                  <- organizationBySlug(userId)
      (numberOfClusters, numberOfUsers) <- numberOfClusters(organization.id) <&> numberOfUsers(organization.id)
    } yield (organization, numberOfClusters, numberOfUsers)

  // Create an Organization
  override def create(slug: String, name: String): IO[Error, Int] =
    // The repository's slug-collision error becomes DuplicateSlug, and the failure is logged
    // before it is mapped.
    def createOrganization(slug: String, name: String): IO[DuplicateSlug, Organization] = {
      organizationRepository
        .create(slug, name)
        .tapError(_ => ZIO.logError(s"Could not create the organization $slug"))
        .mapError { case _: OrganizationRepository.OrganizationSlugAlreadyExist =>
          DuplicateSlug(s"The slug already exists : $slug")
        }
    }

    for {
      // unless runs the failure only when the slug does not match, so an invalid slug never
      // reaches the repository.
      _                   <- ZIO.fail(InvalidSlug(s"Invalid slug: $slug")).unless(slugPattern.matches(slug))
      createdOrganization <- createOrganization(slug, name)
    } yield createdOrganization.id

  override def findAll(email: Email): IO[NotFound, Vector[(Organization, NumberOfClusters, NumberOfUsers)]] =
    for {
      userId                <- userId(email)
      organizations         <- organizationRepository.findAll(userId)
      // Organizations are enriched in parallel, with the two counts per organization also run
      // concurrently, and results keep the input order; an empty list gives an empty Vector.
      enrichedOrganisations <- ZIO.foreachPar(organizations) { organization =>
                                 for {
                                   (numberOfCluster, numberOfUsers) <- numberOfClusters(organization.id) <&> numberOfUsers(organization.id)
                                 } yield (organization, numberOfCluster, numberOfUsers)
                               }
    } yield enrichedOrganisations

  /**
   * Maps a missing user to NotFound and keeps only the id from the found user.
   */
  private def userId(email: Email): IO[NotFound, UserId] =
    userRepository
      .findByEmail(email)
      .someOrFail(NotFound(s"The user ($email) was not found in the DB"))
      .map(_.id)

  /**
   * Infallible delegation to the repository; no error is handled here.
   */
  private def numberOfClusters(organizationId: OrganizationId): UIO[NumberOfClusters] =
    organizationRepository.numberOfClusters(organizationId)

  private def numberOfUsers(organizationId: OrganizationId): UIO[NumberOfUsers] =
    organizationRepository.numberOfUsers(organizationId)
}
