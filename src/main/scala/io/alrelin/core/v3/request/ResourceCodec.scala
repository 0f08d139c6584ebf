package io.alrelin.core.v3.request

import io.alrelin.core.service.platform.{codecs, Resource}

/** Writes resources of type R in their stable string form and reads them back. */
trait ResourceCodec[R] {
  def encode(resource: R): String
  def decode(crn: String): Either[String, R]
}

object ResourceCodec {
  def apply[R](implicit codec: ResourceCodec[R]): ResourceCodec[R] = codec

  /** Also found without importing `codecs` (implicit scope). */
  implicit def platformCodec: ResourceCodec[Resource.Platform.type] = codecs.resourcePlatformCodec
  implicit def clusterCodec: ResourceCodec[Resource.Cluster]        = codecs.resourceClusterCodec
  implicit def sealedCodec: ResourceCodec[Resource.SealedResource]  = codecs.sealedResourceCodec
}
