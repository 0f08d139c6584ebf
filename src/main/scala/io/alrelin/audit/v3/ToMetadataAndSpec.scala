package io.alrelin.audit.v3

import io.circe.syntax.*
import io.circe.{Encoder, Json}

/** How a resource is written into an audit log event: its metadata and its spec, as JSON. */
trait ToMetadataAndSpec[T] {
  def toMetadataAndSpec(value: T): (Json, Json)

  /** `{"metadata": …, "spec": …}` */
  final def toJson(value: T): Json = {
    val (metadata, spec) = toMetadataAndSpec(value)
    Json.obj("metadata" -> metadata, "spec" -> spec)
  }
}

object ToMetadataAndSpec {
  def apply[T](using instance: ToMetadataAndSpec[T]): ToMetadataAndSpec[T] = instance

  def instance[T, M, S](f: T => (M, S))(using Encoder[M], Encoder[S]): ToMetadataAndSpec[T] =
    (value: T) => {
      val (metadata, spec) = f(value)
      (metadata.asJson, spec.asJson)
    }

  /** For events that carry no resource (actions): both parts empty. */
  given ToMetadataAndSpec[None.type] = instance[None.type, Json, Json](_ => (Json.obj(), Json.obj()))
}
