package io.alrelin.admin.repository.postgres

object ApplicationPolicyDoobieMeta {

  object PolicyConstraintCodec {}

}
