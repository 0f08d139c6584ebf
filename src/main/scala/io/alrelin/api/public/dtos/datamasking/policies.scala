package io.alrelin.api.public.dtos.datamasking

import io.alrelin.datamasking.domain.{MaskingRule, Policy, PolicyWithName}
import io.circe.Codec
import sttp.tapir.Schema

/** A data-masking policy as a request body; `n` is the count of MaskFirstN and MaskLastN. */
final case class PolicyDto(topics: List[String], fields: List[String], rule: MaskingRule, n: Option[Int]) derives Codec.AsObject, Schema {
  def toDomain: Policy = Policy(topics, fields, rule, n)
}

final case class PolicyWithNameDto(name: String, topics: List[String], fields: List[String], rule: MaskingRule, n: Option[Int])
    derives Codec.AsObject, Schema

object PolicyWithNameDto {
  def fromDomain(p: PolicyWithName): PolicyWithNameDto =
    PolicyWithNameDto(p.name, p.policy.topics, p.policy.fields, p.policy.rule, p.policy.n)
}
