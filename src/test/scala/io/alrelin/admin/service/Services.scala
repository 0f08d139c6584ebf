/*
 * Builds one layer holding every admin service that the service specs use, over the test database.
 * ZLayer.make works out the construction order from what each layer needs. The caller supplies the
 * ConsoleConfig, which InitializationService and the onboarding read; every other input is fixed.
 * The encryption key is random each time the layer is built, so a value encrypted under one built
 * layer cannot be decrypted under another.
 */
package io.alrelin.admin.service

import io.alrelin.TestDatabase
import io.alrelin.admin.api.auth.{AuthService, JwtAuthService}
import io.alrelin.admin.api.common.adapters.{AuthenticationChecker, AuthenticationCheckerLive}
import io.alrelin.admin.api.common.{LoggingSegmentInterceptorService, SegmentInterceptorService}
import io.alrelin.admin.api.server.SignedIn
import io.alrelin.admin.license.PlatformLicenseLoader
import io.alrelin.admin.repository.{ApplicationInstanceRepository, KafkaClusterRepository, Repos}
import io.alrelin.admin.repository.postgres.*
import io.alrelin.admin.service.crypto.ApiKeyGenerator
import io.alrelin.audit.repository.PostgresEventRepository
import io.alrelin.audit.service.AuditLogService
import io.alrelin.config.input.{ConsoleConfig, MinimalConfiguration}
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.core.service.password.PasswordHashingService
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.database.schemas.{AdminDataSource, AuditLogDataSource}
import zio.*

import java.security.SecureRandom
import java.util.Base64
import javax.sql.DataSource

/** The admin services and the sign-in checks over a fresh database, built from the companions' Live layers as Main builds them (no licence). */
object Services {
  /**
   * The output type of all. A spec can only ask for services in this intersection, so a new
   * service must be added here and have its layer listed below.
   */
  type All = Repos.People & AdminDataSource & AuditLogDataSource & PlatformPermissionService & KafkaClusterService & KafkaClusterRepository &
    InitializationService & OnboardingService & PlatformLicenseService & AuditLogService & UserService & GroupService & OrganizationService &
    AddUserToOrganizationService & PasswordHashingService & CheckAccess & ApplicationInstanceRepository & TokenService & CertificateService &
    AuthService & AuthenticationChecker & SegmentInterceptorService & EncryptionClient

  /**
   * 32 bytes from SecureRandom, Base64-encoded, giving EncryptionClient.live a different key on
   * every call.
   */
  private def randomKey(): String = { val k = new Array[Byte](32); new SecureRandom().nextBytes(k); Base64.getEncoder.encodeToString(k) }

  /**
   * ZLayer.make reports at compile time any service in All that has no layer, or that has more
   * than one.
   */
  def all(console: ConsoleConfig): TaskLayer[All] = ZLayer.make[All](
    TestDatabase.dataSource,
    ZLayer.fromFunction(AdminDataSource(_: DataSource)),
    ZLayer.fromFunction(AuditLogDataSource(_: DataSource)),
    PostgresUserRepository.layer,
    PostgresOrganizationRepository.layer,
    PostgresGroupRepository.layer,
    PostgresUserGroupRepository.layer,
    PostgresUserOrganizationRepository.layer,
    PostgresKafkaClusterRepository.layer,
    PostgresCertificateRepository.layer,
    PostgresAuditLogEventRepository.layer,
    PostgresEventRepository.layer,
    ZLayer.succeed[EncryptionClient](EncryptionClient.live(randomKey())),
    PasswordHashingService.live,
    PlatformPermissionService.live,
    ZLayer.succeed(MinimalConfiguration()),
    PlatformLicenseLoader.licenseStatusLayer,
    PlatformLicenseLoader.licenseLayer,
    PlatformLicenseService.live,
    AuditLogService.layer,
    RbacService.live,
    KafkaClusterService.live,
    MemberPermissionInit.live,
    UserService.live,
    GroupService.live,
    AddUserToOrganizationService.onPremiseLayer,
    ZLayer.succeed(console),
    InitializationService.onPrem,
    OnboardingServiceLive.layer,
    OrganizationService.live,
    CheckAccess.live,
    CertificateService.live,
    PostgresTokenRepository.layer,
    PostgresApplicationInstanceRepository.layer.map(e => ZEnvironment[ApplicationInstanceRepository](e.get)),
    ApiKeyGenerator.live,
    TokenService.live,
    ZLayer.succeed(SignedIn.oidc),
    JwtAuthService.layer,
    AuthenticationCheckerLive.layer,
    LoggingSegmentInterceptorService.layer
  )
}
