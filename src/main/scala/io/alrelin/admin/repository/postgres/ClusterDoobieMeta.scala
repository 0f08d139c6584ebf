/*
 * Supplies implicit doobie Get and Put instances that store encrypted cluster settings and the
 * monitoring sub-configuration as JSON using circe codecs. Most instances go through the jsonb
 * column codec. The Kafka Connect security instances instead write compact JSON text through the
 * String codec and parse that text on read. Importing the object's members brings these instances
 * into scope for queries.
 */
package io.alrelin.admin.repository.postgres

import doobie.postgres.circe.jsonb.implicits.*
import doobie.util.{Get, Put}
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.core.domain.cluster.*

/** Enable storing/fetching some ADT to the database in a JSON format.
  */
object ClusterDoobieMeta {
  import io.circe.syntax.*

  implicit val putSchemaRegistry: Put[EncryptedSchemaRegistry] =
    jsonbPut.contramap[EncryptedSchemaRegistry](_.asJson)
  implicit val getSchemaRegistry: Get[EncryptedSchemaRegistry] =
    // temap turns a circe decoding failure into a doobie read error carrying its message, so a
    // stored value that no longer matches the type fails the read instead of producing a value.
    jsonbGet.temap(_.as[EncryptedSchemaRegistry].left.map(_.message))

  implicit val putAmazonSecurity: Put[EncryptedAmazonSecurity] =
    jsonbPut.contramap[EncryptedAmazonSecurity](_.asJson)
  implicit val getAmazonSecurity: Get[EncryptedAmazonSecurity] =
    jsonbGet.temap(_.as[EncryptedAmazonSecurity].left.map(_.message))

  import io.circe.parser.parse

  implicit val putKafkaConnectSecurity: Put[EncryptedKafkaConnectSecurity] =
    // noSpaces renders compact text such as {"a":1}, which is written as an ordinary string rather
    // than through the jsonb codec.
    Put[String].contramap[EncryptedKafkaConnectSecurity](_.asJson.noSpaces)
  implicit val getKafkaConnectSecurity: Get[EncryptedKafkaConnectSecurity] =
    // flatMap chains parsing and decoding into one Either, so malformed text and a wrong shape
    // both surface as a read error with that failure's message.
    Get[String].temap(s => parse(s).flatMap(_.as[EncryptedKafkaConnectSecurity]).left.map(_.getMessage))

  implicit val putKsqlDBSecurity: Put[EncryptedKsqlDBSecurity] =
    jsonbPut.contramap[EncryptedKsqlDBSecurity](_.asJson)
  implicit val getKsqlDBSecurity: Get[EncryptedKsqlDBSecurity] =
    jsonbGet.temap(_.as[EncryptedKsqlDBSecurity].left.map(_.message))

  implicit val putMonitoring: Put[SubConfiguration[Monitoring]] =
    jsonbPut.contramap[SubConfiguration[Monitoring]](_.asJson)
  implicit val getMonitoring: Get[SubConfiguration[Monitoring]] =
    jsonbGet.temap(_.as[SubConfiguration[Monitoring]].left.map(_.message))
}
