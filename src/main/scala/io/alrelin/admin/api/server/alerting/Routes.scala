/*
 * Serves an organization's alerting settings as tapir endpoints run with ZIO: read, save, delete
 * and test a Slack or Teams configuration, list Slack channels, resolve a Slack user to a platform
 * user, list configured mediums and pick the preferred one. Every endpoint is built by
 * SecuredEndpoints.requirePermission from EndPoint.endpointWithToken, a function yielding the
 * organization id from the input, Resource.Platform and a read, edit or delete integrations
 * permission. Handlers ignore the first two arguments they get and use the input. Most handlers
 * map service errors to ErrorInfo through errorInfo and the implicit encoders at the end of the
 * object, then pass the effect to catchAndLogDefect with a message.
 */
package io.alrelin.admin.api.server.alerting

import io.alrelin.admin.api.common.Parameters.organizationIdInPath
import io.alrelin.admin.api.common.ErrorInfoEncoder._
import io.alrelin.admin.api.common.{EndPoint, ErrorInfo, ErrorInfoEncoder}
import io.alrelin.admin.api.endpoints.SecuredEndpoints
import io.alrelin.admin.api.server.TapirRoutes
import io.alrelin.admin.domain.models.alerting.{Medium, SlackConfig, TeamsConfig}
import io.alrelin.alerting.slack.service.SlackConfigService
import io.alrelin.alerting.teams.service.TeamsConfigService
import io.alrelin.api.public_.dtos.User
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.{PlatformPermission, Resource}
import io.alrelin.core.service.platform.codecs.resourcePlatformCodec
import sttp.tapir.ztapir._
import sttp.tapir.json.circe._
import zio.ZIO

object Routes extends TapirRoutes("alerting") {

  /**
   * Both bases end in the organization id, so endpoints that add a body or a path capture get
   * tuple inputs. For example, alerting/slack/{organizationId}/test with a body gives
   * (organizationId, request), and such endpoints pass input._1 to requirePermission.
   */
  private[alerting] val slackConfigurationPath = "alerting" / "slack" / organizationIdInPath
  private[alerting] val teamsConfigurationPath = "alerting" / "teams" / organizationIdInPath

  /**
   * The input is just the organization id, so ZIO.succeed(_) hands it on unchanged to
   * requirePermission; the stored config is mapped through GetSlackConfigResponse.from.
   */
  val getSlackConfiguration: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.get
        .name("Get Slack configuration")
        .description("Return the Slack configuration of the organization")
        .in(slackConfigurationPath)
        .out(jsonBody[GetSlackConfigResponse])
    )(
      ZIO.succeed(_),
      Resource.Platform,
      PlatformPermission.PlatformIntegrationsRead
    ) { (_, _, organizationId) =>
      ZIO
        .serviceWithZIO[SlackConfigService](_.getConfig(organizationId))
        .map(GetSlackConfigResponse.from)
        .errorInfo
        .catchAndLogDefect(s"Cannot get slack configuration for organization $organizationId")
    }

  /**
   * Needs the delete permission rather than edit; the endpoint has no output body.
   */
  val removeSlackConfiguration: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.delete
        .name("Delete Slack configuration")
        .description("Delete the Slack configuration of the organization")
        .in(slackConfigurationPath)
    )(
      ZIO.succeed(_),
      Resource.Platform,
      PlatformPermission.PlatformIntegrationsDelete
    ) { (_, _, organizationId) =>
      ZIO
        .serviceWithZIO[SlackConfigService](_.removeConfig(organizationId))
        .errorInfo
        .catchAndLogDefect(s"Cannot remove slack in organization $organizationId")
    }

  /**
   * POST with a JSON body; only the request's token is kept, in a SlackConfig, and .unit drops
   * whatever the service returns because the endpoint has no output.
   */
  val createOrUpdateSlackConfiguration: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.post
        .name("Create or update Slack configuration")
        .description("create or update the Slack configuration of the organization")
        .in(slackConfigurationPath)
        .in(jsonBody[CreateOrUpdateSlackConfigRequest])
    )(
      input => ZIO.succeed(input._1),
      Resource.Platform,
      PlatformPermission.PlatformIntegrationsEdit
    ) { case (_, _, (organizationId, req)) =>
      ZIO
        .serviceWithZIO[SlackConfigService](_.createOrUpdateConfig(organizationId, SlackConfig(req.token)))
        .unit
        .errorInfo
        .catchAndLogDefect(s"Cannot create or update slack in organization $organizationId")
    }

  /**
   * Checks the token sent in the body, not the stored one, so the organization id serves only
   * requirePermission and the log message. It needs the edit permission even though nothing is
   * saved.
   */
  val testConnectionSlack: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.post
        .name("Test connection to Slack API")
        .description("test the connection to the Slack api")
        .in(slackConfigurationPath)
        .in("test")
        .in(jsonBody[CreateOrUpdateSlackConfigRequest])
        .out(jsonBody[TestSlackConnectionResponse])
    )(
      input => ZIO.succeed(input._1),
      Resource.Platform,
      PlatformPermission.PlatformIntegrationsEdit
    ) { case (_, _, (organizationId, req)) =>
      ZIO
        .serviceWithZIO[SlackConfigService](_.testConnection(SlackConfig(req.token)))
        .map(TestSlackConnectionResponse.fromDomain)
        .catchAndLogDefect(s"Cannot test connection to slack in organization $organizationId")
    }

  /**
   * Appends /channel to the Slack base; the service's channel list is wrapped in
   * GetChannelsResponse.
   */
  val listSlackChannel: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.get
        .name("List Slack public channels")
        .description("get the list of the public channel for the Slack configuration")
        .in(slackConfigurationPath)
        .in("channel")
        .out(jsonBody[GetChannelsResponse])
    )(
      ZIO.succeed(_),
      Resource.Platform,
      PlatformPermission.PlatformIntegrationsRead
    ) { (_, _, organizationId) =>
          ZIO
            .serviceWithZIO[SlackConfigService](_.getChannels(organizationId))
            .map(GetChannelsResponse(_))
            .errorInfo
            .catchAndLogDefect(s"Cannot retrieve slack channels")
    }

  /**
   * The input is (organizationId, slack user id), from the base path capture and the extra user
   * path capture.
   */
  val getSlackUser: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.get
        .name("Get Slack user")
        .description("retrieve user by Slack id and validate that the user exist inside our platform")
        .in(slackConfigurationPath)
        .in("user" / path[String]("slack user id"))
        .out(jsonBody[User.WithAllDetails])
    )(
      input => ZIO.succeed(input._1),
      Resource.Platform,
      PlatformPermission.PlatformIntegrationsRead
    ) { (_, _, organizationIdAndUser) =>
          (for {
            // First step: the Slack service turns the Slack user id into an email, and errorInfo
            // maps its error here so both steps fail with the same type.
            email <- ZIO
              .serviceWithZIO[SlackConfigService](_.getUserEmail(organizationIdAndUser._1, organizationIdAndUser._2))
              .errorInfo

            // Second step: the email is looked up as a platform user, and an empty result fails
            // with NotFound, its title naming the email. The combined effect then goes through
            // errorInfo with identityEncoder given explicitly.
            user <- ZIO
              .serviceWithZIO[io.alrelin.admin.repository.UserRepository](_.findByEmail(Email(email)))
              .someOrFail(ErrorInfo.NotFound(s"User is not found with email $email"))
          } yield User.withAllDetailsFrom(user))
            .errorInfo(identityEncoder)
            .catchAndLogDefect(s"Cannot retrieve slack channels")
    }

  /**
   * The Teams endpoints mirror the Slack ones on the teams base path, with the same permissions
   * for read, save, delete and test.
   */
  val getTeamsConfiguration: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.get
        .name("Get Teams configuration")
        .description("Return the Teams configuration of the organization")
        .in(teamsConfigurationPath)
        .out(jsonBody[GetTeamsConfigResponse])
    )(
      ZIO.succeed(_),
      Resource.Platform,
      PlatformPermission.PlatformIntegrationsRead
    ) { (_, _, organizationId) =>
      ZIO
        .serviceWithZIO[TeamsConfigService](_.getConfig(organizationId))
        .map(GetTeamsConfigResponse.from)
        .errorInfo
        .catchAndLogDefect(s"Cannot get teams configuration for organization $organizationId")
    }

  val removeTeamsConfiguration: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.delete
        .name("Delete Teams configuration")
        .description("Delete the teams configuration of the organization")
        .in(teamsConfigurationPath)
    )(
      ZIO.succeed(_),
      Resource.Platform,
      PlatformPermission.PlatformIntegrationsDelete
    ) { (_, _, organizationId) =>
      ZIO
        .serviceWithZIO[TeamsConfigService](_.removeConfig(organizationId))
        .errorInfo
        .catchAndLogDefect(s"Cannot remove teams in organization $organizationId")
    }

  /**
   * Only the request's hook URL is kept, in a TeamsConfig.
   */
  val createOrUpdateTeamsConfiguration: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.post
        .name("Create or update Teams configuration")
        .description("create or update the teams configuration of the organization")
        .in(teamsConfigurationPath)
        .in(jsonBody[CreateOrUpdateTeamsConfigRequest])
    )(
      input => ZIO.succeed(input._1),
      Resource.Platform,
      PlatformPermission.PlatformIntegrationsEdit
    ) { case (_, _, (organizationId, req)) =>
      ZIO
        .serviceWithZIO[TeamsConfigService](_.createOrUpdateConfig(organizationId, TeamsConfig(req.hookUrl)))
        .unit
        .errorInfo
        .catchAndLogDefect(s"Cannot create or update teams in organization $organizationId")
    }

  /**
   * Tests the hook URL sent in the body and maps the result with
   * TestTeamsConnectionResponse.fromDomain; nothing is saved.
   */
  val testConnectionTeams: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.post
        .name("Test connection to Teams API")
        .description("test the connection to the teams api")
        .in(teamsConfigurationPath)
        .in("test")
        .in(jsonBody[CreateOrUpdateTeamsConfigRequest])
        .out(jsonBody[TestTeamsConnectionResponse])
    )(
      input => ZIO.succeed(input._1),
      Resource.Platform,
      PlatformPermission.PlatformIntegrationsEdit
    ) { case (_, _, (organizationId, req)) =>
      ZIO
        .serviceWithZIO[TeamsConfigService](_.testConnection(TeamsConfig(req.hookUrl)))
        .map(TestTeamsConnectionResponse.fromDomain)
        .errorInfo
        .catchAndLogDefect(s"Cannot test connection to teams in organization $organizationId")
    }

  /**
   * GET alerting/{organizationId}: each configured medium becomes a response carrying its id, type
   * and preferred flag, and toList makes the collection a List to match the JSON output type.
   */
  val getConfiguredMedium: ZServerEndpoint[Env, Any] =
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.get
        .name("Get configured mediums")
        .description("list all the configured medium.")
        .in("alerting" / organizationIdInPath)
        .out(jsonBody[List[GetConfiguredMediumResponse]])
    )(
      ZIO.succeed(_),
      Resource.Platform,
      PlatformPermission.PlatformIntegrationsRead
    ) { (_, _, organizationId) =>
          ZIO
            .serviceWithZIO[io.alrelin.alerting.service.AlertingService](_.listConfiguredMedium(organizationId))
            .map {
              _.map { medium =>
                GetConfiguredMediumResponse(
                  id = medium.id,
                  `type` = medium.`type`,
                  isPreferred = medium.isPreferred
                )
              }.toList
            }
            .errorInfo
            .catchAndLogDefect(s"Cannot retrieve configured medium")
    }

  /**
   * The path carries no organization id, so requirePermission is given OrganizationId.defaultOrg
   * whatever the input.
   */
  val setPreferredMedium: ZServerEndpoint[Env, Any] = {
    SecuredEndpoints.requirePermission(
      EndPoint.endpointWithToken.put
        .name("Set preferred mediums")
        .description("Set preferred medium")
        .in("alerting" / "preferred")
        .in(jsonBody[SetPreferredMediumRequest])
    )(
      _ => ZIO.succeed(OrganizationId.defaultOrg),
      Resource.Platform,
      PlatformPermission.PlatformIntegrationsEdit
    ) { case (_, _, req) =>
      // The medium in the body picks which service's setAsPreferred runs; neither call takes the
      // organization or any other argument.
      req.medium match {
        case Medium.Slack =>
          ZIO.serviceWithZIO[SlackConfigService](_.setAsPreferred()).errorInfo
        case Medium.Teams =>
          ZIO.serviceWithZIO[TeamsConfigService](_.setAsPreferred()).errorInfo
      }
    }
  }

  /**
   * Declared lazy, the encoders are built on first use, not in declaration order. A Slack NotFound
   * becomes an ErrorInfo.NotFound with the service's message as its title.
   */
  implicit lazy val slackConfigServiceErrorEncoder: ErrorInfoEncoder[SlackConfigService.NotFound] = {
    case SlackConfigService.NotFound(message) => ErrorInfo.NotFound(message)
  }

  /**
   * Matches only the NotFound case of TeamsConfigService.Error, keeping its message as the title.
   */
  implicit lazy val teamsConfigServiceErrorEncoder: ErrorInfoEncoder[TeamsConfigService.Error] = {
    case TeamsConfigService.NotFound(message) => ErrorInfo.NotFound(message)
  }

  /**
   * Missing setup maps to NotFound, with the medium named in the title for MediumNotConfigured. A
   * missing template and a bad request map to BadRequest, and ServiceUnavailable maps to
   * ServerError.
   */
  implicit lazy val alertingServiceErrorEncoder: ErrorInfoEncoder[io.alrelin.alerting.service.AlertingService.Error] = {
    case io.alrelin.alerting.service.AlertingService.Error
          .NoPreferredMediumConfigured                  => ErrorInfo.NotFound("Alerting is not configured")
    case io.alrelin.alerting.service.AlertingService.Error.MediumNotConfigured(medium) =>
      ErrorInfo.NotFound(s"$medium is not configured")
    case io.alrelin.alerting.service.AlertingService.Error.TemplateNotFound(medium, name) =>
      ErrorInfo.BadRequest(s"no template found for $medium with name $name")
    case io.alrelin.alerting.service.AlertingService.Error.BadRequest(msg)          => ErrorInfo.BadRequest(msg)
    case io.alrelin.alerting.service.AlertingService.Error.ServiceUnavailable(msg)  => ErrorInfo.ServerError(msg)
  }

  /**
   * Every service a handler reads with serviceWithZIO is here; AuthService and CheckAccess are not
   * used by the handlers themselves.
   */
  override type Env =
    io.alrelin.admin.api.auth.AuthService
      & io.alrelin.admin.service.CheckAccess
      & SlackConfigService
      & TeamsConfigService
      & io.alrelin.alerting.service.AlertingService
      & io.alrelin.admin.repository.UserRepository

  /**
   * Collects all twelve endpoints declared above, in an order of its own.
   */
  override val endpoints: List[ZServerEndpoint[Env, Any]] =
    List(
      getSlackConfiguration,
      createOrUpdateSlackConfiguration,
      removeSlackConfiguration,
      listSlackChannel,
      getSlackUser,
      testConnectionSlack,
      getTeamsConfiguration,
      createOrUpdateTeamsConfiguration,
      removeTeamsConfiguration,
      testConnectionTeams,
      getConfiguredMedium,
      setPreferredMedium
    )

}
