/*
 * Checks that the console error encoder picks the ErrorInfo case from the ConsoleErrorKind and
 * passes title and message through, with ExternalError and InternalError both becoming
 * ServerError. It also checks that an unknown-topic Kafka exception becomes NotFound, titled with
 * the exception's simple class name, and that a topic-exists exception becomes Conflict.
 */
package io.alrelin.admin.api.common

import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import org.apache.kafka.common.errors.{TopicExistsException, UnknownTopicOrPartitionException}
import org.junit.runner.RunWith
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class ErrorInfoSpec extends ZIOSpecDefault {
  /**
   * A local subclass lets the test build a ConsoleError of any kind with a fixed title and
   * message.
   */
  private final class Failure(kind: ConsoleErrorKind) extends ConsoleError(kind, "Title", "Message")
  private def encode(kind: ConsoleErrorKind) = ConsoleErrorInfoEncoder.consoleErrorInfoEncoder.encode(Failure(kind))

  def spec = suite("ErrorInfo")(
    test("a ConsoleError's kind chooses the case; title and message pass through") {
      assertTrue(
        encode(ConsoleErrorKind.NotFound) == ErrorInfo.NotFound("Title", Some("Message"), None),
        encode(ConsoleErrorKind.Forbidden).isInstanceOf[ErrorInfo.Forbidden],
        encode(ConsoleErrorKind.Conflict).isInstanceOf[ErrorInfo.Conflict],
        encode(ConsoleErrorKind.TooManyRequest).isInstanceOf[ErrorInfo.TooManyRequest],
        encode(ConsoleErrorKind.ExternalError).isInstanceOf[ErrorInfo.ServerError],
        encode(ConsoleErrorKind.InternalError).isInstanceOf[ErrorInfo.ServerError]
      )
    },
    test("a Kafka exception maps by its kind") {
      assertTrue(
        ErrorInfo.fromKafkaException(new UnknownTopicOrPartitionException("gone")) ==
          ErrorInfo.NotFound("UnknownTopicOrPartitionException", Some("gone")),
        ErrorInfo.fromKafkaException(new TopicExistsException("there")).isInstanceOf[ErrorInfo.Conflict]
      )
    }
  )
}
