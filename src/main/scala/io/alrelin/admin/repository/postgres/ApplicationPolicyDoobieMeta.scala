/*
 * Gives doobie the column mappings for policy rows: ApplicationPolicyKind is stored as its entry
 * name in a text column, and a list of PolicyConstraint values is stored as a jsonb array. For the
 * constraints, an Avro SchemaFor and Decoder are put together by hand from magnolia CaseClass and
 * SealedTrait descriptions of the four records Range, OneOf, NoneOf and Match, and the Encoder is
 * derived. CirceCodecFromAvro turns these into circe codecs, and the jsonb Get and Put wrap those
 * codecs. A read runs jsonb, then the circe list decoder, then the Avro-shaped decoder for each
 * element; a write runs the same steps in reverse. The vals in PolicyConstraintCodec are
 * initialised top to bottom, so each codec has to stay below the vals it reads.
 */
package io.alrelin.admin.repository.postgres

import doobie.{Get, Put}
import io.alrelin.core.domain.selfserve.policy.ApplicationPolicyKind
import io.alrelin.core.domain.selfserve.policy.PolicyConstraint
import com.sksamuel.avro4s.SchemaFor
import com.sksamuel.avro4s.Decoder
import com.sksamuel.avro4s.Encoder
import doobie.postgres.circe.jsonb.implicits.{jsonbGet, jsonbPut}
import io.alrelin.avro.CirceCodecFromAvro
import io.circe.{Decoder => JsonDecoder, Encoder => JsonEncoder}
import magnolia1.{CallByNeed, CaseClass}
import magnolia1.SealedTrait
import magnolia1.TypeInfo

/**
 * Importing this object's members brings the two kind mappings into scope, but not the constraint
 * mappings. Those live in the nested PolicyConstraintCodec and need their own import.
 */
object ApplicationPolicyDoobieMeta {
  /**
   * Writes entryName, not the Scala name of the case. The read below matches names without regard
   * to case, so a value written here always reads back.
   */
  implicit val putPolicyKind: Put[ApplicationPolicyKind] = Put[String].contramap(_.entryName)

  /**
   * withNameInsensitive matches text that differs only in letter case, so "x" and "X" give the
   * same kind. An unknown name throws rather than giving a Left, so an unexpected stored value
   * fails the row read with an exception.
   */
  implicit val getPolicyKind: Get[ApplicationPolicyKind] = Get[String].map(ApplicationPolicyKind.withNameInsensitive)

  /**
   * The private helpers below only feed the implicit schemaFor and decoder near the end of this
   * object. Each record gets a method that lists its fields as magnolia Params and joins them.
   * Each field gets a typeclass method, a default lookup and a cast. Each subtype also gets a pair
   * of type test and cast functions for the SealedTrait.
   */
  object PolicyConstraintCodec {

    /**
     * Looks up label in defaults and runs the stored thunk. A missing label or a None entry gives
     * None, and a value that is neither Long nor null is dropped by unsafeCast30.
     */
    private def anonfun85(defaults: Map[String, Option[() => Any]], label: String): Option[Long] =
      defaults.get(label).flatten.flatMap(d => unsafeCast30(d()))

    private def unsafeCast30(any: Any): Option[Long] = {
      // A null passes the test and is then unboxed to Long, which gives 0L. So a thunk that
      // returns null yields Some(0L), a boxed 5L yields Some(5L), and a String yields None.
      Option.when(any == null || any.isInstanceOf[Long])(any.asInstanceOf[Long])
    }

    /**
     * Subtype test for Range. A null x gives false.
     */
    private def isRangeForSchema(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.Range]

    /**
     * Only valid after isRangeForSchema has returned true for the same value. Any other non-null subtype
     * throws ClassCastException here.
     */
    private def asRangeForSchema(x: PolicyConstraint): PolicyConstraint.Range =
      x.asInstanceOf[PolicyConstraint.Range]

    // Avro schema of PolicyConstraint.OneOf
    private def oneOfSchemaFor(): SchemaFor[PolicyConstraint.OneOf] =
      {
        // Builds the Avro record schema for OneOf from three Params: path at index 0, required at
        // 1 and values at 2. These are wrapped in a ProductCaseClass, and SchemaFor.join turns
        // that into one record whose fields follow the order of params.
        val product: _root_.scala.deriving.Mirror.ProductOf[PolicyConstraint.OneOf] =
          PolicyConstraint.OneOf
        // No field carries annotations, so no annotation-driven rename or other field tweak
        // applies. Each field appears in the schema under its label exactly as given to
        // paramFromMaps.
        val annotations: Map[String, List[Any]] =
          Map
            .empty[String, List[Any]]
        // Every key maps to Nil. paramFromMaps reads missing keys as Nil too, so this map has the
        // same effect as an empty one.
        val inheritedAnnotations: Map[String, List[Any]] =
          List(
            "path" -> Nil,
            "values" -> Nil,
            "required" -> Nil
          )
            .toMap[String, List[Any]]
        val typeAnnotations: Map[String, List[Any]] = Map.empty[String, List[Any]]
        // All false: none of the three fields is a varargs parameter.
        val repeated: Map[String, Boolean] =
          List(
            "path" -> false,
            "required" -> false,
            "values" -> false
          )
            .toMap[String, Boolean]
        // Every entry is None. oneOf*SchemaDefault therefore returns None for each field, and no
        // field of the OneOf record has a default value to put in the schema.
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "values" -> None
          )
            .toMap[String, Option[() => Any]]
        // CallByNeed holds oneOfPathSchemaFor unevaluated until the join reads the field's
        // typeclass, and then keeps the result. The default goes through withValueEvaluator, so it
        // is computed from the defaults map and not stored as a plain value.
        val param = paramFromMaps[SchemaFor, PolicyConstraint.OneOf, String](
          "path",
          _root_.magnolia1.CallByNeed[SchemaFor[String]](
            oneOfPathSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              oneOfPathSchemaDefault(defaults, "path")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          0
        )
        // The required flag is a Scala Boolean, so the field's schema is the Avro boolean type
        // taken from oneOfRequiredSchemaFor.
        val param1 = paramFromMaps[SchemaFor, PolicyConstraint.OneOf, Boolean](
          "required",
          _root_.magnolia1.CallByNeed[SchemaFor[Boolean]](
            oneOfRequiredSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              oneOfRequiredSchemaDefault(defaults, "required")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          1
        )
        // values is a List[String], so its schema comes from oneOfValuesSchemaFor as an Avro array
        // whose items are strings. An empty list is still a valid array value.
        val param2 = paramFromMaps[SchemaFor, PolicyConstraint.OneOf, List[String]](
          "values",
          _root_.magnolia1.CallByNeed[SchemaFor[List[String]]](
            oneOfValuesSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              oneOfValuesSchemaDefault(defaults, "values")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          2
        )
        // The position in this IArray and the idx passed to paramFromMaps must stay in step (path
        // 0, required 1, values 2). Moving an entry without changing its index puts the Param at a
        // position that disagrees with its own index.
        val params = IArray(param, param1, param2)
        // TypeInfo has owner PolicyConstraint and short name OneOf, so the full name is
        // "io.alrelin.core.domain.selfserve.policy.PolicyConstraint.OneOf". Moving or renaming
        // the type means updating these strings. The two false flags mark it as neither an object
        // nor a value class. The three empty arrays mean there are no class-level annotations.
        _root_.com.sksamuel.avro4s.SchemaFor.join[PolicyConstraint.OneOf](
          new _root_.magnolia1.CaseClassDerivation.ProductCaseClass[SchemaFor, PolicyConstraint.OneOf](
            _root_.magnolia1.TypeInfo(
              "io.alrelin.core.domain.selfserve.policy.PolicyConstraint",
              "OneOf",
              List()
            ),
            false,
            false,
            params,
            IArray[Any](),
            IArray[Any](),
            IArray[Any](),
            product
          )
        )
      }
    /**
     * The field's schema is the plain Avro string from avro4s. It is the same for path in every
     * record, so all four records agree on the type of path.
     */
    private def oneOfPathSchemaFor(): SchemaFor[String] =
      SchemaFor.StringSchemaFor
    /**
     * Has the same shape as every *Default helper here. A missing label or a None entry gives
     * None; otherwise the thunk runs and the cast helper decides whether the value is kept.
     */
    private def oneOfPathSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => castOneOfPathSchemaDefault(d()))
    private def castOneOfPathSchemaDefault(any: Any): Option[String] = {
      // A null passes the test, and the cast leaves it as null, so a thunk returning null yields
      // Some(null), not None.
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }
    /**
     * The avro4s given instance for Boolean, used for the required field.
     */
    private def oneOfRequiredSchemaFor(): SchemaFor[Boolean] =
      SchemaFor.given_SchemaFor_Boolean
    private def oneOfRequiredSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => castOneOfRequiredSchemaDefault(d()))
    private def castOneOfRequiredSchemaDefault(any: Any): Option[Boolean] = {
      // Unboxing null to Boolean gives false, so a thunk that returns null yields Some(false).
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }
    private def oneOfValuesSchemaFor(): SchemaFor[List[String]] =
      // The list schema is built from the string schema passed with using, which gives an array of
      // strings.
      SchemaFor.given_SchemaFor_List(using SchemaFor.StringSchemaFor)
    private def oneOfValuesSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[List[String]] =
      defaults.get(label).flatten.flatMap(d => castOneOfValuesSchemaDefault(d()))
    private def castOneOfValuesSchemaDefault(any: Any): Option[List[String]] = {
      // Only the outer List is tested, because element types are erased at run time. A list of
      // numbers would pass this test and be cast to List[String] without complaint.
      Option.when(any == null || any.isInstanceOf[List[?]])(any.asInstanceOf[List[String]])
    }
    /**
     * Same subtype test as isRangeForSchema, for OneOf. Null gives false.
     */
    private def isOneOfForSchema(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.OneOf]
    /**
     * Only valid after isOneOfForSchema has returned true for the same value.
     */
    private def asOneOfForSchema(x: PolicyConstraint): PolicyConstraint.OneOf =
      x.asInstanceOf[PolicyConstraint.OneOf]
    // Avro schema of PolicyConstraint.NoneOf
    private def noneOfSchemaFor(): SchemaFor[PolicyConstraint.NoneOf] =
      {
        // Same three fields and types as OneOf. In the union, only the record name NoneOf tells
        // the two branches apart, so keeping the TypeInfo short name distinct is what separates
        // them.
        val product: _root_.scala.deriving.Mirror.ProductOf[PolicyConstraint.NoneOf] =
          PolicyConstraint.NoneOf
        val annotations: Map[String, List[Any]] =
          Map
            .empty[String, List[Any]]
        val inheritedAnnotations: Map[String, List[Any]] =
          List(
            "path" -> Nil,
            "values" -> Nil,
            "required" -> Nil
          )
            .toMap[String, List[Any]]
        val typeAnnotations: Map[String, List[Any]] = Map.empty[String, List[Any]]
        val repeated: Map[String, Boolean] =
          List(
            "path" -> false,
            "required" -> false,
            "values" -> false
          )
            .toMap[String, Boolean]
        // All None, as for OneOf. No NoneOf field gets a schema default.
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "values" -> None
          )
            .toMap[String, Option[() => Any]]
        // Index 0, in the same position as path in OneOf and Match.
        val param = paramFromMaps[SchemaFor, PolicyConstraint.NoneOf, String](
          "path",
          _root_.magnolia1.CallByNeed[SchemaFor[String]](
            noneOfPathSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              noneOfPathSchemaDefault(defaults, "path")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          0
        )
        val param1 = paramFromMaps[SchemaFor, PolicyConstraint.NoneOf, Boolean](
          "required",
          _root_.magnolia1.CallByNeed[SchemaFor[Boolean]](
            noneOfRequiredSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              noneOfRequiredSchemaDefault(defaults, "required")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          1
        )
        // An array of strings, read through noneOfValuesSchemaFor. Its Param index is 2, like
        // values in OneOf.
        val param2 = paramFromMaps[SchemaFor, PolicyConstraint.NoneOf, List[String]](
          "values",
          _root_.magnolia1.CallByNeed[SchemaFor[List[String]]](
            noneOfValuesSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              noneOfValuesSchemaDefault(defaults, "values")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          2
        )
        val params = IArray(param, param1, param2)
        // The owner in TypeInfo is the PolicyConstraint type, so the record's full name ends in
        // PolicyConstraint.NoneOf. The sort in schemaFor and decoder compares that full name.
        _root_.com.sksamuel.avro4s.SchemaFor.join[PolicyConstraint.NoneOf](
          new _root_.magnolia1.CaseClassDerivation.ProductCaseClass[SchemaFor, PolicyConstraint.NoneOf](
            _root_.magnolia1.TypeInfo(
              "io.alrelin.core.domain.selfserve.policy.PolicyConstraint",
              "NoneOf",
              List()
            ),
            false,
            false,
            params,
            IArray[Any](),
            IArray[Any](),
            IArray[Any](),
            product
          )
        )
      }
    /**
     * The plain string schema. Each record has its own copy of this helper, but they all return
     * the same instance.
     */
    private def noneOfPathSchemaFor(): SchemaFor[String] =
      SchemaFor.StringSchemaFor
    /**
     * defaults holds None for path, so this returns None.
     */
    private def noneOfPathSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => castNoneOfPathSchemaDefault(d()))
    private def castNoneOfPathSchemaDefault(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }
    private def noneOfRequiredSchemaFor(): SchemaFor[Boolean] =
      SchemaFor.given_SchemaFor_Boolean
    private def noneOfRequiredSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => castNoneOfRequiredSchemaDefault(d()))
    private def castNoneOfRequiredSchemaDefault(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }
    private def noneOfValuesSchemaFor(): SchemaFor[List[String]] =
      SchemaFor.given_SchemaFor_List(using SchemaFor.StringSchemaFor)
    private def noneOfValuesSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[List[String]] =
      defaults.get(label).flatten.flatMap(d => castNoneOfValuesSchemaDefault(d()))
    private def castNoneOfValuesSchemaDefault(any: Any): Option[List[String]] = {
      Option.when(any == null || any.isInstanceOf[List[?]])(any.asInstanceOf[List[String]])
    }
    /**
     * Type test for NoneOf used in the schema SealedTrait. A null gives false, so no subtype
     * claims a null value.
     */
    private def isNoneOfForSchema(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.NoneOf]
    /**
     * Cast that is valid only after isNoneOfForSchema is true for the same value. Any other
     * non-null subtype throws ClassCastException here.
     */
    private def asNoneOfForSchema(x: PolicyConstraint): PolicyConstraint.NoneOf =
      x.asInstanceOf[PolicyConstraint.NoneOf]
    // Avro schema of PolicyConstraint.Match
    private def matchSchemaFor(): SchemaFor[PolicyConstraint.Match] =
      {
        // Builds the Avro record for Match from path (0), required (1) and regex (2). The regex is
        // stored as a plain string; nothing here compiles or checks the pattern.
        val product: _root_.scala.deriving.Mirror.ProductOf[PolicyConstraint.Match] =
          PolicyConstraint.Match
        val annotations: Map[String, List[Any]] =
          Map
            .empty[String, List[Any]]
        // This map lists the keys in a different order from params. That does not matter, because
        // paramFromMaps reads it by label.
        val inheritedAnnotations: Map[String, List[Any]] =
          List(
            "regex" -> Nil,
            "path" -> Nil,
            "required" -> Nil
          )
            .toMap[String, List[Any]]
        val typeAnnotations: Map[String, List[Any]] = Map.empty[String, List[Any]]
        val repeated: Map[String, Boolean] =
          List(
            "path" -> false,
            "required" -> false,
            "regex" -> false
          )
            .toMap[String, Boolean]
        // All None: no Match field has a default.
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "regex" -> None
          )
            .toMap[String, Option[() => Any]]
        val param = paramFromMaps[SchemaFor, PolicyConstraint.Match, String](
          "path",
          _root_.magnolia1.CallByNeed[SchemaFor[String]](
            matchPathSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              matchPathSchemaDefault(defaults, "path")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          0
        )
        val param1 = paramFromMaps[SchemaFor, PolicyConstraint.Match, Boolean](
          "required",
          _root_.magnolia1.CallByNeed[SchemaFor[Boolean]](
            matchRequiredSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              matchRequiredSchemaDefault(defaults, "required")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          1
        )
        // The third field is regex, a String, at index 2. That is where OneOf and NoneOf put
        // values.
        val param2 = paramFromMaps[SchemaFor, PolicyConstraint.Match, String](
          "regex",
          _root_.magnolia1.CallByNeed[SchemaFor[String]](
            matchRegexSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              matchRegexSchemaDefault(defaults, "regex")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          2
        )
        val params = IArray(param, param1, param2)
        // Joins the three Params into the Match record named PolicyConstraint.Match under the
        // shared owner.
        _root_.com.sksamuel.avro4s.SchemaFor.join[PolicyConstraint.Match](
          new _root_.magnolia1.CaseClassDerivation.ProductCaseClass[SchemaFor, PolicyConstraint.Match](
            _root_.magnolia1.TypeInfo(
              "io.alrelin.core.domain.selfserve.policy.PolicyConstraint",
              "Match",
              List()
            ),
            false,
            false,
            params,
            IArray[Any](),
            IArray[Any](),
            IArray[Any](),
            product
          )
        )
      }
    private def matchPathSchemaFor(): SchemaFor[String] =
      SchemaFor.StringSchemaFor
    private def matchPathSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => castMatchPathSchemaDefault(d()))
    private def castMatchPathSchemaDefault(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }
    private def matchRequiredSchemaFor(): SchemaFor[Boolean] =
      SchemaFor.given_SchemaFor_Boolean
    private def matchRequiredSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => castMatchRequiredSchemaDefault(d()))
    private def castMatchRequiredSchemaDefault(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }
    /**
     * The regex field uses the same string schema as path.
     */
    private def matchRegexSchemaFor(): SchemaFor[String] =
      SchemaFor.StringSchemaFor
    private def matchRegexSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => castMatchRegexSchemaDefault(d()))
    private def castMatchRegexSchemaDefault(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }
    /**
     * Type test for Match on the schema side. A null gives false.
     */
    private def isMatchForSchema(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.Match]
    /**
     * Cast that is valid only after isMatchForSchema has returned true for the same value.
     */
    private def asMatchForSchema(x: PolicyConstraint): PolicyConstraint.Match =
      x.asInstanceOf[PolicyConstraint.Match]
    /**
     * The key for distinctBy in schemaFor. TypeInfo is compared by value, so two subtypes with the
     * same owner, short name and type parameters would collapse to the first one listed. The four
     * shown names are distinct, so none is removed.
     */
    private def schemaSubtypeInfo(subtype: SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]): TypeInfo =
      subtype.typeInfo
    /**
     * Full name of the subtype, for example
     * "io.alrelin.core.domain.selfserve.policy.PolicyConstraint.Match" for Match. It is owner
     * plus "." plus short name.
     */
    private def schemaSubtypeFullName(subtype: SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]): String =
      subtype.typeInfo.full
    /**
     * Gives the same TypeInfo as schemaSubtypeInfo.
     */
    private def initAnonfun21(subtype: SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]): TypeInfo =
      subtype.typeInfo
    /**
     * Gives the same full name as schemaSubtypeFullName, owner plus "." plus short name.
     */
    private def initAnonfun22(subtype: SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]): String =
      subtype.typeInfo.full
    private def initAnonfun23(subtype: SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]): TypeInfo =
      subtype.typeInfo
    private def initAnonfun24(subtype: SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]): String =
      subtype.typeInfo.full
    private def initAnonfun25(subtype: SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]): TypeInfo =
      subtype.typeInfo
    private def initAnonfun26(subtype: SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]): String =
      subtype.typeInfo.full
    // Avro decoder of PolicyConstraint.Range
    private def rangeDecoder(): Decoder[PolicyConstraint.Range] =
      {
        // Builds the Avro Decoder for Range from four Params: path (0), required (1), min (2) and
        // max (3). The labels match those in rangeSchemaFor, so the decoder reads the same fields
        // the schema declares.
        val product: deriving.Mirror.ProductOf[PolicyConstraint.Range] =
          PolicyConstraint.Range
        val annotations: Map[String, List[Any]] =
          Map
            .empty[String, List[Any]]
        // Every key maps to Nil, so no field has inherited annotations.
        val inheritedAnnotations: Map[String, List[Any]] =
          List(
            "path" -> Nil,
            "min" -> Nil,
            "max" -> Nil,
            "required" -> Nil
          ).toMap[String, List[Any]]
        val typeAnnotations: Map[String, List[Any]] = Map.empty[String, List[Any]]
        // All false: Range has no varargs field.
        val repeated: Map[String, Boolean] =
          List(
            "path" -> false,
            "required" -> false,
            "min" -> false,
            "max" -> false
          ).toMap[String, Boolean]
        // All None, so no field can fall back to a default while decoding.
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "min" -> None,
            "max" -> None
          ).toMap[String, Option[() => Any]]
        // The path string is read through rangePathDecoder, which CallByNeed holds until first
        // use.
        val param =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Range,
            String
          ](
            "path",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[String]
            ](rangePathDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                rangePathDecoderDefault(defaults, "path")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            0
          )
        // required is read as an Avro boolean.
        val param1 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Range,
            Boolean
          ](
            "required",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[Boolean]
            ](rangeRequiredDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                rangeRequiredDecoderDefault(defaults, "required")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            1
          )
        // min is read as a Long through the avro4s Long decoder.
        val param2 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Range,
            Long
          ](
            "min",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[Long]
            ](rangeMinDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                rangeMinDecoderDefault(defaults, "min")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            2
          )
        // max is also read as a Long. This decoder does not compare it with min, so a stored
        // record with min above max decodes as it is.
        val param3 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Range,
            Long
          ](
            "max",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[Long]
            ](rangeMaxDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                rangeMaxDecoderDefault(defaults, "max")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            3
          )
        // Four entries for Range, against three for the other records. The order path, required,
        // min, max must stay in step with the idx values given above.
        val params = IArray(param, param1, param2, param3)
        // Decoder.join turns the four field decoders into one Decoder for the Range record, using
        // the Range Mirror held in product.
        com.sksamuel.avro4s.Decoder.join[PolicyConstraint.Range](
          new magnolia1.CaseClassDerivation.ProductCaseClass[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Range
          ](
            magnolia1.TypeInfo(
              "io.alrelin.core.domain.selfserve.policy.PolicyConstraint",
              "Range",
              List()
            ),
            false,
            false,
            params,
            IArray[Any](),
            IArray[Any](),
            IArray[Any](),
            product
          )
        )
      }
    /**
     * The avro4s given String decoder.
     */
    private def rangePathDecoder(): Decoder[String] =
      Decoder.given_Decoder_String
    private def rangePathDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => castRangePathDecoderDefault(d()))
    private def castRangePathDecoderDefault(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }
    /**
     * The avro4s given Boolean decoder.
     */
    private def rangeRequiredDecoder(): Decoder[Boolean] =
      Decoder.given_Decoder_Boolean
    private def rangeRequiredDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => castRangeRequiredDecoderDefault(d()))
    private def castRangeRequiredDecoderDefault(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }
    private def rangeMinDecoder(): Decoder[Long] =
      Decoder.given_Decoder_Long
    /**
     * defaults has None under "min", so this returns None. A thunk returning null would give
     * Some(0L) through castRangeMinDecoderDefault, since null unboxes to 0.
     */
    private def rangeMinDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[Long] =
      defaults.get(label).flatten.flatMap(d => castRangeMinDecoderDefault(d()))
    private def castRangeMinDecoderDefault(any: Any): Option[Long] = {
      Option.when(any == null || any.isInstanceOf[Long])(any.asInstanceOf[Long])
    }
    private def rangeMaxDecoder(): Decoder[Long] =
      Decoder.given_Decoder_Long
    /**
     * Has the same lookup as for min. With the defaults shown, it returns None.
     */
    private def rangeMaxDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[Long] =
      defaults.get(label).flatten.flatMap(d => castRangeMaxDecoderDefault(d()))
    private def castRangeMaxDecoderDefault(any: Any): Option[Long] = {
      Option.when(any == null || any.isInstanceOf[Long])(any.asInstanceOf[Long])
    }
    /**
     * Same test as isRangeForSchema, used on the Decoder side. Null gives false.
     */
    private def isRangeForDecoder(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.Range]
    /**
     * Only valid after isRangeForDecoder has returned true for the same value.
     */
    private def asRangeForDecoder(x: PolicyConstraint): PolicyConstraint.Range =
      x.asInstanceOf[PolicyConstraint.Range]
    // Avro decoder of PolicyConstraint.OneOf
    private def oneOfDecoder(): Decoder[PolicyConstraint.OneOf] =
      {
        // Decoder for OneOf with path (0), required (1) and values (2). It mirrors oneOfSchemaFor
        // field for field.
        val product: deriving.Mirror.ProductOf[PolicyConstraint.OneOf] =
          PolicyConstraint.OneOf
        val annotations: Map[String, List[Any]] =
          Map
            .empty[String, List[Any]]
        val inheritedAnnotations: Map[String, List[Any]] =
          List(
            "path" -> Nil,
            "values" -> Nil,
            "required" -> Nil
          ).toMap[String, List[Any]]
        val typeAnnotations: Map[String, List[Any]] = Map.empty[String, List[Any]]
        val repeated: Map[String, Boolean] =
          List(
            "path" -> false,
            "required" -> false,
            "values" -> false
          ).toMap[String, Boolean]
        // All None, so no field of OneOf has a default while decoding.
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "values" -> None
          ).toMap[String, Option[() => Any]]
        val param =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.OneOf,
            String
          ](
            "path",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[String]
            ](oneOfPathDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                oneOfPathDecoderDefault(defaults, "path")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            0
          )
        val param1 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.OneOf,
            Boolean
          ](
            "required",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[Boolean]
            ](oneOfRequiredDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                oneOfRequiredDecoderDefault(defaults, "required")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            1
          )
        // values is decoded through the list decoder built from the string decoder.
        val param2 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.OneOf,
            List[String]
          ](
            "values",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[List[String]]
            ](oneOfValuesDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                oneOfValuesDecoderDefault(defaults, "values")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            2
          )
        // The order of the three Params matches their indexes, as in oneOfSchemaFor.
        val params = IArray(param, param1, param2)
        // The TypeInfo names the record OneOf, which must agree with the name used in
        // oneOfSchemaFor.
        com.sksamuel.avro4s.Decoder.join[PolicyConstraint.OneOf](
          new magnolia1.CaseClassDerivation.ProductCaseClass[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.OneOf
          ](
            magnolia1.TypeInfo(
              "io.alrelin.core.domain.selfserve.policy.PolicyConstraint",
              "OneOf",
              List()
            ),
            false,
            false,
            params,
            IArray[Any](),
            IArray[Any](),
            IArray[Any](),
            product
          )
        )
      }
    /**
     * The avro4s given String decoder.
     */
    private def oneOfPathDecoder(): Decoder[String] =
      Decoder.given_Decoder_String
    private def oneOfPathDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => castOneOfPathDecoderDefault(d()))
    private def castOneOfPathDecoderDefault(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }
    private def oneOfRequiredDecoder(): Decoder[Boolean] =
      Decoder.given_Decoder_Boolean
    private def oneOfRequiredDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => castOneOfRequiredDecoderDefault(d()))
    private def castOneOfRequiredDecoderDefault(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }
    /**
     * Builds a List[String] decoder by passing the String decoder explicitly with using.
     */
    private def oneOfValuesDecoder(): Decoder[List[String]] =
      Decoder.given_Decoder_List(using Decoder.given_Decoder_String)
    private def oneOfValuesDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[List[String]] =
      defaults.get(label).flatten.flatMap(d => castOneOfValuesDecoderDefault(d()))
    private def castOneOfValuesDecoderDefault(any: Any): Option[List[String]] = {
      // Only the outer List type is checked at run time; the element type is not.
      Option.when(any == null || any.isInstanceOf[List[?]])(any.asInstanceOf[List[String]])
    }
    /**
     * Type test for OneOf on the decoder side. A null gives false.
     */
    private def isOneOfForDecoder(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.OneOf]
    /**
     * Valid only after isOneOfForDecoder has returned true for the same value.
     */
    private def asOneOfForDecoder(x: PolicyConstraint): PolicyConstraint.OneOf =
      x.asInstanceOf[PolicyConstraint.OneOf]

    // Avro decoder of PolicyConstraint.NoneOf
    private def noneOfDecoder(): Decoder[PolicyConstraint.NoneOf] =
      {
        // Decoder for NoneOf, with the same three fields as OneOf. It is told apart from OneOf
        // only by its record name.
        val product: deriving.Mirror.ProductOf[PolicyConstraint.NoneOf] =
          PolicyConstraint.NoneOf
        val annotations: Map[String, List[Any]] =
          Map
            .empty[String, List[Any]]
        val inheritedAnnotations: Map[String, List[Any]] =
          List(
            "path" -> Nil,
            "values" -> Nil,
            "required" -> Nil
          ).toMap[String, List[Any]]
        val typeAnnotations: Map[String, List[Any]] = Map.empty[String, List[Any]]
        val repeated: Map[String, Boolean] =
          List(
            "path" -> false,
            "required" -> false,
            "values" -> false
          ).toMap[String, Boolean]
        // All None, as for the other records.
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "values" -> None
          ).toMap[String, Option[() => Any]]
        val param =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.NoneOf,
            String
          ](
            "path",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[String]
            ](noneOfPathDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                noneOfPathDecoderDefault(defaults, "path")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            0
          )
        val param1 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.NoneOf,
            Boolean
          ](
            "required",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[Boolean]
            ](noneOfRequiredDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                noneOfRequiredDecoderDefault(defaults, "required")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            1
          )
        // values is read through noneOfValuesDecoder as a list of strings.
        val param2 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.NoneOf,
            List[String]
          ](
            "values",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[List[String]]
            ](noneOfValuesDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                noneOfValuesDecoderDefault(defaults, "values")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            2
          )
        val params = IArray(param, param1, param2)
        // Decoder.join builds the NoneOf decoder; product lets it create the case class from the
        // decoded field values.
        com.sksamuel.avro4s.Decoder.join[PolicyConstraint.NoneOf](
          new magnolia1.CaseClassDerivation.ProductCaseClass[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.NoneOf
          ](
            magnolia1.TypeInfo(
              "io.alrelin.core.domain.selfserve.policy.PolicyConstraint",
              "NoneOf",
              List()
            ),
            false,
            false,
            params,
            IArray[Any](),
            IArray[Any](),
            IArray[Any](),
            product
          )
        )
      }
    private def noneOfPathDecoder(): Decoder[String] =
      Decoder.given_Decoder_String
    private def noneOfPathDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => castNoneOfPathDecoderDefault(d()))
    private def castNoneOfPathDecoderDefault(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }
    private def noneOfRequiredDecoder(): Decoder[Boolean] =
      Decoder.given_Decoder_Boolean
    private def noneOfRequiredDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => castNoneOfRequiredDecoderDefault(d()))
    private def castNoneOfRequiredDecoderDefault(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }
    /**
     * Same list-of-string decoder as oneOfValuesDecoder.
     */
    private def noneOfValuesDecoder(): Decoder[List[String]] =
      Decoder.given_Decoder_List(using Decoder.given_Decoder_String)
    private def noneOfValuesDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[List[String]] =
      defaults.get(label).flatten.flatMap(d => castNoneOfValuesDecoderDefault(d()))
    private def castNoneOfValuesDecoderDefault(any: Any): Option[List[String]] = {
      Option.when(any == null || any.isInstanceOf[List[?]])(any.asInstanceOf[List[String]])
    }
    /**
     * Type test for NoneOf. A null gives false.
     */
    private def isNoneOfForDecoder(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.NoneOf]
    /**
     * Any other non-null subtype throws ClassCastException here.
     */
    private def asNoneOfForDecoder(x: PolicyConstraint): PolicyConstraint.NoneOf =
      x.asInstanceOf[PolicyConstraint.NoneOf]

    // Avro decoder of PolicyConstraint.Match
    private def matchDecoder(): Decoder[PolicyConstraint.Match] =
      {
        // Decoder for Match from path (0), required (1) and regex (2). The labels match
        // matchSchemaFor.
        val product: deriving.Mirror.ProductOf[PolicyConstraint.Match] =
          PolicyConstraint.Match
        val annotations: Map[String, List[Any]] =
          Map
            .empty[String, List[Any]]
        // Keys are listed in a different order from params; lookups are by label, so the order
        // does not matter.
        val inheritedAnnotations: Map[String, List[Any]] =
          List(
            "regex" -> Nil,
            "path" -> Nil,
            "required" -> Nil
          ).toMap[String, List[Any]]
        val typeAnnotations: Map[String, List[Any]] = Map.empty[String, List[Any]]
        val repeated: Map[String, Boolean] =
          List(
            "path" -> false,
            "required" -> false,
            "regex" -> false
          ).toMap[String, Boolean]
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "regex" -> None
          ).toMap[String, Option[() => Any]]
        val param =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Match,
            String
          ](
            "path",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[String]
            ](matchPathDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                matchPathDecoderDefault(defaults, "path")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            0
          )
        val param1 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Match,
            Boolean
          ](
            "required",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[Boolean]
            ](matchRequiredDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                matchRequiredDecoderDefault(defaults, "required")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            1
          )
        // regex is decoded as a plain string, with no pattern check.
        val param2 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Match,
            String
          ](
            "regex",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[String]
            ](matchRegexDecoder()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                matchRegexDecoderDefault(defaults, "regex")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            2
          )
        val params = IArray(param, param1, param2)
        // Builds the decoder for the Match record under the shared owner.
        com.sksamuel.avro4s.Decoder.join[PolicyConstraint.Match](
          new magnolia1.CaseClassDerivation.ProductCaseClass[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Match
          ](
            magnolia1.TypeInfo(
              "io.alrelin.core.domain.selfserve.policy.PolicyConstraint",
              "Match",
              List()
            ),
            false,
            false,
            params,
            IArray[Any](),
            IArray[Any](),
            IArray[Any](),
            product
          )
        )
      }
    private def matchPathDecoder(): Decoder[String] =
      Decoder.given_Decoder_String
    private def matchPathDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => castMatchPathDecoderDefault(d()))
    private def castMatchPathDecoderDefault(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }
    private def matchRequiredDecoder(): Decoder[Boolean] =
      Decoder.given_Decoder_Boolean
    private def matchRequiredDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => castMatchRequiredDecoderDefault(d()))
    private def castMatchRequiredDecoderDefault(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }
    /**
     * The regex field uses the same String decoder as path.
     */
    private def matchRegexDecoder(): Decoder[String] =
      Decoder.given_Decoder_String
    private def matchRegexDecoderDefault(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => castMatchRegexDecoderDefault(d()))
    private def castMatchRegexDecoderDefault(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }
    /**
     * Type test for Match. A null gives false.
     */
    private def isMatchForDecoder(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.Match]
    /**
     * Valid only after isMatchForDecoder has returned true for the same value.
     */
    private def asMatchForDecoder(x: PolicyConstraint): PolicyConstraint.Match =
      x.asInstanceOf[PolicyConstraint.Match]
    /**
     * Decoder counterparts of schemaSubtypeInfo and schemaSubtypeFullName. There is one TypeInfo/full-name pair per
     * subtype of PolicyConstraint.
     */
    private def decoderSubtypeInfo(subtype: SealedTrait.Subtype[Decoder, PolicyConstraint, ?]): TypeInfo =
      subtype.typeInfo
    /**
     * Full name of the subtype, for example
     * "io.alrelin.core.domain.selfserve.policy.PolicyConstraint.Range" for Range.
     */
    private def decoderSubtypeFullName(subtype: SealedTrait.Subtype[Decoder, PolicyConstraint, ?]): String =
      subtype.typeInfo.full
    /**
     * Gives the same TypeInfo as decoderSubtypeInfo.
     */
    private def initAnonfun29(subtype: SealedTrait.Subtype[Decoder, PolicyConstraint, ?]): TypeInfo =
      subtype.typeInfo
    /**
     * Gives the same full name as decoderSubtypeFullName.
     */
    private def initAnonfun30(subtype: SealedTrait.Subtype[Decoder, PolicyConstraint, ?]): String =
      subtype.typeInfo.full
    private def initAnonfun31(subtype: SealedTrait.Subtype[Decoder, PolicyConstraint, ?]): TypeInfo =
      subtype.typeInfo
    private def initAnonfun32(subtype: SealedTrait.Subtype[Decoder, PolicyConstraint, ?]): String =
      subtype.typeInfo.full
    private def initAnonfun33(subtype: SealedTrait.Subtype[Decoder, PolicyConstraint, ?]): TypeInfo =
      subtype.typeInfo
    private def initAnonfun34(subtype: SealedTrait.Subtype[Decoder, PolicyConstraint, ?]): String =
      subtype.typeInfo.full

    // Avro schema of PolicyConstraint.Range
    private def rangeSchemaFor(): SchemaFor[PolicyConstraint.Range] =
      {
        // The schema for Range has the same four fields, path, required, min and max, as
        // rangeDecoder. This is a def, so its place below the decoders has no effect on when it
        // runs: schemaFor calls it when that val is initialised.
        val product: _root_.scala.deriving.Mirror.ProductOf[PolicyConstraint.Range] =
          PolicyConstraint.Range
        val annotations: Map[String, List[Any]] =
          Map
            .empty[String, List[Any]]
        val inheritedAnnotations: Map[String, List[Any]] =
          List(
            "path" -> Nil,
            "min" -> Nil,
            "max" -> Nil,
            "required" -> Nil
          )
            .toMap[String, List[Any]]
        val typeAnnotations: Map[String, List[Any]] = Map.empty[String, List[Any]]
        // All false: Range has no varargs fields.
        val repeated: Map[String, Boolean] =
          List(
            "path" -> false,
            "required" -> false,
            "min" -> false,
            "max" -> false
          )
            .toMap[String, Boolean]
        // All None, so the Range record gets no field defaults in its schema.
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "min" -> None,
            "max" -> None
          )
            .toMap[String, Option[() => Any]]
        // Field 0, path, uses the string schema.
        val param = paramFromMaps[SchemaFor, PolicyConstraint.Range, String](
          "path",
          _root_.magnolia1.CallByNeed[SchemaFor[String]](
            rangePathSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              rangePathSchemaDefault(defaults, "path")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          0
        )
        // Field 1, required, uses the boolean schema.
        val param1 = paramFromMaps[SchemaFor, PolicyConstraint.Range, Boolean](
          "required",
          _root_.magnolia1.CallByNeed[SchemaFor[Boolean]](
            rangeRequiredSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              rangeRequiredSchemaDefault(defaults, "required")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          1
        )
        // Field 2, min, uses the Avro long schema from rangeMinSchemaFor.
        val param2 = paramFromMaps[SchemaFor, PolicyConstraint.Range, Long](
          "min",
          _root_.magnolia1.CallByNeed[SchemaFor[Long]](
            rangeMinSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              rangeMinSchemaDefault(defaults, "min")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          2
        )
        // Field 3, max, uses the same long schema.
        val param3 = paramFromMaps[SchemaFor, PolicyConstraint.Range, Long](
          "max",
          _root_.magnolia1.CallByNeed[SchemaFor[Long]](
            rangeMaxSchemaFor()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              rangeMaxSchemaDefault(defaults, "max")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          3
        )
        // Four Params, in the order the record fields appear in the schema.
        val params = IArray(param, param1, param2, param3)
        // Joins the four Params into the Range record schema, named PolicyConstraint.Range under
        // the shared owner.
        _root_.com.sksamuel.avro4s.SchemaFor.join[PolicyConstraint.Range](
          new _root_.magnolia1.CaseClassDerivation.ProductCaseClass[SchemaFor, PolicyConstraint.Range](
            _root_.magnolia1.TypeInfo(
              "io.alrelin.core.domain.selfserve.policy.PolicyConstraint",
              "Range",
              List()
            ),
            false,
            false,
            params,
            IArray[Any](),
            IArray[Any](),
            IArray[Any](),
            product
          )
        )
      }

    /**
     * The plain string schema for path.
     */
    private def rangePathSchemaFor(): SchemaFor[String] =
      SchemaFor.StringSchemaFor

    /**
     * Returns None, because defaults has None under "path".
     */
    private def rangePathSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => castRangePathSchemaDefault(d()))

    private def castRangePathSchemaDefault(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }

    private def rangeRequiredSchemaFor(): SchemaFor[Boolean] =
      SchemaFor.given_SchemaFor_Boolean

    private def rangeRequiredSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => castRangeRequiredSchemaDefault(d()))

    private def castRangeRequiredSchemaDefault(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }

    /**
     * The avro4s given Long schema.
     */
    private def rangeMinSchemaFor(): SchemaFor[Long] =
      SchemaFor.given_SchemaFor_Long

    private def rangeMinSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[Long] =
      defaults.get(label).flatten.flatMap(d => castRangeMinSchemaDefault(d()))

    private def castRangeMinSchemaDefault(any: Any): Option[Long] = {
      // Unboxing null to Long gives 0L, so a null from the thunk becomes Some(0L).
      Option.when(any == null || any.isInstanceOf[Long])(any.asInstanceOf[Long])
    }

    /**
     * Long schema for the max field of Range.
     */
    private def rangeMaxSchemaFor(): SchemaFor[Long] =
      SchemaFor.given_SchemaFor_Long

    /**
     * Has the same lookup as for min, and returns None with these defaults.
     */
    private def rangeMaxSchemaDefault(defaults: Map[String, Option[() => Any]], label: String): Option[Long] =
      defaults.get(label).flatten.flatMap(d => castRangeMaxSchemaDefault(d()))

    private def castRangeMaxSchemaDefault(any: Any): Option[Long] = {
      Option.when(any == null || any.isInstanceOf[Long])(any.asInstanceOf[Long])
    }

    /**
     * One field of a case class as magnolia's derivation makes it (its private paramFromMaps),
     * through the public CaseClass.Param.
     */
    private def paramFromMaps[Typeclass[_], A, P](
        label: String,
        typeclass: CallByNeed[Typeclass[P]],
        default: CallByNeed[Option[P]],
        repeated: Map[String, Boolean],
        annotations: Map[String, List[Any]],
        inheritedAnnotations: Map[String, List[Any]],
        typeAnnotations: Map[String, List[Any]],
        idx: Int
    ): CaseClass.Param[Typeclass, A] =
      // Missing keys fall back safely: an absent label counts as not repeated and as having no
      // annotations of any kind. idx goes straight into the Param, and the parameter type P is
      // fixed by the type argument, so typeclass and default must agree with it.
      CaseClass.Param[Typeclass, A, P](
        label,
        idx,
        repeated.getOrElse(label, false),
        typeclass,
        default,
        IArray.from(annotations.getOrElse(label, Nil)),
        IArray.from(inheritedAnnotations.getOrElse(label, Nil)),
        IArray.from(typeAnnotations.getOrElse(label, Nil))
      )

    /**
     * typeclass is by-name and is wrapped in CallByNeed. So rangeSchemaFor() and the other record
     * builders run only when a subtype's typeclass is first needed, and their result is kept after
     * that.
     */
    private def subtype[Typeclass[_], S <: PolicyConstraint](
        short: String,
        index: Int,
        typeclass: => Typeclass[S],
        isType: PolicyConstraint => Boolean,
        asType: PolicyConstraint => S
    ): SealedTrait.Subtype[Typeclass, PolicyConstraint, S] =
      // The owner string is the full name of PolicyConstraint, so each subtype's full name is that
      // owner plus "." plus the short name. The false marks the subtype as a class, not an object,
      // and the three empty arrays give it no annotations.
      new SealedTrait.Subtype[Typeclass, PolicyConstraint, S](
        TypeInfo("io.alrelin.core.domain.selfserve.policy.PolicyConstraint", short, Nil),
        IArray[Any](),
        IArray[Any](),
        IArray[Any](),
        false,
        index,
        CallByNeed(typeclass),
        isType,
        asType
      )

    /**
     * Must stay above schemaFor and decoder. Both read it during their own initialisation, and a
     * val declared below them would still be null at that point.
     */
    private val policyConstraintInfo = TypeInfo("io.alrelin.core.domain.selfserve.policy", "PolicyConstraint", Nil)

    /** A union of the four records, ordered by full name. */
    implicit val schemaFor: SchemaFor[PolicyConstraint] =
      // The indexes passed in are Range 0, OneOf 1, NoneOf 2, Match 3. Sorting by full name then
      // gives the union order Match, NoneOf, OneOf, Range, because M, N, O and R compare in that
      // order. The false on SealedTrait marks PolicyConstraint as not an enum.
      SchemaFor.split(
        SealedTrait(
          policyConstraintInfo,
          IArray.from(
            List[SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]](
              subtype("Range", 0, rangeSchemaFor(), isRangeForSchema, asRangeForSchema),
              subtype("OneOf", 1, oneOfSchemaFor(), isOneOfForSchema, asOneOfForSchema),
              subtype("NoneOf", 2, noneOfSchemaFor(), isNoneOfForSchema, asNoneOfForSchema),
              subtype("Match", 3, matchSchemaFor(), isMatchForSchema, asMatchForSchema)
            ).distinctBy(schemaSubtypeInfo).sortBy(schemaSubtypeFullName)
          ),
          IArray[Any](),
          IArray[Any](),
          false,
          IArray[Any]()
        )
      )

    /**
     * Uses the same list and the same distinctBy and sortBy steps as schemaFor, so the decoder
     * sees the subtypes in the same order as the union in the schema: Match, NoneOf, OneOf, Range.
     */
    implicit val decoder: Decoder[PolicyConstraint] =
      Decoder.split(
        SealedTrait(
          policyConstraintInfo,
          IArray.from(
            List[SealedTrait.Subtype[Decoder, PolicyConstraint, ?]](
              subtype("Range", 0, rangeDecoder(), isRangeForDecoder, asRangeForDecoder),
              subtype("OneOf", 1, oneOfDecoder(), isOneOfForDecoder, asOneOfForDecoder),
              subtype("NoneOf", 2, noneOfDecoder(), isNoneOfForDecoder, asNoneOfForDecoder),
              subtype("Match", 3, matchDecoder(), isMatchForDecoder, asMatchForDecoder)
            ).distinctBy(decoderSubtypeInfo).sortBy(decoderSubtypeFullName)
          ),
          IArray[Any](),
          IArray[Any](),
          false,
          IArray[Any]()
        )
      )

    /** Derived: each record is written by field name. */
    implicit val encoder: Encoder[PolicyConstraint] = Encoder.derived[PolicyConstraint]

    /** The Avro JSON form of a constraint: an object keyed by the full name of its record. */
    val jsonEncoder: JsonEncoder[PolicyConstraint] = CirceCodecFromAvro.deriveEncoder(schemaFor, encoder)
    /**
     * Reads schemaFor and decoder while it is initialised, so it must stay below both. For
     * example, {"io.alrelin.core.domain.selfserve.policy.PolicyConstraint.Match": {"path": "a",
     * "required": true, "regex": "b"}} decodes to a Match.
     */
    val jsonDecoder: JsonDecoder[PolicyConstraint] = CirceCodecFromAvro.deriveDecoder(schemaFor, decoder)

    /** The constraints of a policy, as a jsonb array (cdk_admin.policies.constraints). */
    implicit val constraintsGet: Get[List[PolicyConstraint]] =
      // The column must hold a JSON array. Every element is decoded with jsonDecoder, and one bad
      // element fails the whole list. The circe failure message becomes the Left that temap turns
      // into a read error. An empty array gives Nil.
      jsonbGet.temap(json => JsonDecoder.decodeList(jsonDecoder).decodeJson(json).left.map(_.message))
    implicit val constraintsPut: Put[List[PolicyConstraint]] =
      // Each constraint is encoded with jsonEncoder and the results are put into one JSON array.
      // An empty list is written as an empty array, not as NULL.
      jsonbPut.tcontramap(constraints => JsonEncoder.encodeList(jsonEncoder)(constraints))
  }
}
