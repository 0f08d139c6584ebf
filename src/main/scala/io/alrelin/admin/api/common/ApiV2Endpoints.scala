/*
 * Builds the HTTP surface for one resource kind at one version: tapir definitions for get, list,
 * delete, apply with a dry-run switch, and an optional create. Each definition is documented with
 * JSON schemas named after the kind and with examples, then bound to per-caller ZIO service logic.
 * getPublicEndpoint serves the handlers under a public/group/version prefix with a CLI tag, while
 * getInternalEndpoint serves the same handlers with no prefix and no tag. Request and response
 * bodies are wrapped in a Resource that carries version and kind next to metadata and spec, so
 * service logic only sees and returns metadata and spec. The companion's builders chain kind,
 * version, metadata and spec, then optionally a parent and list extras, and serverLogic adapts
 * narrower logic signatures into the class's parent-first shape by filling unused positions with
 * Unit.
 */
package io.alrelin.admin.api.common

import io.alrelin.core.domain.auth.ApiCaller
import sttp.tapir.model.ServerRequest
import sttp.tapir.{extractFromRequest, EndpointInput}
import io.circe.{Codec, Decoder, Encoder, Json}
import io.circe.syntax.*
import io.alrelin.admin.api.common.EndPoint.*
import io.alrelin.admin.api.common.ErrorInfo.{NotFound, ServerError}
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.common.circe.CdkCirceTapir.jsonBody
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import sttp.tapir.*
import sttp.tapir.CodecFormat.TextPlain
import sttp.tapir.Schema.SName
import sttp.tapir.codec.enumeratum.*
import sttp.tapir.ztapir.ZServerEndpoint
import zio.ZIO

/**
 * Every logic function takes the ApiCaller first and returns a ZIO failing with ErrorInfo, and
 * each receives the parent name decoded by kindBaseEndpoint as its first argument. The example
 * values feed the OpenAPI examples and curl samples. A None createKindLogic keeps create handlers
 * out of both lists, and requiredPlatformPermissions is copied onto every definition. The using
 * Codec reads and writes the name path segment as Name.
 */
class ApiV2Endpoints[
    OutputMetadata: Codec: Schema,
    OutputSpec: Codec: Schema,
    Metadata: Codec: Schema,
    Spec: Codec: Schema,
    Name,
    ParentName,
    ServiceEnv,
    ListInput,
    V <: Version: Codec: Schema
](
    kind: ResourceKind,
    version: V,
    outputExample: (OutputMetadata, OutputSpec),
    example: (Metadata, Spec),
    exampleName: Name,
    exampleParentName: ParentName,
    kindBaseEndpoint: Endpoint[Unit, ParentName, Unit, Unit, Any],
    getKindLogic: ApiCaller => (ParentName, Name) => ZIO[ServiceEnv, ErrorInfo, Option[(OutputMetadata, OutputSpec)]],
    listKindLogic: ApiCaller => (ParentName, ListInput) => ZIO[ServiceEnv, ErrorInfo, List[(OutputMetadata, OutputSpec)]],
    deleteKindLogic: ApiCaller => (ParentName, Name) => ZIO[ServiceEnv, ErrorInfo, Boolean],
    applyKindLogic: ApiCaller => (
        ParentName,
        Metadata,
        Spec
    ) => ZIO[ServiceEnv, ErrorInfo, UpsertResult],
    dryApplyKindLogic: ApiCaller => (
        ParentName,
        Metadata,
        Spec
    ) => ZIO[ServiceEnv, ErrorInfo, UpsertResult],
    createKindLogic: Option[ApiCaller => (ParentName, Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, Unit]],
    listExtraEndpointInput: EndpointInput[ListInput],
    listExtraEndpointInputExample: ListInput,
    requiredPlatformPermissions: Option[Set[PlatformPermission]],
    beta: Boolean
)(using sttp.tapir.Codec[String, Name, TextPlain]):

  /**
   * Aliases fix the generic resource shapes to this kind's types, so each given schema and each
   * endpoint body below names one concrete type per role.
   */
  type SpecializedResource       = Resource[Metadata, Spec, Kind, V]
  type SpecializedOutputResource = Resource[OutputMetadata, OutputSpec, Kind, V]
  type SpecializedApplyResult    = ApplyResult[Metadata, Spec, Kind, V]
  type SpecializedCreateResult   = CreateResultWithResource[Metadata, Spec, Kind, V]

  /**
   * The kind has three spellings: PascalCase in descriptions and schema names, kebab-case in
   * operation names and path parameters, and the group's kebab-case in the public prefix.
   */
  val kindPascalCase: String = kind.toString
  val kindKebabCase: String  = kind.kebabCase
  val group: String          = kind.group.kebabCase

  /**
   * Wraps the literal string written into each resource's kind field. Being nested, every
   * ApiV2Endpoints instance gets its own Kind type with its own codec and schema.
   */
  case class Kind(s: String)

  object Kind:
    /**
     * The only Kind value used when building resources: the kind's PascalCase name.
     */
    val instance: Kind = Kind(kindPascalCase)

  /**
   * Decoding wraps any string without checking it; encoding writes the wrapped string back, e.g.
   * Kind("Widget") round-trips as "Widget".
   */
  given Codec[Kind] = Codec.from(Decoder.decodeString, Encoder.encodeString).iemap(s => Right(Kind(s)))(_.s)

  /**
   * OpenAPI name for the kind schema, e.g. a Widget kind gives WidgetKind.
   */
  val kindOpenApiName: SName = SName(s"${kindPascalCase}Kind")

  /**
   * Documents the kind field as a string enumeration whose single allowed value is Kind.instance,
   * published under kindOpenApiName.
   */
  given Schema[Kind] =
    Schema
      .string[Kind]
      .validate(Validator.enumeration(List(Kind.instance), (v: Kind) => Some(v.s), Some(kindOpenApiName)))
      .copy(name = Some(kindOpenApiName))

  // Specialize schema name
  given specializedResourceSchema: Schema[SpecializedResource] =
    // Renames the derived input resource schema to the kind's name plus Resource, e.g.
    // WidgetResource, so each kind gets a distinct component name in the generated docs.
    Schema.derived[SpecializedResource].copy(name = Some(SName(s"${kindPascalCase}Resource")))

  given Schema[SpecializedOutputResource] =
    // Naming outcome for a Widget kind: an output shape equal to the input gives WidgetResource
    // for both, and a different shape gives WidgetOutputResource.
    val base = Schema.derived[SpecializedOutputResource]
    // When output and input resources have the same shape, they share the same schema name
    if base.schemaType == specializedResourceSchema.schemaType then base.copy(name = Some(SName(s"${kindPascalCase}Resource")))
    else base.copy(name = Some(SName(s"${kindPascalCase}OutputResource")))

  /**
   * Result schemas are also named per kind, e.g. WidgetApplyResult here and WidgetCreateResult
   * just below.
   */
  given Schema[SpecializedApplyResult] =
    Schema.derived[SpecializedApplyResult].copy(name = Some(SName(s"${kindPascalCase}ApplyResult")))

  given Schema[SpecializedCreateResult] =
    Schema.derived[SpecializedCreateResult].copy(name = Some(SName(s"${kindPascalCase}CreateResult")))

  /**
   * Appends the resource name as a path parameter named after the kind, e.g. widget-name, after
   * the base path that yields the parent, so get and delete receive (ParentName, Name). The beta
   * tag is added here, so it reaches only the endpoints built from this value: get and delete.
   */
  val kindEndpointWithName: Endpoint[Unit, (ParentName, Name), Unit, Unit, Any] =
    val withoutBeta = kindBaseEndpoint.in(path[Name](s"${kindKebabCase}-name"))
    if beta then withoutBeta.tag("beta") else withoutBeta

  val listKind: EndpointDefinitionWithCapabilities[(ParentName, ListInput), List[
    SpecializedOutputResource
  ], Any] =
    // GET on the base path plus the list extra input. Builders without list extras pass unitQuery,
    // so the input becomes (parent, ()). The example response is a one-element list built from
    // outputExample, and the curl sample uses the example parent and the example list input.
    EndPoint.definition(
      kindBaseEndpoint.get
        .in(listExtraEndpointInput)
        .name(s"list-$kindKebabCase-resources")
        .description(s"List ${kindPascalCase} resources")
        .out(jsonBody[List[SpecializedOutputResource]].example(List(makeOutputResource(outputExample))))
        .errorOut(
          oneOf(
            internalServerError(),
            notAuthenticated(),
            notAllowed(),
            badRequest(),
            notFound(s"No $kindKebabCase with this name exists")
          )
        )
    ).withCurl((exampleParentName, listExtraEndpointInputExample))
      .copy(requirePlatformPermissions = requiredPlatformPermissions)

  val deleteKind: EndpointDefinitionWithCapabilities[(ParentName, Name), Unit, Any] =
    // DELETE on the name path. Besides the shared errors, it documents a business error for a
    // resource linked to another one. The handlers turn a false result from the delete logic into
    // NotFound.
    EndPoint.definition(
      kindEndpointWithName.delete
        .name(s"delete-$kindKebabCase")
        .description(s"Delete a $kindPascalCase")
        .errorOut(
          oneOf(
            internalServerError(),
            notAuthenticated(),
            notAllowed(),
            badRequest(),
            notFound(s"No $kindKebabCase with this technical id exists"),
            businessError("Resource link to an other resource")
          )
        )
    )
      .withCurl((exampleParentName, exampleName))
      .copy(requirePlatformPermissions = requiredPlatformPermissions)

  val applyKind: EndpointDefinitionWithCapabilities[(ParentName, Boolean, SpecializedResource), SpecializedApplyResult, Any] =
    // PUT on the base path with a dryMode query flag that defaults to false when absent, so the
    // handler always receives (parent, dryMode, resource). For example, ?dryMode=true routes to
    // the dry-run logic in applyOrDryRunLogic.
    EndPoint.definition(
      kindBaseEndpoint.put
        .name(s"create-or-update-$kindKebabCase")
        .description(s"Create or update a $kindPascalCase")
        .in(
          query[Boolean]("dryMode")
            .default(false)
        )
        .in(jsonBody[SpecializedResource])
        .out(jsonBody[SpecializedApplyResult])
        .errorOut(
          oneOf(
            internalServerError(),
            notAuthenticated(),
            notAllowed(),
            badRequest(),
            notFound(s"No $kindKebabCase with this technical id exists")
          )
        )
    )
      .withCurl((exampleParentName, false, makeResource(example)))
      .copy(requirePlatformPermissions = requiredPlatformPermissions)

  val createKind: EndpointDefinitionWithCapabilities[(ParentName, SpecializedResource), SpecializedCreateResult, Any] =
    // POST on the base path taking a full resource. This definition always exists, but the lists
    // include its handler only when createKindLogic is defined.
    EndPoint.definition(
      kindBaseEndpoint.post
        .name(s"create-$kindKebabCase")
        .description(s"Create a $kindPascalCase")
        .in(jsonBody[SpecializedResource])
        .out(jsonBody[SpecializedCreateResult])
        .errorOut(
          oneOf(
            internalServerError(),
            notAuthenticated(),
            notAllowed(),
            badRequest(),
            notFound(s"No $kindKebabCase with this technical id exists"),
            businessError(s"Resource already exists")
          )
        )
    )
      .withCurl((exampleParentName, makeResource(example)))
      .copy(requirePlatformPermissions = requiredPlatformPermissions)

  /**
   * Public route prefix: the literal segment public, then the group in kebab-case, then the
   * version's value. Internal routes get no prefix.
   */
  private val publicPrefix: EndpointInput[Unit] = "public" / group / version.value
  /**
   * Evaluated once at construction; it decides whether the public and internal lists include the
   * create handler.
   */
  private val createLogicImplemented             = createKindLogic.isDefined

  /**
   * JSON form of the example input resource, with version and kind filled in by makeResource.
   */
  val exampleJson: Json = makeResource(example).asJson

  /**
   * Stamps this instance's version and the single Kind value around output metadata and spec. The
   * tuple overload below lets the (metadata, spec) pairs from get and list logic be mapped
   * directly.
   */
  def makeOutputResource(metadata: OutputMetadata, spec: OutputSpec): SpecializedOutputResource =
    Resource(version, Kind.instance, metadata, spec)

  def makeOutputResource(tuple: (OutputMetadata, OutputSpec)): SpecializedOutputResource =
    makeOutputResource(tuple._1, tuple._2)

  /**
   * Same stamping for input resources. It is used for the apply and create examples and for
   * exampleJson.
   */
  def makeResource(metadata: Metadata, spec: Spec): SpecializedResource =
    Resource(version, Kind.instance, metadata, spec)

  def makeResource(tuple: (Metadata, Spec)): SpecializedResource =
    makeResource(tuple._1, tuple._2)

  /**
   * The NotFound message names the kind and the requested name. It is used when get finds nothing
   * or delete reports false.
   */
  private def notFoundError(name: Name): NotFound = NotFound(s"No $kindKebabCase with name $name found")

  /**
   * GET on the name path returning one output resource, with examples from outputExample and from
   * the example parent and name. Unlike the other definitions this is a def, so each call builds
   * it anew.
   */
  def getKind: EndpointDefinitionWithCapabilities[(ParentName, Name), SpecializedOutputResource, Any] =
    EndPoint.definition(
      kindEndpointWithName.get
        .name(s"get-$kindKebabCase-by-name")
        .description(s"Get $kindPascalCase by name")
        .out(jsonBody[SpecializedOutputResource].example(makeOutputResource(outputExample)))
        .errorOut(
          oneOf(
            internalServerError(),
            notAuthenticated(),
            notAllowed(),
            badRequest(),
            notFound(s"No $kindKebabCase with this technical id exists")
          )
        )
    )
      .withCurl(exampleParentName -> exampleName)
      .copy(requirePlatformPermissions = requiredPlatformPermissions)

  private def applyOrDryRunLogic(caller: ApiCaller)(
      data: (ParentName, Boolean, SpecializedResource)
  ): ZIO[ServiceEnv, ErrorInfo, SpecializedApplyResult] =
    // Picks dryApplyKindLogic when dryMode is true and applyKindLogic otherwise, and passes it the
    // resource's metadata and spec. The UpsertResult is paired with the submitted resource as
    // ApplyResult(resource, result). Errors from either logic pass through unchanged.
    val (parent, dryMode, resource) = data
    (if dryMode then dryApplyKindLogic else applyKindLogic)(caller)(parent, resource.metadata, resource.spec)
      .map(upsertResult => ApplyResult(resource, upsertResult))

  /**
   * Binds applyKind to applyOrDryRunLogic under the public prefix. The bound requires GlobalEnv to
   * include the service environment plus AuthenticationChecker and SegmentInterceptorService.
   */
  def publicApplyKindEndpoint[
      GlobalEnv <: ServiceEnv & AuthenticationChecker & SegmentInterceptorService
  ]: ZServerEndpoint[GlobalEnv, Any] = applyKind.withApiCaller[GlobalEnv](Some(publicPrefix))(applyOrDryRunLogic)

  /**
   * Can be built even when createKindLogic is None, in which case every request fails inside
   * finalCreateKindLogic. getPublicEndpoint adds it only when create logic exists.
   */
  def publicCreateKindEndpoint[
      GlobalEnv <: ServiceEnv & AuthenticationChecker & SegmentInterceptorService
  ]: ZServerEndpoint[GlobalEnv, Any] = createKind.withApiCaller[GlobalEnv](Some(publicPrefix))(finalCreateKindLogic _)

  private def finalCreateKindLogic(
      caller: ApiCaller
  )(data: (ParentName, SpecializedResource)): ZIO[ServiceEnv, ErrorInfo, SpecializedCreateResult] =
    val (parent, resource) = data
    // Runs the supplied create logic with the resource's metadata and spec and, on success,
    // answers with the submitted resource wrapped in CreateResultWithResource. With no create
    // logic the request fails with ServerError.
    createKindLogic match
      case Some(createKindLogic) =>
        createKindLogic(caller)(parent, resource.metadata, resource.spec).as(CreateResultWithResource(resource))
      case None                  => ZIO.fail(ServerError("Create not implemented"))

  def publicDeleteKindEndpoint[
      GlobalEnv <: ServiceEnv & AuthenticationChecker & SegmentInterceptorService
  ]: ZServerEndpoint[GlobalEnv, Any] =
    // The delete logic reports whether anything was removed: true completes with Unit, and false
    // fails with NotFound for that name. The .unit call drops the Option that ZIO.when yields.
    deleteKind.withApiCaller[GlobalEnv](Some(publicPrefix))(apiCaller => { case (parent, name) =>
      deleteKindLogic(apiCaller)(parent, name)
        .flatMap(reallyDeleted => ZIO.fail(notFoundError(name)).when(!reallyDeleted))
        .unit
    })

  def publicGetKindEndpoint[
      GlobalEnv <: ServiceEnv & AuthenticationChecker & SegmentInterceptorService
  ]: ZServerEndpoint[GlobalEnv, Any] =
    // None from the get logic becomes NotFound for the requested name. Some((metadata, spec)) is
    // wrapped into an output resource carrying version and kind.
    getKind.withApiCaller[GlobalEnv](Some(publicPrefix))(apiCaller => { case (parent, name) =>
      getKindLogic(apiCaller)(parent, name)
        .someOrFail(notFoundError(name))
        .map(makeOutputResource)
    })

  def publicListKindEndpoint[
      GlobalEnv <: ServiceEnv & AuthenticationChecker & SegmentInterceptorService
  ]: ZServerEndpoint[GlobalEnv, Any] =
    // Each (metadata, spec) pair in the result becomes an output resource. An empty list is
    // returned as an empty JSON array, not as NotFound.
    listKind.withApiCaller[GlobalEnv](Some(publicPrefix))(apiCaller => { case (parent, extra) =>
      listKindLogic(apiCaller)(parent, extra)
        .mapC(makeOutputResource)
    })

  def getPublicEndpoint[
      GlobalEnv <: ServiceEnv & AuthenticationChecker & SegmentInterceptorService
  ]: List[ZServerEndpoint[GlobalEnv, Any]] =
    // The order is get, list, delete, apply, then create. Option.when yields None when no create
    // logic was given, so ++ adds zero or one element. Every endpoint is then tagged with the
    // kind's CLI tag for this version.
    List(
      publicGetKindEndpoint[GlobalEnv],
      publicListKindEndpoint[GlobalEnv],
      publicDeleteKindEndpoint[GlobalEnv],
      publicApplyKindEndpoint[GlobalEnv]
    ).++(Option.when(createLogicImplemented)(publicCreateKindEndpoint[GlobalEnv]))
      .map(_.tag(kind.cliTag(version)))

  def getInternalEndpoint[
      GlobalEnv <: ServiceEnv & AuthenticationChecker & SegmentInterceptorService
  ]: List[ZServerEndpoint[GlobalEnv, Any]] =
    // Same handlers as the public list, but withApiCaller gets no prefix and no CLI tag is added.
    // The lambdas repeat the public ones, so a behaviour change has to be made in both places for
    // the two lists to match.
    List(
      getKind.withApiCaller[GlobalEnv]()(apiCaller => { case (parent, name) =>
        getKindLogic(apiCaller)(parent, name)
          .someOrFail(notFoundError(name))
          .map(makeOutputResource)
      }),
      listKind.withApiCaller[GlobalEnv]()(apiCaller => { case (parent, extra) =>
        listKindLogic(apiCaller)(parent, extra)
          .mapC(makeOutputResource)
      }),
      deleteKind.withApiCaller[GlobalEnv]()(apiCaller => { case (parent, name) =>
        deleteKindLogic(apiCaller)(parent, name)
          .flatMap(reallyDeleted => ZIO.fail(notFoundError(name)).when(!reallyDeleted))
          .unit
      }),
      applyKind.withApiCaller[GlobalEnv]()(applyOrDryRunLogic)
    ).++(
      Option.when(createLogicImplemented)(createKind.withApiCaller[GlobalEnv]()(finalCreateKindLogic _)).toList
    )
end ApiV2Endpoints

/**
 * These adapters turn per-caller service logic into handlers whose argument tuples mirror the
 * endpoint inputs. Unit positions stand for inputs that carry no value and are discarded. Each
 * adapter only forwards arguments: the returned ZIO effect is not run here, and its error E
 * reaches the caller unchanged.
 *
 * The builders chain KindBuilder, then VersionBuilder, MetadataBuilder and SimpleBuilder, then
 * optionally parent and/or listExtra, and finish with serverLogic. The beta flag and the
 * permissions are carried across each step.
 */
object ApiV2Endpoints {
  // Input that reads nothing from the request
  private val unitQuery: EndpointInput[Unit] = extractFromRequest((_: ServerRequest) => ())

  /**
   * Starts the builder chain with beta off. KindBuilder, VersionBuilder and SimpleBuilder can
   * switch it with beta, and MetadataBuilder can with withBeta.
   */
  def kind(kind: ResourceKind): KindBuilder = new KindBuilder(kind, false)

  // Create functions
  def simpleCreateKind[Metadata, Spec, OutputMetadata, OutputSpec, ServiceEnv, E](
      createKindLogicFunc: ApiCaller => (Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (Unit, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    // For example, ((), m, s) becomes createKindLogicFunc(c)(m, s). The () pattern always matches
    // because Unit has a single value.
    c => { case ((), metadata, spec) => createKindLogicFunc(c)(metadata, spec) }

  /**
   * Same shape and body as simpleCreateKind. List extras add nothing to create's inputs, so the
   * leading position is still Unit.
   */
  def listExtraCreateKind[Metadata, Spec, OutputMetadata, OutputSpec, ServiceEnv, E](
      createKindLogicFunc: ApiCaller => (Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (Unit, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    c => { case ((), metadata, spec) => createKindLogicFunc(c)(metadata, spec) }

  /**
   * Parent-aware variants keep the parent as the first argument, so the lambda only re-tuples the
   * call: (p, m, s) goes to createKindLogicFunc(c)(p, m, s).
   */
  def parentListExtraCreateKind[Metadata, Spec, OutputMetadata, OutputSpec, Parent1, ServiceEnv, E](
      createKindLogicFunc: ApiCaller => (Parent1, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (Parent1, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    c => { case (parentName, metadata, spec) => createKindLogicFunc(c)(parentName, metadata, spec) }

  /**
   * Same re-tupling as parentListExtraCreateKind, with the parent passed first and unchanged.
   */
  def parentBuilderCreateKind[OutputMetadata, OutputSpec, Metadata, Spec, ParentName, ServiceEnv, E](
      createKindLogicFunc: ApiCaller => (
          ParentName,
          Metadata,
          Spec
      ) => zio.ZIO[ServiceEnv, E, OutputResource[OutputMetadata, OutputSpec]]
  ): ApiCaller => (ParentName, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    c => { case (parentName, metadata, spec) => createKindLogicFunc(c)(parentName, metadata, spec) }

  // Other functions
  def simpleGetKind[OutputMetadata, OutputSpec, Name, ServiceEnv, E](
      getKindLogic: ApiCaller => Name => zio.ZIO[ServiceEnv, E, OutputResource[OutputMetadata, OutputSpec]]
  ): ApiCaller => (Unit, Name) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    // For example, ((), n) calls getKindLogic(c)(n): the resource name is the only value passed
    // on.
    c => { case ((), name) => getKindLogic(c)(name) }

  def simpleListKind[OutputMetadata, OutputSpec, ServiceEnv, E](
      listKindLogic: ApiCaller => zio.ZIO[ServiceEnv, E, List[OutputResource[OutputMetadata, OutputSpec]]]
  ): ApiCaller => (Unit, Unit) => zio.ZIO[ServiceEnv, E, List[
    OutputResource[OutputMetadata, OutputSpec]
  ]] =
    // Both positions are Unit, one for the absent parent and one for the absent list extra, so the
    // logic receives only the caller.
    c => { case ((), ()) => listKindLogic(c) }

  def simpleDeleteKind[Name, ServiceEnv, E](
      deleteKindLogic: ApiCaller => Name => zio.ZIO[ServiceEnv, E, Unit]
  ): ApiCaller => (Unit, Name) => zio.ZIO[ServiceEnv, E, Unit] =
    // The leading () from the absent parent is dropped, and the name goes straight to the delete
    // logic.
    c => { case ((), input) => deleteKindLogic(c)(input) }

  def simpleApplyKind[OutputMetadata, OutputSpec, Metadata, Spec, ServiceEnv, E](
      applyKindLogic: ApiCaller => (Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (Unit, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    // Apply adapter: (Unit, metadata, spec) narrows to (metadata, spec). Whether apply or
    // dry-apply runs is decided by the dryMode flag in applyOrDryRunLogic.
    c => { case ((), metadata, spec) => applyKindLogic(c)(metadata, spec) }

  def simpleDryApplyKind[OutputMetadata, OutputSpec, Metadata, Spec, ServiceEnv, E](
      dryApplyKindLogic: ApiCaller => (Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (Unit, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    // Same narrowing as simpleApplyKind, applied to the dry-run logic.
    c => { case ((), metadata, spec) => dryApplyKindLogic(c)(metadata, spec) }

  def listExtraGetKind[OutputMetadata, OutputSpec, Name, ServiceEnv, E](
      getKindLogic: ApiCaller => Name => zio.ZIO[ServiceEnv, E, OutputResource[OutputMetadata, OutputSpec]]
  ): ApiCaller => (Unit, Name) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] = // extra list path (Unit) + path variable with name (Name)
    c => { case ((), name) => getKindLogic(c)(name) }

  def listExtraListKind[OutputMetadata, OutputSpec, ListInput, ServiceEnv, E](
      listKindLogic: ApiCaller => ListInput => zio.ZIO[ServiceEnv, E, List[
        OutputResource[OutputMetadata, OutputSpec]
      ]]
  ): ApiCaller => (Unit, ListInput) => zio.ZIO[ServiceEnv, E, List[
    OutputResource[OutputMetadata, OutputSpec]
  ]] = // extra list path (Unit) + query input (ListInput)
    // Unlike simpleListKind, the second position carries the list extra value, and it reaches the
    // logic unchanged.
    c => { case ((), listInput) => listKindLogic(c)(listInput) }

  def listExtraDeleteKind[Name, ServiceEnv, E](
      deleteKindLogic: ApiCaller => Name => zio.ZIO[ServiceEnv, E, Unit]
  ): ApiCaller => (Unit, Name) => zio.ZIO[ServiceEnv, E, Unit] = // extra list path (Unit) + path variable for name (Name)
    // Same narrowing as simpleDeleteKind; list extras never reach delete.
    c => { case ((), input) => deleteKindLogic(c)(input) }

  def listExtraApplyKind[OutputMetadata, OutputSpec, Metadata, Spec, ServiceEnv, E](
      applyKindLogic: ApiCaller => (Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (Unit, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] = // extra list path (Unit) + body (Metadata, Spec)
    // Identical narrowing to simpleApplyKind, since list extras only affect the list endpoint.
    c => { case ((), metadata, spec) => applyKindLogic(c)(metadata, spec) }

  def listExtraDryApplyKind[OutputMetadata, OutputSpec, Metadata, Spec, ServiceEnv, E](
      dryApplyKindLogic: ApiCaller => (Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (Unit, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] = // extra list path (Unit) + body (Metadata, Spec)
    // Identical narrowing to simpleDryApplyKind.
    c => { case ((), metadata, spec) => dryApplyKindLogic(c)(metadata, spec) }

  def parentListExtraGetKind[OutputMetadata, OutputSpec, Parent1, Name, ServiceEnv, E](
      getKindLogic: ApiCaller => (Parent1, Name) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (Parent1, Name) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] = // extra list parent path (Parent1) + path variable name (Name)
    // Parent and name both reach the logic; this adapter is a straight re-tupling of the pair.
    c => { case (parentName, name) => getKindLogic(c)(parentName, name) }

  def parentListExtraListKind[OutputMetadata, OutputSpec, Parent1, ListInput, ServiceEnv, E](
      listKindLogic: ApiCaller => (Parent1, ListInput) => zio.ZIO[ServiceEnv, E, List[
        OutputResource[OutputMetadata, OutputSpec]
      ]]
  ): ApiCaller => (Parent1, ListInput) => zio.ZIO[ServiceEnv, E, List[
    OutputResource[OutputMetadata, OutputSpec]
  ]] = // extra list parent path (Parent1) + query input (ListInput)
    // Both the parent and the list extra value reach the logic in that order.
    c => { case (parentName, listInput) => listKindLogic(c)(parentName, listInput) }

  def parentListExtraDeleteKind[Parent1, Name, ServiceEnv, E](
      deleteKindLogic: ApiCaller => (Parent1, Name) => zio.ZIO[ServiceEnv, E, Unit]
  ): ApiCaller => (Parent1, Name) => zio.ZIO[ServiceEnv, E, Unit] =
    // Forwards (parent, name) as is, so delete logic decides per parent which name to remove.
    c => { case (parentName, input) => deleteKindLogic(c)(parentName, input) }

  def parentListExtraApplyKind[OutputMetadata, OutputSpec, Parent1, Metadata, Spec, ServiceEnv, E](
      applyKindLogic: ApiCaller => (Parent1, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (Parent1, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] = // extra list parent path (Parent1) + body (Metadata, Spec)
    // Forwards parent, metadata and spec in the same order as the apply input tuple.
    c => { case (parentName, metadata, spec) => applyKindLogic(c)(parentName, metadata, spec) }

  def parentListExtraDryApplyKind[OutputMetadata, OutputSpec, Parent1, Metadata, Spec, ServiceEnv, E](
      dryApplyKindLogic: ApiCaller => (Parent1, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (Parent1, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    // Same forwarding as parentListExtraApplyKind, for the dry-run logic.
    c => { case (parentName, metadata, spec) => dryApplyKindLogic(c)(parentName, metadata, spec) }

  def parentBuilderGetKind[OutputMetadata, OutputSpec, ParentName, Name, ServiceEnv, E](
      getKindLogic: ApiCaller => (ParentName, Name) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (ParentName, Name) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    // Re-tuples (parentName, name) for the parent builder's get logic.
    c => { case (parentName, name) => getKindLogic(c)(parentName, name) }

  def parentBuilderListKind[OutputMetadata, OutputSpec, ParentName, ServiceEnv, E](
      listKindLogic: ApiCaller => ParentName => zio.ZIO[ServiceEnv, E, List[
        OutputResource[OutputMetadata, OutputSpec]
      ]]
  ): ApiCaller => (ParentName, Unit) => zio.ZIO[ServiceEnv, E, List[
    OutputResource[OutputMetadata, OutputSpec]
  ]] =
    // Parent builders without list extras carry a Unit second position. It is dropped here, so the
    // logic takes only the parent.
    c => { case (parentName, ()) => listKindLogic(c)(parentName) }

  def parentBuilderDeleteKind[ParentName, Name, ServiceEnv, E](
      deleteKindLogic: ApiCaller => (ParentName, Name) => zio.ZIO[ServiceEnv, E, Unit]
  ): ApiCaller => (ParentName, Name) => zio.ZIO[ServiceEnv, E, Unit] =
    // Forwards (parentName, name) unchanged to the delete logic.
    c => { case (parentName, input) => deleteKindLogic(c)(parentName, input) }

  def parentBuilderApplyKind[OutputMetadata, OutputSpec, ParentName, Metadata, Spec, ServiceEnv, E](
      applyKindLogic: ApiCaller => (ParentName, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (ParentName, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    // Forwards parent, metadata and spec unchanged to the apply logic.
    c => { case (parentName, metadata, spec) => applyKindLogic(c)(parentName, metadata, spec) }

  def parentBuilderDryApplyKind[OutputMetadata, OutputSpec, ParentName, Metadata, Spec, ServiceEnv, E](
      dryApplyKindLogic: ApiCaller => (ParentName, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (ParentName, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    // Forwards parent, metadata and spec unchanged to the dry-apply logic.
    c => { case (parentName, metadata, spec) => dryApplyKindLogic(c)(parentName, metadata, spec) }


  /**
   * First stage: holds the kind and the beta flag. version fixes the version type and needs its
   * circe Codec and tapir Schema in scope.
   */
  case class KindBuilder(kind: ResourceKind, beta: Boolean):
    def version[V <: Version: Codec: Schema](version: V): VersionBuilder[V] =
      new VersionBuilder(kind, version, beta)

    def beta(isBeta: Boolean): KindBuilder = copy(beta = isBeta)

  /**
   * Second stage: metadata fixes the metadata type from an example and carries kind, version and
   * beta forward.
   */
  case class VersionBuilder[V <: Version: Codec: Schema](kind: ResourceKind, version: V, beta: Boolean):
    def metadata[M: Codec: Schema](example: M): MetadataBuilder[V, M] =
      new MetadataBuilder(kind, version, example, beta)

    def beta(isBeta: Boolean): VersionBuilder[V] = copy(beta = isBeta)

  case class MetadataBuilder[V <: Version: Codec: Schema, M: Codec: Schema](
      kind: ResourceKind,
      version: V,
      metadataExample: M,
      beta: Boolean
  ):
    /**
     * Starts SimpleBuilder with output types equal to the input ones and a ResourceName example of
     * my- plus the kind's kebab-case, e.g. my-widget. Call outputMetadata, outputSpec or name
     * afterwards to change these.
     */
    def spec[S: Codec: Schema](example: S): SimpleBuilder[V, M, S, M, S, ResourceName] =
      SimpleBuilder(
        kind = kind,
        version = version,
        metadataExample = metadataExample,
        specExample = example,
        outputMetadataExample = metadataExample,
        outputSpecExample = example,
        exampleName = ResourceName.unsafe(s"my-${kind.kebabCase}"),
        beta = beta
      )

    def withBeta(isBeta: Boolean): MetadataBuilder[V, M] = copy(beta = isBeta)

  /**
   * Builder for a kind with no parent and no list extras. Permissions default to None and are
   * copied onto every endpoint definition once serverLogic runs.
   */
  case class SimpleBuilder[
      V <: Version: Codec: Schema,
      OutputMetadata: Codec: Schema,
      OutputSpec: Codec: Schema,
      Metadata: Codec: Schema,
      Spec: Codec: Schema,
      Name
  ](
      kind: ResourceKind,
      version: V,
      metadataExample: Metadata,
      specExample: Spec,
      outputMetadataExample: OutputMetadata,
      outputSpecExample: OutputSpec,
      exampleName: Name,
      requiredPlatformPermissions: Option[Set[PlatformPermission]] = None,
      beta: Boolean
  )(using sttp.tapir.Codec[String, Name, TextPlain]):

    /**
     * Each call replaces the permission set; it does not add to it.
     */
    def requirePermissions(permissions: Set[PlatformPermission]): SimpleBuilder[V, OutputMetadata, OutputSpec, Metadata, Spec, Name] =
      copy(requiredPlatformPermissions = Some(permissions))

    def beta(isBeta: Boolean): SimpleBuilder[V, OutputMetadata, OutputSpec, Metadata, Spec, Name] =
      copy(beta = isBeta)

    /**
     * Changes the Name type and example. A TextPlain codec for the new type must be in scope,
     * because it reads the name path segment.
     */
    def name[OtherName](example: OtherName)(using
        sttp.tapir.Codec[String, OtherName, TextPlain]
    ): SimpleBuilder[V, OutputMetadata, OutputSpec, Metadata, Spec, OtherName] =
      copy(exampleName = example)

    /**
     * Changes the output metadata type and example while the input types stay the same. This can
     * make the output schema differ from the input one, so it takes the Output name.
     */
    def outputMetadata[NewOutputMetadata: Codec: Schema](
        example: NewOutputMetadata
    ): SimpleBuilder[V, NewOutputMetadata, OutputSpec, Metadata, Spec, Name] =
      copy(outputMetadataExample = example)

    /**
     * Same as outputMetadata, for the output spec type and example.
     */
    def outputSpec[NewOutputSpec: Codec: Schema](
        example: NewOutputSpec
    ): SimpleBuilder[V, OutputMetadata, NewOutputSpec, Metadata, Spec, Name] =
      copy(outputSpecExample = example)

    def serverLogic[ServiceEnv](
        getKindLogic: ApiCaller => Name => ZIO[ServiceEnv, ErrorInfo, Option[(OutputMetadata, OutputSpec)]],
        listKindLogic: ApiCaller => ZIO[ServiceEnv, ErrorInfo, List[(OutputMetadata, OutputSpec)]],
        deleteKindLogic: ApiCaller => Name => ZIO[ServiceEnv, ErrorInfo, Boolean],
        applyKindLogic: ApiCaller => (Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, UpsertResult],
        dryApplyKindLogic: ApiCaller => (Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, UpsertResult],
        createKindLogic: Option[ApiCaller => (Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, Unit]] = None
    ): ApiV2Endpoints[OutputMetadata, OutputSpec, Metadata, Spec, Name, Unit, ServiceEnv, Unit, V] =
      // Fixes ParentName and ListInput to Unit and uses the kind's kebab-case as the single base
      // path segment. Each logic is wrapped to ignore those unit positions, e.g. a get request
      // reaches getKindLogic(caller)(name) through (_, name). Create stays None unless it is
      // given, which keeps create handlers out.
      new ApiV2Endpoints[OutputMetadata, OutputSpec, Metadata, Spec, Name, Unit, ServiceEnv, Unit, V](
        kind = kind,
        version = version,
        example = (metadataExample, specExample),
        outputExample = (outputMetadataExample, outputSpecExample),
        exampleName = exampleName,
        exampleParentName = (),
        kindBaseEndpoint = endpoint.in(kind.kebabCase),
        getKindLogic = caller => (_, name) => getKindLogic(caller)(name),
        listKindLogic = caller => (_, _) => listKindLogic(caller),
        deleteKindLogic = caller => (_, name) => deleteKindLogic(caller)(name),
        applyKindLogic = caller => (_, metadata, spec) => applyKindLogic(caller)(metadata, spec),
        dryApplyKindLogic = caller => (_, metadata, spec) => dryApplyKindLogic(caller)(metadata, spec),
        createKindLogic = createKindLogic.map(logic => caller => (_, metadata, spec) => logic(caller)(metadata, spec)),
        listExtraEndpointInput = unitQuery,
        listExtraEndpointInputExample = (),
        requiredPlatformPermissions = requiredPlatformPermissions,
        beta = beta
      )

    def parent[ParentName](
        kindBaseEndpoint: Endpoint[Unit, ParentName, Unit, Unit, Any],
        example: ParentName
    ): ParentBuilder[V, OutputMetadata, OutputSpec, Metadata, Spec, Name, ParentName] =
      // Switches to ParentBuilder with a caller-supplied base endpoint that must decode the parent
      // name; endpoint.in(kind.kebabCase) is not added on this path. Beta is carried over, but
      // ParentBuilder has no beta setter, so beta must be set before this call.
      ParentBuilder(
        kind,
        version,
        metadataExample,
        specExample,
        outputMetadataExample,
        outputSpecExample,
        exampleName,
        example,
        kindBaseEndpoint,
        requiredPlatformPermissions,
        beta
      )

    def listExtra[ListInput](
        listInput: EndpointInput[ListInput],
        listInputExample: ListInput
    ): ListExtraBuilder[V, OutputMetadata, OutputSpec, Metadata, Spec, Name, ListInput] =
      // Switches to ListExtraBuilder, adding an input read only by the list endpoint, plus its
      // example for the curl sample.
      ListExtraBuilder(
        kind,
        version,
        metadataExample,
        specExample,
        outputMetadataExample,
        outputSpecExample,
        exampleName,
        listInput,
        listInputExample,
        requiredPlatformPermissions,
        beta
      )

  /**
   * Builder with a parent and no list extras. It has no beta setter, so the beta flag comes from
   * earlier stages.
   */
  case class ParentBuilder[
      V <: Version: Codec: Schema,
      OutputMetadata: Codec: Schema,
      OutputSpec: Codec: Schema,
      Metadata: Codec: Schema,
      Spec: Codec: Schema,
      Name,
      ParentName
  ](
      kind: ResourceKind,
      version: V,
      metadataExample: Metadata,
      specExample: Spec,
      outputMetadataExample: OutputMetadata,
      outputSpecExample: OutputSpec,
      exampleName: Name,
      parentExampleName: ParentName,
      kindBaseEndpoint: Endpoint[Unit, ParentName, Unit, Unit, Any],
      requiredPlatformPermissions: Option[Set[PlatformPermission]] = None,
      beta: Boolean
  )(using sttp.tapir.Codec[String, Name, TextPlain]):

    def requirePermissions(
        permissions: Set[PlatformPermission]
    ): ParentBuilder[V, OutputMetadata, OutputSpec, Metadata, Spec, Name, ParentName] =
      copy(requiredPlatformPermissions = Some(permissions))

    def name[OtherName](exampleName: OtherName)(using
        sttp.tapir.Codec[String, OtherName, TextPlain]
    ): ParentBuilder[V, OutputMetadata, OutputSpec, Metadata, Spec, OtherName, ParentName] =
      copy(exampleName = exampleName)

    def serverLogic[ServiceEnv](
        getKindLogic: ApiCaller => (ParentName, Name) => ZIO[ServiceEnv, ErrorInfo, Option[(OutputMetadata, OutputSpec)]],
        listKindLogic: ApiCaller => ParentName => ZIO[ServiceEnv, ErrorInfo, List[(OutputMetadata, OutputSpec)]],
        deleteKindLogic: ApiCaller => (ParentName, Name) => ZIO[ServiceEnv, ErrorInfo, Boolean],
        applyKindLogic: ApiCaller => (ParentName, Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, UpsertResult],
        dryApplyKindLogic: ApiCaller => (ParentName, Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, UpsertResult],
        createKindLogic: Option[ApiCaller => (ParentName, Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, Unit]] = None
    ): ApiV2Endpoints[OutputMetadata, OutputSpec, Metadata, Spec, Name, ParentName, ServiceEnv, Unit, V] =
      // The logic functions already take the parent, so get, delete, apply, dry-apply and create
      // are passed through. Only list is wrapped, to ignore the Unit list input produced by
      // unitQuery.
      new ApiV2Endpoints[OutputMetadata, OutputSpec, Metadata, Spec, Name, ParentName, ServiceEnv, Unit, V](
        kind = kind,
        version = version,
        example = (metadataExample, specExample),
        outputExample = (outputMetadataExample, outputSpecExample),
        exampleName = exampleName,
        exampleParentName = parentExampleName,
        kindBaseEndpoint = kindBaseEndpoint,
        getKindLogic = caller => getKindLogic(caller),
        listKindLogic = caller => (parent, _) => listKindLogic(caller)(parent),
        deleteKindLogic = caller => deleteKindLogic(caller),
        applyKindLogic = caller => applyKindLogic(caller),
        dryApplyKindLogic = caller => dryApplyKindLogic(caller),
        createKindLogic = createKindLogic.map(logic => caller => logic(caller)),
        listExtraEndpointInput = unitQuery,
        listExtraEndpointInputExample = (),
        requiredPlatformPermissions = requiredPlatformPermissions,
        beta = beta
      )

    def listExtra[ListInput](
        listInput: EndpointInput[ListInput],
        listInputExample: ListInput
    ): ParentBuilderListExtra[V, OutputMetadata, OutputSpec, Metadata, Spec, Name, ParentName, ListInput] =
      // Adding list extras after a parent reaches the same ParentBuilderListExtra as
      // ListExtraBuilder.parent does, so the two calls can come in either order.
      ParentBuilderListExtra(
        kind,
        version,
        metadataExample,
        specExample,
        outputMetadataExample,
        outputSpecExample,
        exampleName,
        parentExampleName,
        kindBaseEndpoint,
        listInput,
        listInputExample,
        requiredPlatformPermissions,
        beta
      )

  /**
   * Builder with list extras and no parent. Like ParentBuilder, it has no beta setter.
   */
  case class ListExtraBuilder[
      V <: Version: Codec: Schema,
      OutputMetadata: Codec: Schema,
      OutputSpec: Codec: Schema,
      Metadata: Codec: Schema,
      Spec: Codec: Schema,
      Name,
      ListInput
  ](
      kind: ResourceKind,
      version: V,
      metadataExample: Metadata,
      specExample: Spec,
      outputMetadataExample: OutputMetadata,
      outputSpecExample: OutputSpec,
      exampleName: Name,
      listInput: EndpointInput[ListInput],
      listInputExample: ListInput,
      requiredPlatformPermissions: Option[Set[PlatformPermission]] = None,
      beta: Boolean
  )(using sttp.tapir.Codec[String, Name, TextPlain]):

    def requirePermissions(
        permissions: Set[PlatformPermission]
    ): ListExtraBuilder[V, OutputMetadata, OutputSpec, Metadata, Spec, Name, ListInput] =
      copy(requiredPlatformPermissions = Some(permissions))

    def name[OtherName](exampleName: OtherName)(using
        sttp.tapir.Codec[String, OtherName, TextPlain]
    ): ListExtraBuilder[V, OutputMetadata, OutputSpec, Metadata, Spec, OtherName, ListInput] =
      copy(exampleName = exampleName)

    def serverLogic[ServiceEnv](
        getKindLogic: ApiCaller => Name => ZIO[ServiceEnv, ErrorInfo, Option[(OutputMetadata, OutputSpec)]],
        listKindLogic: ApiCaller => ListInput => ZIO[ServiceEnv, ErrorInfo, List[(OutputMetadata, OutputSpec)]],
        deleteKindLogic: ApiCaller => Name => ZIO[ServiceEnv, ErrorInfo, Boolean],
        applyKindLogic: ApiCaller => (Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, UpsertResult],
        dryApplyKindLogic: ApiCaller => (Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, UpsertResult],
        createKindLogic: Option[ApiCaller => (Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, Unit]] = None
    ): ApiV2Endpoints[OutputMetadata, OutputSpec, Metadata, Spec, Name, Unit, ServiceEnv, ListInput, V] =
      // The parent is Unit and the base path is the kind's kebab-case segment, as in
      // SimpleBuilder. List logic receives the decoded extra input: (_, extra) goes to
      // listKindLogic(caller)(extra).
      new ApiV2Endpoints[OutputMetadata, OutputSpec, Metadata, Spec, Name, Unit, ServiceEnv, ListInput, V](
        kind = kind,
        version = version,
        example = (metadataExample, specExample),
        outputExample = (outputMetadataExample, outputSpecExample),
        exampleName = exampleName,
        exampleParentName = (),
        kindBaseEndpoint = endpoint.in(kind.kebabCase),
        getKindLogic = caller => (_, name) => getKindLogic(caller)(name),
        listKindLogic = caller => (_, extra) => listKindLogic(caller)(extra),
        deleteKindLogic = caller => (_, name) => deleteKindLogic(caller)(name),
        applyKindLogic = caller => (_, metadata, spec) => applyKindLogic(caller)(metadata, spec),
        dryApplyKindLogic = caller => (_, metadata, spec) => dryApplyKindLogic(caller)(metadata, spec),
        createKindLogic = createKindLogic.map(logic => caller => (_, metadata, spec) => logic(caller)(metadata, spec)),
        listExtraEndpointInput = listInput,
        listExtraEndpointInputExample = listInputExample,
        requiredPlatformPermissions = requiredPlatformPermissions,
        beta = beta
      )

    def parent[ParentName](
        kindBaseEndpoint: Endpoint[Unit, ParentName, Unit, Unit, Any],
        example: ParentName
    ): ParentBuilderListExtra[V, OutputMetadata, OutputSpec, Metadata, Spec, Name, ParentName, ListInput] =
      // Adds a parent after list extras, keeping listInput and its example.
      ParentBuilderListExtra(
        kind,
        version,
        metadataExample,
        specExample,
        outputMetadataExample,
        outputSpecExample,
        exampleName,
        example,
        kindBaseEndpoint,
        listInput,
        listInputExample,
        requiredPlatformPermissions,
        beta
      )

  /**
   * Final builder, with both a parent and list extras. Its logic signatures already match the
   * class's own, so serverLogic needs no adaptation.
   */
  case class ParentBuilderListExtra[
      V <: Version: Codec: Schema,
      OutputMetadata: Codec: Schema,
      OutputSpec: Codec: Schema,
      Metadata: Codec: Schema,
      Spec: Codec: Schema,
      Name,
      ParentName,
      ListInput
  ](
      kind: ResourceKind,
      version: V,
      metadataExample: Metadata,
      specExample: Spec,
      outputMetadataExample: OutputMetadata,
      outputSpecExample: OutputSpec,
      exampleName: Name,
      parentExampleName: ParentName,
      kindBaseEndpoint: Endpoint[Unit, ParentName, Unit, Unit, Any],
      listInput: EndpointInput[ListInput],
      listInputExample: ListInput,
      requiredPlatformPermissions: Option[Set[PlatformPermission]] = None,
      beta: Boolean
  )(using sttp.tapir.Codec[String, Name, TextPlain]):

    def requirePermissions(
        permissions: Set[PlatformPermission]
    ): ParentBuilderListExtra[V, OutputMetadata, OutputSpec, Metadata, Spec, Name, ParentName, ListInput] =
      copy(requiredPlatformPermissions = Some(permissions))

    def name[OtherName](exampleName: OtherName)(using
        sttp.tapir.Codec[String, OtherName, TextPlain]
    ): ParentBuilderListExtra[V, OutputMetadata, OutputSpec, Metadata, Spec, OtherName, ParentName, ListInput] =
      copy(exampleName = exampleName)

    def serverLogic[ServiceEnv](
        getKindLogic: ApiCaller => (ParentName, Name) => ZIO[ServiceEnv, ErrorInfo, Option[(OutputMetadata, OutputSpec)]],
        listKindLogic: ApiCaller => (ParentName, ListInput) => ZIO[ServiceEnv, ErrorInfo, List[(OutputMetadata, OutputSpec)]],
        deleteKindLogic: ApiCaller => (ParentName, Name) => ZIO[ServiceEnv, ErrorInfo, Boolean],
        applyKindLogic: ApiCaller => (ParentName, Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, UpsertResult],
        dryApplyKindLogic: ApiCaller => (ParentName, Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, UpsertResult],
        createKindLogic: Option[ApiCaller => (ParentName, Metadata, Spec) => ZIO[ServiceEnv, ErrorInfo, Unit]] = None
    ): ApiV2Endpoints[OutputMetadata, OutputSpec, Metadata, Spec, Name, ParentName, ServiceEnv, ListInput, V] =
      // Each function is forwarded as is; caller => f(caller) produces the same function value,
      // and the arguments it receives are unchanged.
      new ApiV2Endpoints[OutputMetadata, OutputSpec, Metadata, Spec, Name, ParentName, ServiceEnv, ListInput, V](
        kind = kind,
        version = version,
        example = (metadataExample, specExample),
        outputExample = (outputMetadataExample, outputSpecExample),
        exampleName = exampleName,
        exampleParentName = parentExampleName,
        kindBaseEndpoint = kindBaseEndpoint,
        getKindLogic = caller => getKindLogic(caller),
        listKindLogic = caller => listKindLogic(caller),
        deleteKindLogic = caller => deleteKindLogic(caller),
        applyKindLogic = caller => applyKindLogic(caller),
        dryApplyKindLogic = caller => dryApplyKindLogic(caller),
        createKindLogic = createKindLogic.map(logic => caller => logic(caller)),
        listExtraEndpointInput = listInput,
        listExtraEndpointInputExample = listInputExample,
        requiredPlatformPermissions = requiredPlatformPermissions,
        beta = beta
      )
}
