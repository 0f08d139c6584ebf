package io.alrelin.admin.repository

import io.alrelin.TestDatabase
import io.alrelin.admin.domain.models.{Organization, User}
import io.alrelin.admin.repository.postgres.*
import io.alrelin.core.domain.values.Email
import io.alrelin.database.schemas.AdminDataSource
import zio.*

import javax.sql.DataSource

/** The repositories of users, organizations and groups over a fresh database, as Main builds them. */
object Repos {
  type People = UserRepository & OrganizationRepository & GroupRepository & UserGroupRepository & UserOrganizationRepository

  val admin: TaskLayer[AdminDataSource] = TestDatabase.dataSource >>> ZLayer.fromFunction(AdminDataSource(_: DataSource))

  val people: TaskLayer[People & AdminDataSource] =
    admin >+> (PostgresUserRepository.layer ++ PostgresOrganizationRepository.layer ++ PostgresGroupRepository.layer ++
      PostgresUserGroupRepository.layer ++ PostgresUserOrganizationRepository.layer)

  def email(name: String): Email = Email.unsafe(s"$name@example.com")

  /** A new organization `slug` and a new user `name` who is a member of it. */
  def member(slug: String, name: String): ZIO[People, Throwable, (Organization, User)] =
    for {
      org  <- ZIO.serviceWithZIO[OrganizationRepository](_.create(slug, slug.capitalize))
      user <- ZIO.serviceWithZIO[UserRepository](_.create(email(name), firstName = Some(name.capitalize)))
      _    <- ZIO.serviceWithZIO[UserOrganizationRepository](_.create(org.id, user.id, None))
    } yield (org, user)
}
