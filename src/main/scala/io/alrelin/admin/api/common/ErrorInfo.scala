/*
 * Defines the error body the API returns as seven case classes of one sealed trait, each with the
 * same title, optional message and optional stack trace, and each deriving a circe object codec
 * and a tapir schema. fromKafkaException turns a Kafka client exception into one of them by its
 * class, using the class's simple name as the title and the exception's message as the message.
 */
package io.alrelin.admin.api.common

import io.circe.Codec
import org.apache.kafka.common.KafkaException
import org.apache.kafka.common.errors.*
import sttp.tapir.Schema

/** The error body every endpoint answers with; the case chooses the HTTP status. */
sealed trait ErrorInfo {
  /**
   * Short label of the error; fromKafkaException puts the exception class's simple name here.
   */
  def title: String
  def message: Option[String]
  def stackTrace: Option[String]
}

object ErrorInfo {
  /**
   * Every case has the same three fields, with message and stack trace defaulting to None, so
   * ErrorInfo.NotFound("x") is enough to build one.
   */
  final case class NotFound(title: String, message: Option[String] = None, stackTrace: Option[String] = None)
      extends ErrorInfo derives Codec.AsObject, Schema
  final case class BadRequest(title: String, message: Option[String] = None, stackTrace: Option[String] = None)
      extends ErrorInfo derives Codec.AsObject, Schema
  final case class Conflict(title: String, message: Option[String] = None, stackTrace: Option[String] = None)
      extends ErrorInfo derives Codec.AsObject, Schema
  final case class Unauthorized(title: String, message: Option[String] = None, stackTrace: Option[String] = None)
      extends ErrorInfo derives Codec.AsObject, Schema
  final case class Forbidden(title: String, message: Option[String] = None, stackTrace: Option[String] = None)
      extends ErrorInfo derives Codec.AsObject, Schema
  final case class ServerError(title: String, message: Option[String] = None, stackTrace: Option[String] = None)
      extends ErrorInfo derives Codec.AsObject, Schema
  final case class TooManyRequest(title: String, message: Option[String] = None, stackTrace: Option[String] = None)
      extends ErrorInfo derives Codec.AsObject, Schema

  /** A Kafka failure, by the kind of its exception; what is not the caller's doing is a ServerError. */
  def fromKafkaException(e: KafkaException): ErrorInfo = {
    val title   = e.getClass.getSimpleName
    // Option turns a null exception message into None.
    val message = Option(e.getMessage)
    // Cases are tried in order and a subclass falls into its parent's case, so a
    // TopicAuthorizationException becomes Forbidden. Any exception not named below, including
    // timeouts, ends as ServerError. stackTrace is never filled here.
    e match {
      case _: UnknownTopicOrPartitionException | _: GroupIdNotFoundException | _: ResourceNotFoundException =>
        NotFound(title, message)
      case _: AuthenticationException => Unauthorized(title, message)
      case _: AuthorizationException  => Forbidden(title, message)
      case _: TopicExistsException    => Conflict(title, message)
      case _: ThrottlingQuotaExceededException => TooManyRequest(title, message)
      case _: InvalidRequestException | _: InvalidConfigurationException | _: InvalidTopicException |
          _: InvalidPartitionsException | _: InvalidReplicationFactorException | _: PolicyViolationException =>
        BadRequest(title, message)
      case _ => ServerError(title, message)
    }
  }
}
