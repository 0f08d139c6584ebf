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

object ApplicationPolicyDoobieMeta {
  implicit val putPolicyKind: Put[ApplicationPolicyKind] = Put[String].contramap(_.entryName)

  /**
   * Stored names are matched ignoring case, so any casing reads back; a name matching no kind
   * throws.
   */
  implicit val getPolicyKind: Get[ApplicationPolicyKind] = Get[String].map(ApplicationPolicyKind.withNameInsensitive)

  object PolicyConstraintCodec {

    /**
     * Looks up the default for label. A missing label and a label mapped to None both give None.
     * The default thunk runs again on every call, so a default with side effects repeats them each
     * time.
     */
    private def anonfun85(defaults: Map[String, Option[() => Any]], label: String): Option[Long] =
      defaults.get(label).flatten.flatMap(d => unsafeCast30(d()))

    /**
     * Turns a default into Option[Long] without throwing. A default of any other type gives None,
     * because Option.when only runs the cast when the test passes. A null default also passes the
     * test and unboxes to 0L, so null becomes Some(0L), not None.
     */
    private def unsafeCast30(any: Any): Option[Long] = {
      Option.when(any == null || any.isInstanceOf[Long])(any.asInstanceOf[Long])
    }: Option[Long]

    /**
     * Subtype test for Range. For a non-null argument the second check always holds, since x is
     * already typed PolicyConstraint. A null x fails the first check and gives false.
     */
    private def anonfun86(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.Range] && x.isInstanceOf[PolicyConstraint]

    /**
     * Only valid after anonfun86 has returned true for the same value. Any other non-null subtype
     * throws ClassCastException here.
     */
    private def anonfun87(x: PolicyConstraint): PolicyConstraint.Range =
      x.asInstanceOf[PolicyConstraint.Range]

    // Avro schema of PolicyConstraint.OneOf
    private def anonfun88(): SchemaFor[PolicyConstraint.OneOf] =
      {
        // Mirror handed to ProductCaseClass so it can build a OneOf from field values, taken by
        // the index each param carries.
        val product: _root_.scala.deriving.Mirror.ProductOf[PolicyConstraint.OneOf] =
          PolicyConstraint.OneOf
        // Empty, so no field has an annotation. The record fields keep the labels exactly as
        // written: path, required, values.
        val annotations: Map[String, List[Any]] =
          Map
            .empty[String, List[Any]]
        // These maps are keyed by label, so the listing order here need not match the param order
        // below. Every entry is Nil, so no field inherits an annotation.
        val inheritedAnnotations: Map[String, List[Any]] =
          List(
            "path" -> Nil,
            "values" -> Nil,
            "required" -> Nil
          )
            .toMap[String, List[Any]]
        val typeAnnotations: Map[String, List[Any]] = Map.empty[String, List[Any]]
        // All false: none of the three fields is a repeated (varargs) parameter.
        val repeated: Map[String, Boolean] =
          List(
            "path" -> false,
            "required" -> false,
            "values" -> false
          )
            .toMap[String, Boolean]
        // Every field maps to None. No field has a default, so each default evaluator below
        // returns None.
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "values" -> None
          )
            .toMap[String, Option[() => Any]]
        // The trailing index is the field's constructor position: path is 0, required is 1, values
        // is 2. The label string is the field name in the schema. Changing it without changing the
        // case class makes the two disagree.
        val param = paramFromMaps[SchemaFor, PolicyConstraint.OneOf, String](
          "path",
          _root_.magnolia1.CallByNeed[SchemaFor[String]](
            anonfun89()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun90(defaults, "path")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          0
        )
        val param1 = paramFromMaps[SchemaFor, PolicyConstraint.OneOf, Boolean](
          "required",
          _root_.magnolia1.CallByNeed[SchemaFor[Boolean]](
            anonfun91()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun92(defaults, "required")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          1
        )
        val param2 = paramFromMaps[SchemaFor, PolicyConstraint.OneOf, List[String]](
          "values",
          _root_.magnolia1.CallByNeed[SchemaFor[List[String]]](
            anonfun93()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun94(defaults, "values")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          2
        )
        // This order becomes the record's field order. It must follow the indices 0, 1, 2 given
        // above.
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
     * Resolved lazily through CallByNeed at the param. String fields use the String schema that
     * avro4s provides.
     */
    private def anonfun89(): SchemaFor[String] =
      SchemaFor.StringSchemaFor
    private def anonfun90(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => unsafeCast31(d()))
    /**
     * A null default passes the test and comes back as Some(null). A caller of the String variants
     * can therefore get a Some that holds null.
     */
    private def unsafeCast31(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }: Option[String]
    private def anonfun91(): SchemaFor[Boolean] =
      SchemaFor.given_SchemaFor_Boolean
    private def anonfun92(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => unsafeCast32(d()))
    /**
     * Boolean variant of the same check. A null default unboxes to false, so it becomes
     * Some(false).
     */
    private def unsafeCast32(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }: Option[Boolean]
    private def anonfun93(): SchemaFor[List[String]] =
      // The list schema is built from the String schema for its items, giving an Avro array of
      // strings.
      SchemaFor.given_SchemaFor_List(using SchemaFor.StringSchemaFor)
    private def anonfun94(defaults: Map[String, Option[() => Any]], label: String): Option[List[String]] =
      defaults.get(label).flatten.flatMap(d => unsafeCast33(d()))
    /**
     * Only the outer List is checked. Element types are erased at run time, so a List of any
     * element type passes. The cast to List[String] is only tested when an element is read as a
     * String.
     */
    private def unsafeCast33(any: Any): Option[List[String]] = {
      Option.when(any == null || any.isInstanceOf[List[?]])(any.asInstanceOf[List[String]])
    }: Option[List[String]]
    /**
     * Same subtype test as anonfun86, for OneOf. Null gives false.
     */
    private def anonfun95(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.OneOf] && x.isInstanceOf[PolicyConstraint]
    /**
     * Only valid after anonfun95 has returned true for the same value.
     */
    private def anonfun96(x: PolicyConstraint): PolicyConstraint.OneOf =
      x.asInstanceOf[PolicyConstraint.OneOf]
    // Avro schema of PolicyConstraint.NoneOf
    private def anonfun97(): SchemaFor[PolicyConstraint.NoneOf] =
      {
        // Same layout as the OneOf schema. NoneOf has the same three fields at the same positions:
        // path 0, required 1, values 2.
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
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "values" -> None
          )
            .toMap[String, Option[() => Any]]
        // path sits at index 0, as in OneOf. The full name differs only in its last segment,
        // NoneOf.
        val param = paramFromMaps[SchemaFor, PolicyConstraint.NoneOf, String](
          "path",
          _root_.magnolia1.CallByNeed[SchemaFor[String]](
            anonfun98()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun99(defaults, "path")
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
            anonfun100()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun101(defaults, "required")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          1
        )
        val param2 = paramFromMaps[SchemaFor, PolicyConstraint.NoneOf, List[String]](
          "values",
          _root_.magnolia1.CallByNeed[SchemaFor[List[String]]](
            anonfun102()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun103(defaults, "values")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          2
        )
        // Order must follow indices 0, 1, 2.
        val params = IArray(param, param1, param2)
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
    private def anonfun98(): SchemaFor[String] =
      SchemaFor.StringSchemaFor
    private def anonfun99(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => unsafeCast34(d()))
    private def unsafeCast34(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }: Option[String]
    private def anonfun100(): SchemaFor[Boolean] =
      SchemaFor.given_SchemaFor_Boolean
    private def anonfun101(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => unsafeCast35(d()))
    private def unsafeCast35(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }: Option[Boolean]
    private def anonfun102(): SchemaFor[List[String]] =
      SchemaFor.given_SchemaFor_List(using SchemaFor.StringSchemaFor)
    private def anonfun103(defaults: Map[String, Option[() => Any]], label: String): Option[List[String]] =
      defaults.get(label).flatten.flatMap(d => unsafeCast36(d()))
    private def unsafeCast36(any: Any): Option[List[String]] = {
      Option.when(any == null || any.isInstanceOf[List[?]])(any.asInstanceOf[List[String]])
    }: Option[List[String]]
    /**
     * Subtype test for NoneOf. Null gives false.
     */
    private def anonfun104(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.NoneOf] && x.isInstanceOf[PolicyConstraint]
    private def anonfun105(x: PolicyConstraint): PolicyConstraint.NoneOf =
      x.asInstanceOf[PolicyConstraint.NoneOf]
    // Avro schema of PolicyConstraint.Match
    private def anonfun106(): SchemaFor[PolicyConstraint.Match] =
      {
        // Match has path, required and regex. regex takes index 2, the slot that values takes in
        // OneOf and NoneOf.
        val product: _root_.scala.deriving.Mirror.ProductOf[PolicyConstraint.Match] =
          PolicyConstraint.Match
        val annotations: Map[String, List[Any]] =
          Map
            .empty[String, List[Any]]
        // "regex" is listed first here, but lookup is by label, so this order does not affect
        // field positions.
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
            anonfun107()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun108(defaults, "path")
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
            anonfun109()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun110(defaults, "required")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          1
        )
        // regex is a plain String field. It gets the same String schema as path, and nothing here
        // checks that it compiles as a pattern.
        val param2 = paramFromMaps[SchemaFor, PolicyConstraint.Match, String](
          "regex",
          _root_.magnolia1.CallByNeed[SchemaFor[String]](
            anonfun111()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun112(defaults, "regex")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          2
        )
        // Order must follow indices 0, 1, 2.
        val params = IArray(param, param1, param2)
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
    private def anonfun107(): SchemaFor[String] =
      SchemaFor.StringSchemaFor
    private def anonfun108(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => unsafeCast37(d()))
    private def unsafeCast37(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }: Option[String]
    private def anonfun109(): SchemaFor[Boolean] =
      SchemaFor.given_SchemaFor_Boolean
    private def anonfun110(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => unsafeCast38(d()))
    private def unsafeCast38(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }: Option[Boolean]
    private def anonfun111(): SchemaFor[String] =
      SchemaFor.StringSchemaFor
    private def anonfun112(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => unsafeCast39(d()))
    private def unsafeCast39(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }: Option[String]
    /**
     * Subtype test for Match. Null gives false.
     */
    private def anonfun113(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.Match] && x.isInstanceOf[PolicyConstraint]
    private def anonfun114(x: PolicyConstraint): PolicyConstraint.Match =
      x.asInstanceOf[PolicyConstraint.Match]
    /**
     * TypeInfo of one subtype of PolicyConstraint. There is one TypeInfo/full-name pair for each
     * of the four subtypes (Range, OneOf, NoneOf, Match) on the SchemaFor side.
     */
    private def initAnonfun19(subtype: SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]): TypeInfo =
      subtype.typeInfo
    /**
     * Full name of the subtype, for example
     * "io.alrelin.core.domain.selfserve.policy.PolicyConstraint.Match" for Match. It is owner
     * plus "." plus short name.
     */
    private def initAnonfun20(subtype: SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]): String =
      subtype.typeInfo.full
    private def initAnonfun21(subtype: SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]): TypeInfo =
      subtype.typeInfo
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
    private def anonfun115(): Decoder[PolicyConstraint.Range] =
      {
        // Decoder side. The mirror builds a Range from the decoded values by index, so the indices
        // below must be Range's constructor positions: path 0, required 1, min 2, max 3.
        val product: deriving.Mirror.ProductOf[PolicyConstraint.Range] =
          PolicyConstraint.Range
        val annotations: Map[String, List[Any]] =
          Map
            .empty[String, List[Any]]
        // Range is the only subtype with four labels. min and max appear nowhere else.
        val inheritedAnnotations: Map[String, List[Any]] =
          List(
            "path" -> Nil,
            "min" -> Nil,
            "max" -> Nil,
            "required" -> Nil
          ).toMap[String, List[Any]]
        val typeAnnotations: Map[String, List[Any]] = Map.empty[String, List[Any]]
        val repeated: Map[String, Boolean] =
          List(
            "path" -> false,
            "required" -> false,
            "min" -> false,
            "max" -> false
          ).toMap[String, Boolean]
        // No field has a default, so each default evaluator below returns None.
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "min" -> None,
            "max" -> None
          ).toMap[String, Option[() => Any]]
        val param =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Range,
            String
          ](
            "path",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[String]
            ](anonfun116()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun117(defaults, "path")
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
            PolicyConstraint.Range,
            Boolean
          ](
            "required",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[Boolean]
            ](anonfun118()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun119(defaults, "required")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            1
          )
        // min is decoded with the Long decoder. Its default lookup goes through the Long cast, so
        // a null default would read as 0L.
        val param2 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Range,
            Long
          ](
            "min",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[Long]
            ](anonfun120()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun121(defaults, "min")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            2
          )
        // max mirrors min at index 3. A new Range field needs its own param here with the next
        // index and an entry in each label map.
        val param3 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Range,
            Long
          ](
            "max",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[Long]
            ](anonfun122()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun123(defaults, "max")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            3
          )
        // Four params in index order 0 to 3. A mismatch with the constructor order puts decoded
        // values into the wrong fields.
        val params = IArray(param, param1, param2, param3)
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
     * String fields decode with the String decoder that avro4s provides.
     */
    private def anonfun116(): Decoder[String] =
      Decoder.given_Decoder_String
    private def anonfun117(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => unsafeCast40(d()))
    private def unsafeCast40(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }: Option[String]
    /**
     * Boolean decoder used for the required field of each subtype.
     */
    private def anonfun118(): Decoder[Boolean] =
      Decoder.given_Decoder_Boolean
    private def anonfun119(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => unsafeCast41(d()))
    private def unsafeCast41(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }: Option[Boolean]
    /**
     * Long decoder used for both min and max.
     */
    private def anonfun120(): Decoder[Long] =
      Decoder.given_Decoder_Long
    private def anonfun121(defaults: Map[String, Option[() => Any]], label: String): Option[Long] =
      defaults.get(label).flatten.flatMap(d => unsafeCast42(d()))
    private def unsafeCast42(any: Any): Option[Long] = {
      Option.when(any == null || any.isInstanceOf[Long])(any.asInstanceOf[Long])
    }: Option[Long]
    private def anonfun122(): Decoder[Long] =
      Decoder.given_Decoder_Long
    private def anonfun123(defaults: Map[String, Option[() => Any]], label: String): Option[Long] =
      defaults.get(label).flatten.flatMap(d => unsafeCast43(d()))
    private def unsafeCast43(any: Any): Option[Long] = {
      Option.when(any == null || any.isInstanceOf[Long])(any.asInstanceOf[Long])
    }: Option[Long]
    /**
     * Same test as anonfun86, used on the Decoder side. Null gives false.
     */
    private def anonfun124(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.Range] && x.isInstanceOf[PolicyConstraint]
    /**
     * Only valid after anonfun124 has returned true for the same value.
     */
    private def anonfun125(x: PolicyConstraint): PolicyConstraint.Range =
      x.asInstanceOf[PolicyConstraint.Range]
    // Avro decoder of PolicyConstraint.OneOf
    private def anonfun126(): Decoder[PolicyConstraint.OneOf] =
      {
        // OneOf decoder. Its mirror builds the value from path 0, required 1 and values 2.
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
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "values" -> None
          ).toMap[String, Option[() => Any]]
        // path at index 0. Its default lookup returns None because defaults holds None for every
        // label.
        val param =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.OneOf,
            String
          ](
            "path",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[String]
            ](anonfun127()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun128(defaults, "path")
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
            ](anonfun129()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun130(defaults, "required")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            1
          )
        val param2 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.OneOf,
            List[String]
          ](
            "values",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[List[String]]
            ](anonfun131()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun132(defaults, "values")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            2
          )
        // Order must follow indices 0, 1, 2.
        val params = IArray(param, param1, param2)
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
    private def anonfun127(): Decoder[String] =
      Decoder.given_Decoder_String
    private def anonfun128(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => unsafeCast44(d()))
    private def unsafeCast44(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }: Option[String]
    private def anonfun129(): Decoder[Boolean] =
      Decoder.given_Decoder_Boolean
    private def anonfun130(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => unsafeCast45(d()))
    private def unsafeCast45(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }: Option[Boolean]
    /**
     * The list decoder is built from the String decoder for its elements.
     */
    private def anonfun131(): Decoder[List[String]] =
      Decoder.given_Decoder_List(using Decoder.given_Decoder_String)
    private def anonfun132(defaults: Map[String, Option[() => Any]], label: String): Option[List[String]] =
      defaults.get(label).flatten.flatMap(d => unsafeCast46(d()))
    private def unsafeCast46(any: Any): Option[List[String]] = {
      Option.when(any == null || any.isInstanceOf[List[?]])(any.asInstanceOf[List[String]])
    }: Option[List[String]]
    /**
     * Subtype test for OneOf on the Decoder side. Null gives false.
     */
    private def anonfun133(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.OneOf] && x.isInstanceOf[PolicyConstraint]
    private def anonfun134(x: PolicyConstraint): PolicyConstraint.OneOf =
      x.asInstanceOf[PolicyConstraint.OneOf]

    // Avro decoder of PolicyConstraint.NoneOf
    private def anonfun135(): Decoder[PolicyConstraint.NoneOf] =
      {
        // NoneOf decoder. It has the same field layout as OneOf; only the type and its TypeInfo
        // short name differ.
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
            ](anonfun136()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun137(defaults, "path")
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
            ](anonfun138()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun139(defaults, "required")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            1
          )
        val param2 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.NoneOf,
            List[String]
          ](
            "values",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[List[String]]
            ](anonfun140()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun141(defaults, "values")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            2
          )
        // Order must follow indices 0, 1, 2.
        val params = IArray(param, param1, param2)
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
    private def anonfun136(): Decoder[String] =
      Decoder.given_Decoder_String
    private def anonfun137(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => unsafeCast47(d()))
    private def unsafeCast47(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }: Option[String]
    private def anonfun138(): Decoder[Boolean] =
      Decoder.given_Decoder_Boolean
    private def anonfun139(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => unsafeCast48(d()))
    private def unsafeCast48(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }: Option[Boolean]
    private def anonfun140(): Decoder[List[String]] =
      Decoder.given_Decoder_List(using Decoder.given_Decoder_String)
    private def anonfun141(defaults: Map[String, Option[() => Any]], label: String): Option[List[String]] =
      defaults.get(label).flatten.flatMap(d => unsafeCast49(d()))
    private def unsafeCast49(any: Any): Option[List[String]] = {
      Option.when(any == null || any.isInstanceOf[List[?]])(any.asInstanceOf[List[String]])
    }: Option[List[String]]
    /**
     * Subtype test for NoneOf on the Decoder side. Null gives false.
     */
    private def anonfun142(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.NoneOf] && x.isInstanceOf[PolicyConstraint]
    private def anonfun143(x: PolicyConstraint): PolicyConstraint.NoneOf =
      x.asInstanceOf[PolicyConstraint.NoneOf]

    // Avro decoder of PolicyConstraint.Match
    private def anonfun144(): Decoder[PolicyConstraint.Match] =
      {
        // Match decoder with path 0, required 1, regex 2.
        val product: deriving.Mirror.ProductOf[PolicyConstraint.Match] =
          PolicyConstraint.Match
        val annotations: Map[String, List[Any]] =
          Map
            .empty[String, List[Any]]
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
            ](anonfun145()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun146(defaults, "path")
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
            ](anonfun147()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun148(defaults, "required")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            1
          )
        // regex is decoded as a plain String, like path.
        val param2 =
          paramFromMaps[
            com.sksamuel.avro4s.Decoder,
            PolicyConstraint.Match,
            String
          ](
            "regex",
            magnolia1.CallByNeed[
              com.sksamuel.avro4s.Decoder[String]
            ](anonfun149()),
            magnolia1.CallByNeed
              .withValueEvaluator(
                anonfun150(defaults, "regex")
              ),
            repeated,
            annotations,
            inheritedAnnotations,
            typeAnnotations,
            2
          )
        // Order must follow indices 0, 1, 2.
        val params = IArray(param, param1, param2)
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
    private def anonfun145(): Decoder[String] =
      Decoder.given_Decoder_String
    private def anonfun146(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => unsafeCast50(d()))
    private def unsafeCast50(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }: Option[String]
    private def anonfun147(): Decoder[Boolean] =
      Decoder.given_Decoder_Boolean
    private def anonfun148(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => unsafeCast51(d()))
    private def unsafeCast51(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }: Option[Boolean]
    private def anonfun149(): Decoder[String] =
      Decoder.given_Decoder_String
    private def anonfun150(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => unsafeCast52(d()))
    private def unsafeCast52(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }: Option[String]
    /**
     * Subtype test for Match on the Decoder side. Null gives false.
     */
    private def anonfun151(x: PolicyConstraint): Boolean =
      x.isInstanceOf[PolicyConstraint.Match] && x.isInstanceOf[PolicyConstraint]
    private def anonfun152(x: PolicyConstraint): PolicyConstraint.Match =
      x.asInstanceOf[PolicyConstraint.Match]
    /**
     * Decoder counterparts of initAnonfun19 to 26. There is one TypeInfo/full-name pair per
     * subtype of PolicyConstraint.
     */
    private def initAnonfun27(subtype: SealedTrait.Subtype[Decoder, PolicyConstraint, ?]): TypeInfo =
      subtype.typeInfo
    /**
     * Full name of the subtype, for example
     * "io.alrelin.core.domain.selfserve.policy.PolicyConstraint.Range" for Range.
     */
    private def initAnonfun28(subtype: SealedTrait.Subtype[Decoder, PolicyConstraint, ?]): String =
      subtype.typeInfo.full
    private def initAnonfun29(subtype: SealedTrait.Subtype[Decoder, PolicyConstraint, ?]): TypeInfo =
      subtype.typeInfo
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
    private def anonfun153(): SchemaFor[PolicyConstraint.Range] =
      {
        // Schema side of Range. Its indices must agree with the Range decoder: path 0, required 1,
        // min 2, max 3.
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
        val repeated: Map[String, Boolean] =
          List(
            "path" -> false,
            "required" -> false,
            "min" -> false,
            "max" -> false
          )
            .toMap[String, Boolean]
        // No field has a default, so each default evaluator returns None.
        val defaults: Map[String, Option[() => Any]] =
          List(
            "path" -> None,
            "required" -> None,
            "min" -> None,
            "max" -> None
          )
            .toMap[String, Option[() => Any]]
        val param = paramFromMaps[SchemaFor, PolicyConstraint.Range, String](
          "path",
          _root_.magnolia1.CallByNeed[SchemaFor[String]](
            anonfun154()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun155(defaults, "path")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          0
        )
        val param1 = paramFromMaps[SchemaFor, PolicyConstraint.Range, Boolean](
          "required",
          _root_.magnolia1.CallByNeed[SchemaFor[Boolean]](
            anonfun156()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun157(defaults, "required")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          1
        )
        // min at index 2, with a Long schema.
        val param2 = paramFromMaps[SchemaFor, PolicyConstraint.Range, Long](
          "min",
          _root_.magnolia1.CallByNeed[SchemaFor[Long]](
            anonfun158()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun159(defaults, "min")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          2
        )
        // max at index 3, the last field of Range.
        val param3 = paramFromMaps[SchemaFor, PolicyConstraint.Range, Long](
          "max",
          _root_.magnolia1.CallByNeed[SchemaFor[Long]](
            anonfun160()
          ),
          _root_.magnolia1.CallByNeed
            .withValueEvaluator(
              anonfun161(defaults, "max")
            ),
          repeated,
          annotations,
          inheritedAnnotations,
          typeAnnotations,
          3
        )
        // Four params in index order 0 to 3. This is also the field order of the Range record
        // schema.
        val params = IArray(param, param1, param2, param3)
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
     * String schema for the path field of Range.
     */
    private def anonfun154(): SchemaFor[String] =
      SchemaFor.StringSchemaFor

    private def anonfun155(defaults: Map[String, Option[() => Any]], label: String): Option[String] =
      defaults.get(label).flatten.flatMap(d => unsafeCast53(d()))

    private def unsafeCast53(any: Any): Option[String] = {
      Option.when(any == null || any.isInstanceOf[String])(any.asInstanceOf[String])
    }: Option[String]

    /**
     * Boolean schema for the required field of Range.
     */
    private def anonfun156(): SchemaFor[Boolean] =
      SchemaFor.given_SchemaFor_Boolean

    private def anonfun157(defaults: Map[String, Option[() => Any]], label: String): Option[Boolean] =
      defaults.get(label).flatten.flatMap(d => unsafeCast54(d()))

    private def unsafeCast54(any: Any): Option[Boolean] = {
      Option.when(any == null || any.isInstanceOf[Boolean])(any.asInstanceOf[Boolean])
    }: Option[Boolean]

    /**
     * Long schema, an Avro long, for the min field of Range.
     */
    private def anonfun158(): SchemaFor[Long] =
      SchemaFor.given_SchemaFor_Long

    private def anonfun159(defaults: Map[String, Option[() => Any]], label: String): Option[Long] =
      defaults.get(label).flatten.flatMap(d => unsafeCast55(d()))

    private def unsafeCast55(any: Any): Option[Long] = {
      Option.when(any == null || any.isInstanceOf[Long])(any.asInstanceOf[Long])
    }: Option[Long]

    /**
     * Long schema for the max field of Range.
     */
    private def anonfun160(): SchemaFor[Long] =
      SchemaFor.given_SchemaFor_Long

    private def anonfun161(defaults: Map[String, Option[() => Any]], label: String): Option[Long] =
      defaults.get(label).flatten.flatMap(d => unsafeCast56(d()))

    private def unsafeCast56(any: Any): Option[Long] = {
      Option.when(any == null || any.isInstanceOf[Long])(any.asInstanceOf[Long])
    }: Option[Long]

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

    private def subtype[Typeclass[_], S <: PolicyConstraint](
        short: String,
        index: Int,
        typeclass: => Typeclass[S],
        isType: PolicyConstraint => Boolean,
        asType: PolicyConstraint => S
    ): SealedTrait.Subtype[Typeclass, PolicyConstraint, S] =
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

    private val policyConstraintInfo = TypeInfo("io.alrelin.core.domain.selfserve.policy", "PolicyConstraint", Nil)

    /** A union of the four records, ordered by full name. */
    implicit val schemaFor: SchemaFor[PolicyConstraint] =
      SchemaFor.split(
        SealedTrait(
          policyConstraintInfo,
          IArray.from(
            List[SealedTrait.Subtype[SchemaFor, PolicyConstraint, ?]](
              subtype("Range", 0, anonfun153(), anonfun86, anonfun87),
              subtype("OneOf", 1, anonfun88(), anonfun95, anonfun96),
              subtype("NoneOf", 2, anonfun97(), anonfun104, anonfun105),
              subtype("Match", 3, anonfun106(), anonfun113, anonfun114)
            ).distinctBy(initAnonfun19).sortBy(initAnonfun20)
          ),
          IArray[Any](),
          IArray[Any](),
          false,
          IArray[Any]()
        )
      )

    implicit val decoder: Decoder[PolicyConstraint] =
      Decoder.split(
        SealedTrait(
          policyConstraintInfo,
          IArray.from(
            List[SealedTrait.Subtype[Decoder, PolicyConstraint, ?]](
              subtype("Range", 0, anonfun115(), anonfun124, anonfun125),
              subtype("OneOf", 1, anonfun126(), anonfun133, anonfun134),
              subtype("NoneOf", 2, anonfun135(), anonfun142, anonfun143),
              subtype("Match", 3, anonfun144(), anonfun151, anonfun152)
            ).distinctBy(initAnonfun27).sortBy(initAnonfun28)
          ),
          IArray[Any](),
          IArray[Any](),
          false,
          IArray[Any]()
        )
      )

    /** No helpers of the encoder side are left, so it is derived (each record is written by field name). */
    implicit val encoder: Encoder[PolicyConstraint] = Encoder.derived[PolicyConstraint]

    /** The Avro JSON form of a constraint: an object keyed by the full name of its record. */
    val jsonEncoder: JsonEncoder[PolicyConstraint] = CirceCodecFromAvro.deriveEncoder(schemaFor, encoder)
    val jsonDecoder: JsonDecoder[PolicyConstraint] = CirceCodecFromAvro.deriveDecoder(schemaFor, decoder)

    /** The constraints of a policy, as a jsonb array (cdk_admin.policies.constraints). */
    implicit val constraintsGet: Get[List[PolicyConstraint]] =
      jsonbGet.temap(json => JsonDecoder.decodeList(jsonDecoder).decodeJson(json).left.map(_.message))
    implicit val constraintsPut: Put[List[PolicyConstraint]] =
      jsonbPut.tcontramap(constraints => JsonEncoder.encodeList(jsonEncoder)(constraints))
  }
}
