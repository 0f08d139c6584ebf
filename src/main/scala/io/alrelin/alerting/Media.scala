package io.alrelin.alerting

import io.alrelin.admin.domain.models.alerting.{Medium, MediumConfig}
import io.alrelin.admin.repository.AlertingMediumRepository
import io.alrelin.core.domain.organization.OrganizationId
import zio.{Task, UIO, ZIO}

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Duration

/** What the Slack and Teams services share: their stored configuration and their HTTP calls. */
private[alerting] object Media {

  def config(repository: AlertingMediumRepository, organizationId: OrganizationId, medium: Medium): UIO[Option[MediumConfig]] =
    repository.getMediumConfigByType(organizationId, medium).orDie

  /**
   * Stores the medium's configuration. It is preferred when it already was, or when no medium of the
   * organization is: the first medium configured becomes the preferred one.
   */
  def save(repository: AlertingMediumRepository, organizationId: OrganizationId, config: MediumConfig): UIO[Unit] =
    (for {
      media    <- repository.list(organizationId)
      preferred = media.exists(m => m.medium == config.medium && m.preferred) || !media.exists(_.preferred)
      _        <- repository.createOrUpdateByType(organizationId, config, preferred)
    } yield ()).orDie

  private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

  /** Status and body of the answer; fails when the address cannot be reached. */
  def send(request: HttpRequest.Builder): Task[(Int, String)] =
    ZIO
      .fromCompletableFuture(client.sendAsync(request.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString()))
      .map(response => response.statusCode() -> response.body())

  /** The URI when the text is an absolute http(s) address. */
  def httpUri(text: String): Option[URI] =
    scala.util.Try(URI.create(text)).toOption.filter(uri => Set("http", "https").contains(uri.getScheme) && uri.getHost != null)
}
