/*
 * Builds reusable Tapir endpoint inputs for organization ids and paging, plus a circe codec for
 * pages. The required organization query input is derived from the optional one through a mapping,
 * and paging joins two defaulted, validated query parameters into one PageRequest.
 */
package io.alrelin.admin.api.common

import io.circe.Codec
import io.circe.derivation.ConfiguredCodec
import io.alrelin.common.utils.{Page, PageRequest}
import io.alrelin.core.domain.organization.OrganizationId
import sttp.tapir.{DecodeResult, EndpointInput, Mapping, Validator, path, query}

object Parameters:
  /**
   * Derives a Page codec for any element type with a circe Codec in scope, using whatever circe
   * Configuration is in implicit scope.
   */
  implicit def pageCodec[A](implicit codec: Codec[A]): Codec[Page[A]] =
    ConfiguredCodec.derived[Page[A]]

  val organizationIdInPath: EndpointInput.PathCapture[OrganizationId] =
    path[OrganizationId]("organizationId")
      .description("Id of the organization")

  val organizationIdOptionalInQuery: EndpointInput.Query[Option[OrganizationId]] =
    query[Option[OrganizationId]]("organizationId")
      .description("Id of the organization")

  val organizationIdInQuery: EndpointInput.Query[OrganizationId] =
    // Same name and description as the optional input, but an absent value is a decode failure
    // rather than None.
    requiredInQuery(organizationIdOptionalInQuery)

  // Makes an optional query parameter required: decoding fails as missing when absent
  private def requiredInQuery[A](param: EndpointInput.Query[Option[A]]): EndpointInput.Query[A] =
    param
      .map(new Mapping[Option[A], A] {
        override def rawDecode(o: Option[A]): DecodeResult[A] = o match
          case Some(a) => DecodeResult.Value(a)
          case None => DecodeResult.Missing

        override def encode(a: A): Option[A] = Option(a)

        override def validator: Validator[A] = Validator.pass
      })
      .schema(_.copy(isOptional = false))

  val pageRequestInQuery: EndpointInput[PageRequest] =
    val pageInQuery: EndpointInput.Query[Int] = query[Int]("page")
      .validate(Validator.min(1))
      .default(1)
      .description("Page number to get")
    val perPageInQuery: EndpointInput.Query[Int] = query[Int]("perPage")
      .validate(Validator.min(1))
      .default(20)
      .description("Number of items per page")
    // With neither parameter given this yields PageRequest(1, 20); perPage=0 fails the min(1)
    // validator.
    pageInQuery.and(perPageInQuery)
      .map[PageRequest] { case (page, perPage) => PageRequest(page, perPage) } {
        case PageRequest(page, perPage) => page -> perPage
      }
