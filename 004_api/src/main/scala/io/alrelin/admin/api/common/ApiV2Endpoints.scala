package io.alrelin.admin.api.common

import io.alrelin.core.domain.auth.ApiCaller
import sttp.tapir.model.ServerRequest
import sttp.tapir.{extractFromRequest, EndpointInput}

/**
 * These adapters turn per-caller service logic into handlers whose argument tuples mirror the
 * endpoint inputs. Unit positions stand for inputs that carry no value and are discarded. Each
 * adapter only forwards arguments: the returned ZIO effect is not run here, and its error E
 * reaches the caller unchanged.
 */
object ApiV2Endpoints {
  // Input that reads nothing from the request
  private val unitQuery: EndpointInput[Unit] = extractFromRequest((_: ServerRequest) => ())

  /**
   * Every builder started here begins with its second argument set to false.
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
    // The match on () can never fail because Unit has a single value. The Unit slot must still be
    // kept, because the handler's arity has to equal the number of inputs the endpoint declares.
    c => { case ((), metadata, spec) => createKindLogicFunc(c)(metadata, spec) }

  def listExtraCreateKind[Metadata, Spec, OutputMetadata, OutputSpec, ServiceEnv, E](
      createKindLogicFunc: ApiCaller => (Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (Unit, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    // This matches simpleCreateKind, but here the discarded Unit is the extra list path segment.
    c => { case ((), metadata, spec) => createKindLogicFunc(c)(metadata, spec) }

  def parentListExtraCreateKind[Metadata, Spec, OutputMetadata, OutputSpec, Parent1, ServiceEnv, E](
      createKindLogicFunc: ApiCaller => (Parent1, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
        OutputMetadata,
        OutputSpec
      ]]
  ): ApiCaller => (Parent1, Metadata, Spec) => zio.ZIO[ServiceEnv, E, OutputResource[
    OutputMetadata,
    OutputSpec
  ]] =
    // The parent argument is passed first to the logic, matching the order in which the endpoint
    // declares its inputs.
    c => { case (parentName, metadata, spec) => createKindLogicFunc(c)(parentName, metadata, spec) }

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
    // createKindLogicFunc(c) and its counterparts are applied inside the case, so any work done
    // when applying the caller repeats on every request.
    c => { case ((), name) => getKindLogic(c)(name) }

  def simpleListKind[OutputMetadata, OutputSpec, ServiceEnv, E](
      listKindLogic: ApiCaller => zio.ZIO[ServiceEnv, E, List[OutputResource[OutputMetadata, OutputSpec]]]
  ): ApiCaller => (Unit, Unit) => zio.ZIO[ServiceEnv, E, List[
    OutputResource[OutputMetadata, OutputSpec]
  ]] =
    // Both slots are Unit, so the list logic receives nothing but the caller. For example, a
    // request with no path or query input produces the arguments ((), ()).
    c => { case ((), ()) => listKindLogic(c) }

  def simpleDeleteKind[Name, ServiceEnv, E](
      deleteKindLogic: ApiCaller => Name => zio.ZIO[ServiceEnv, E, Unit]
  ): ApiCaller => (Unit, Name) => zio.ZIO[ServiceEnv, E, Unit] =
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
    // This has the same shape as simpleDryApplyKind. Whether the request persists or only previews
    // depends entirely on the logic function passed in, never on this adapter.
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
    // The dry-run behaviour comes only from dryApplyKindLogic. Passing the apply logic here would
    // make a dry-run route persist changes.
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
    // Unlike simpleListKind, the query input is forwarded, so ListInput must match exactly what
    // the endpoint decodes.
    c => { case ((), listInput) => listKindLogic(c)(listInput) }

  def listExtraDeleteKind[Name, ServiceEnv, E](
      deleteKindLogic: ApiCaller => Name => zio.ZIO[ServiceEnv, E, Unit]
  ): ApiCaller => (Unit, Name) => zio.ZIO[ServiceEnv, E, Unit] = // extra list path (Unit) + path variable for name (Name)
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
    // Parent1 and Name can be the same type, such as two strings, so the compiler cannot catch a
    // swap. The tuple must keep the endpoint's input order, with the parent first and the name
    // second, or a parent would be looked up as the child's name.
    c => { case (parentName, name) => getKindLogic(c)(parentName, name) }

  def parentListExtraListKind[OutputMetadata, OutputSpec, Parent1, ListInput, ServiceEnv, E](
      listKindLogic: ApiCaller => (Parent1, ListInput) => zio.ZIO[ServiceEnv, E, List[
        OutputResource[OutputMetadata, OutputSpec]
      ]]
  ): ApiCaller => (Parent1, ListInput) => zio.ZIO[ServiceEnv, E, List[
    OutputResource[OutputMetadata, OutputSpec]
  ]] = // extra list parent path (Parent1) + query input (ListInput)
    c => { case (parentName, listInput) => listKindLogic(c)(parentName, listInput) }

  def parentListExtraDeleteKind[Parent1, Name, ServiceEnv, E](
      deleteKindLogic: ApiCaller => (Parent1, Name) => zio.ZIO[ServiceEnv, E, Unit]
  ): ApiCaller => (Parent1, Name) => zio.ZIO[ServiceEnv, E, Unit] =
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
    c => { case (parentName, name) => getKindLogic(c)(parentName, name) }

  def parentBuilderListKind[OutputMetadata, OutputSpec, ParentName, ServiceEnv, E](
      listKindLogic: ApiCaller => ParentName => zio.ZIO[ServiceEnv, E, List[
        OutputResource[OutputMetadata, OutputSpec]
      ]]
  ): ApiCaller => (ParentName, Unit) => zio.ZIO[ServiceEnv, E, List[
    OutputResource[OutputMetadata, OutputSpec]
  ]] =
    // Only the parent reaches the logic, and the trailing Unit is dropped, so a parent list cannot
    // take query filters through this adapter.
    c => { case (parentName, ()) => listKindLogic(c)(parentName) }

  def parentBuilderDeleteKind[ParentName, Name, ServiceEnv, E](
      deleteKindLogic: ApiCaller => (ParentName, Name) => zio.ZIO[ServiceEnv, E, Unit]
  ): ApiCaller => (ParentName, Name) => zio.ZIO[ServiceEnv, E, Unit] =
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
    c => { case (parentName, metadata, spec) => dryApplyKindLogic(c)(parentName, metadata, spec) }
}
