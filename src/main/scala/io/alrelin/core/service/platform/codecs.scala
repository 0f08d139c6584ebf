/*
 * Builds each ResourceCodec from one generic helper. Encoding writes the resource's CRN. Decoding
 * parses any CRN and then checks, by runtime class, that the result has the wanted type.
 */
package io.alrelin.core.service.platform

import io.alrelin.core.v3.request.ResourceCodec

import scala.reflect.ClassTag

/** The ResourceCodec instances: the string form of `Resource.toCRN`, read back with `Resource.fromCRN`. */
object codecs {

  private def resourceCodec[R <: Resource](kind: String)(implicit ct: ClassTag[R]): ResourceCodec[R] = new ResourceCodec[R] {
    def encode(resource: R): String = resource.toCRN
    def decode(crn: String): Either[String, R] = Resource.fromCRN(crn).flatMap {
      // The implicit ClassTag turns this pattern into a real runtime check. A valid CRN of another
      // kind falls to the next case and fails with the kind word. Parse errors from fromCRN pass
      // through flatMap unchanged.
      case r: R => Right(r)
      case _    => Left(s"Resource '$crn' is not a $kind resource")
    }
  }

  implicit val resourcePlatformCodec: ResourceCodec[Resource.Platform.type]     = resourceCodec[Resource.Platform.type]("platform")
  implicit val resourceClusterCodec: ResourceCodec[Resource.Cluster]            = resourceCodec[Resource.Cluster]("cluster")
  implicit val sealedResourceCodec: ResourceCodec[Resource.SealedResource]      = resourceCodec[Resource.SealedResource]("bindable")
}
