package io.alrelin.analytics

/** The program that called the public API, as told by its client header. */
sealed trait ApiClient

object ApiClient {
  val headerName: String = "x-cdk-client"

  case object Unknown                     extends ApiClient
  final case class Named(name: String)    extends ApiClient

  def fromCdkClientHeader(header: Option[String]): ApiClient =
    header.map(_.trim).filter(_.nonEmpty).fold[ApiClient](Unknown)(Named(_))
}
