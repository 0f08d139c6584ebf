package io.alrelin.core.service.platform

import io.alrelin.core.domain.values.ResourceName

import java.util.UUID
import scala.util.Try

/**
 * Something permissions are held on. Its string form (`toCRN`) is stable: it is what the role
 * bindings store, and `Resource.fromCRN` reads it back.
 *
 * Names of topics, subjects, consumer groups, connectors and ksqlDB servers are LITERAL, or
 * PREFIXED when they end with `*` (`*` alone matches every name). A cluster id of `*` means every
 * cluster.
 */
sealed trait Resource {
  def toCRN: String
}

object Resource {

  /** The resources roles can be bound on. */
  sealed trait SealedResource extends Resource

  /** The whole organization; a binding here covers every resource. */
  case object Platform extends SealedResource {
    val toCRN: String = "platform"
  }

  final case class Cluster(clusterIdOrWildcard: String) extends SealedResource {
    def toCRN: String = s"cluster/$clusterIdOrWildcard"
  }

  object Env {

    /** The cluster wildcard: covers every cluster and what it holds. */
    case object AllClusters extends SealedResource {
      val toCRN: String = "env/all-clusters"
    }
  }

  /** Where connectors live: everywhere, in one cluster (or `*`), or in one Kafka Connect of a cluster. */
  sealed trait KafkaConnectNamespace {
    def toCRN: String
  }

  object KafkaConnectNamespace {
    case object Root extends KafkaConnectNamespace {
      val toCRN: String = ""
    }
    final case class ClusterId(clusterIdOrWildcard: String) extends KafkaConnectNamespace {
      def toCRN: String = s"cluster/$clusterIdOrWildcard/"
    }
    final case class ClusterIdAndConnectId(clusterId: String, connectId: UUID) extends KafkaConnectNamespace {
      def toCRN: String = s"cluster/$clusterId/kafka-connect/$connectId/"
    }
  }

  final case class KafkaConnect(namespace: KafkaConnectNamespace, connectorNameOrPattern: String) extends SealedResource {
    def toCRN: String = s"${namespace.toCRN}connector/$connectorNameOrPattern"
  }

  final case class Topic(nameOrPattern: String, clusterId: Option[String]) extends SealedResource {
    def toCRN: String = inCluster(clusterId, "topic", nameOrPattern)
  }

  final case class Subject(nameOrPattern: String, clusterId: Option[String]) extends SealedResource {
    def toCRN: String = inCluster(clusterId, "subject", nameOrPattern)
  }

  final case class ConsumerGroup(nameOrPattern: String, clusterId: Option[String]) extends SealedResource {
    def toCRN: String = inCluster(clusterId, "consumer-group", nameOrPattern)
  }

  final case class KsqlDB(ksqlDBServerSlug: String, clusterId: Option[String]) extends SealedResource {
    def toCRN: String = inCluster(clusterId, "ksqldb", ksqlDBServerSlug)
  }

  /** A self-serve application; only a Platform binding covers it. */
  final case class GovernanceApplication(application: ResourceName) extends Resource {
    def toCRN: String = s"application/$application"
  }

  /** Groups of the permission system (a term only: no type named Group is defined here). */
  object Group {
    object Admin {

      /** The group whose members hold every permission of their realm. */
      val name: String = "admin"
    }
  }

  private def inCluster(clusterId: Option[String], kind: String, name: String): String =
    clusterId.fold(s"$kind/$name")(c => s"cluster/$c/$kind/$name")

  private val ClusterRe       = "cluster/([^/]+)".r
  private val InClusterRe     = "cluster/([^/]+)/(topic|subject|consumer-group|ksqldb)/(.+)".r
  private val NoClusterRe     = "(topic|subject|consumer-group|ksqldb)/(.+)".r
  private val ConnectorRe     = "connector/(.+)".r
  private val ClusterConnRe   = "cluster/([^/]+)/connector/(.+)".r
  private val ConnectConnRe   = "cluster/([^/]+)/kafka-connect/([^/]+)/connector/(.+)".r
  private val ApplicationRe   = "application/(.+)".r

  /** Reads back the string form written by `toCRN`. */
  def fromCRN(crn: String): Either[String, Resource] = {
    def named(kind: String, name: String, clusterId: Option[String]): SealedResource = kind match {
      case "topic"          => Topic(name, clusterId)
      case "subject"        => Subject(name, clusterId)
      case "consumer-group" => ConsumerGroup(name, clusterId)
      case _                => KsqlDB(name, clusterId)
    }
    crn match {
      case Platform.toCRN              => Right(Platform)
      case Env.AllClusters.toCRN       => Right(Env.AllClusters)
      case ClusterRe(c)                => Right(Cluster(c))
      case InClusterRe(c, kind, name)  => Right(named(kind, name, Some(c)))
      case NoClusterRe(kind, name)     => Right(named(kind, name, None))
      case ConnectorRe(name)           => Right(KafkaConnect(KafkaConnectNamespace.Root, name))
      case ClusterConnRe(c, name)      => Right(KafkaConnect(KafkaConnectNamespace.ClusterId(c), name))
      case ConnectConnRe(c, id, name)  =>
        Try(UUID.fromString(id)).toEither.left
          .map(_ => s"Invalid Kafka Connect id in resource '$crn'")
          .map(uuid => KafkaConnect(KafkaConnectNamespace.ClusterIdAndConnectId(c, uuid), name))
      case ApplicationRe(app)          => Right(GovernanceApplication(ResourceName.unsafe(app)))
      case _                           => Left(s"Unknown resource '$crn'")
    }
  }
}
