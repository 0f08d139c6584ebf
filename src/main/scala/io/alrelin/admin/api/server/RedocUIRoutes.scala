package io.alrelin.admin.api.server

import sttp.apispec.Tag
import sttp.apispec.openapi.Info
import sttp.apispec.openapi.circe.yaml._
import sttp.model.MediaType
import sttp.tapir.CodecFormat.TextHtml
import sttp.tapir._
import sttp.tapir.docs.apispec.DocsExtension
import sttp.tapir.docs.openapi.OpenAPIDocsInterpreter
import sttp.tapir.ztapir.ZServerEndpoint

import java.nio.charset.StandardCharsets
import java.nio.file.{ Files, Path }
import scala.util.chaining.{ scalaUtilChainingOps, _ }

/**
 * OpenAPI documentation configuration served with ReDoc UI.
 */
object RedocUIRoutes {

  /**
   * Returns a list of endpoints used to expose the yaml file and documentation.
   *
   * @param documentationPrefix path prefix where the documentation endpoints will be exposed
   * @param openApiFile relative path to the OpenApi file
   */
  def apply[Env, Capabilities](
    documentationPrefix: String,
    openApiFile: String
  ): List[ZServerEndpoint[Env, Capabilities]] = {

    val baseEndpoint =
      infallibleEndpoint.in(documentationPrefix / "docs")

    // The spec is read from the classpath on every request, not cached.
    val yamlEndpoint: ZServerEndpoint[Env, Capabilities] = baseEndpoint
      .in("docs.yaml")
      .out(stringBodyUtf8AnyFormat(Codec.string.format(new CodecFormat {
        override def mediaType: MediaType = MediaType("application", "yaml")
      })))
      .serverLogicPure(_ => Right(loadFile(openApiFile)): Either[Nothing, String])

    // Must resolve to the same route as yamlEndpoint. Slashes are trimmed so "/admin/" and "admin"
    // both give "/admin/docs/docs.yaml".
    val yamlPath = s"/${documentationPrefix.stripPrefix("/").stripSuffix("/")}/docs/docs.yaml"

    // We just point the spec-url at yamlPath value
    val redocContent: String =
      // trim drops the leading newline and indentation before stripMargin, so the page starts
      // directly with the doctype.
      s"""
    |<!DOCTYPE html>
    |<html>
    |  <head>
    |    <title>Redoc</title>
    |    <!-- needed for adaptive design -->
    |    <meta charset="utf-8" />
    |    <meta name="viewport" content="width=device-width, initial-scale=1" />
    |    <link
    |      href="https://fonts.googleapis.com/css?family=Montserrat:300,400,700|Roboto:300,400,700"
    |      rel="stylesheet"
    |    />
    |
    |    <!--
    |    Redoc doesn't change outer page styles
    |    -->
    |    <style>
    |      body {
    |        margin: 0;
    |        padding: 0;
    |      }
    |    </style>
    |  </head>
    |  <body>
    |    <!--
    |    Redoc element with link to your OpenAPI definition
    |    -->
    |    <redoc spec-url="$yamlPath"></redoc>
    |    <!--
    |    Link to Redoc JavaScript on CDN for rendering standalone element
    |    -->
    |    <script src="https://cdn.redoc.ly/redoc/latest/bundles/redoc.standalone.js"></script>
    |  </body>
    |</html>""".trim.stripMargin

    val textHtmlUtf8 = stringBodyUtf8AnyFormat(Codec.string.format(TextHtml()))

    // It adds no extra path segment, so the page is served at the docs root, beside docs.yaml.
    val redocEndpoint: ZServerEndpoint[Env, Capabilities] =
      baseEndpoint.out(textHtmlUtf8).serverLogicPure(_ => Right(redocContent): Either[Nothing, String])

    List(yamlEndpoint, redocEndpoint)
  }

  /**
   * Use this function to generate the openapi documentation
   * @param path full path to the openapi documentation file
   * @param endpoints list of endpoints to document
   * @param info required openapi info
   * @param extraTags optional to document things like tag descriptions
   */
  def generateOpenApiFile[Env, Capabilities](
    path: Path,
    endpoints: List[ZServerEndpoint[Env, Capabilities]],
    info: Info,
    extraTags: List[Tag],
    docExtensions: List[DocsExtension[_]]
  ): Unit = yaml(endpoints, info, extraTags, docExtensions)
    .pipe(yaml => Files.write(path, yaml.getBytes(StandardCharsets.UTF_8)))
    .pipe(_ => ())

  private def yaml[Env, Capabilities](
    endpoints: List[ZServerEndpoint[Env, Capabilities]],
    info: Info,
    extraTags: List[Tag],
    docExtensions: List[DocsExtension[_]]
  ): String = {
    // Dropping servers leaves the spec without server entries, so viewers resolve paths against
    // the host serving it.
    val openApi =
      OpenAPIDocsInterpreter()
        .serverEndpointsToOpenAPI(endpoints, info, docExtensions)
        .servers(List.empty)

    // The version is pinned to 3.0.3. extraTags are listed before the generated tags, and tags
    // with the same name are not merged.
    openApi.openapi("3.0.3").tags(
      extraTags ++ openApi.tags
    ).toYaml
  }

  // Reads a classpath resource as a string
  private def loadFile(path: String): String = {
    // The class loader resolves the path relative to the classpath root, with no leading slash.
    val stream = getClass.getClassLoader.getResourceAsStream(path)
    scala.util.Using.resource(scala.io.Source.fromInputStream(stream))(_.mkString)
  }
}
