/*
 * Converts Kafka cluster configuration between its plain form and its stored form by passing each
 * secret field through an EncryptionClient and copying every other field unchanged. Encryption
 * yields a ZIO Task, so any failed encrypt fails the whole Task. Decryption yields an Either of
 * DecryptionError, so a failed decrypt becomes a Left. Private helpers each handle one part by
 * matching on its cases: schema registry security, Amazon security, schema registry and Kafka
 * flavor. The public methods encryptCreateRequest, encryptUpdateRequest and decryptCluster combine
 * those helpers over optional and collection fields with zio-prelude forEach.
 */
package io.alrelin.admin.service

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.domain.dtos.{CreateKafkaClusterRequest, UpdateKafkaClusterRequest}
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.consoleplus.model.KafkaFlavor.Aiven
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.{AmazonSecurity, ConfluentLikeSchemaRegistrySecurity, EncryptedAmazonSecurity, EncryptedConfluentLikeSchemaRegistrySecurity, EncryptedKafkaCluster, EncryptedKafkaConnect, EncryptedKafkaConnectWithId, EncryptedKafkaFlavor, EncryptedKsqlDB, EncryptedKsqlDBWithId, EncryptedSchemaRegistry, EncryptedSchemaRegistryWithId, KafkaCluster, KafkaConnect, KafkaConnectWithId, KsqlDB, KsqlDBWithId, Monitoring, SchemaRegistry, SchemaRegistryWithId}
import io.alrelin.core.domain.clusters.values.{AmazonPrivateKey, AmazonSecretKey, BootstrapServers, Color, Icon, KafkaAccessCertPem, KafkaAccessKeyPem, KafkaClusterProperties}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterName, ClusterSlug}
import io.alrelin.core.domain.values.{EncryptedAmazonPrivateKey, EncryptedAmazonSecretKey}
import io.alrelin.core.domain.cluster.ConfluentLikeSchemaRegistrySecurity.{BasicAuth, BearerToken, NoSecurity, SSLAuth}
import io.alrelin.core.domain.cluster.KafkaConnectSecurity.{KafkaConnectBasicAuth, KafkaConnectBearerToken, KafkaConnectNoSecurity, KafkaConnectSSLAuth}
import io.alrelin.core.domain.cluster.KsqlDBSecurity.{KsqlDBBasicAuth, KsqlDBBearerToken, KsqlDBNoSecurity, KsqlDBSSLAuth}
import io.alrelin.core.domain.cluster.EncryptedKafkaConnectSecurity.{KafkaConnectBasicAuth => EncryptedKafkaConnectBasicAuth, KafkaConnectBearerToken => EncryptedKafkaConnectBearerToken, KafkaConnectNoSecurity => EncryptedKafkaConnectNoSecurity, KafkaConnectSSLAuth => EncryptedKafkaConnectSSLAuth}
import io.alrelin.core.domain.cluster.EncryptedKsqlDBSecurity.{KsqlDBBasicAuth => EncryptedKsqlDBBasicAuth, KsqlDBBearerToken => EncryptedKsqlDBBearerToken, KsqlDBNoSecurity => EncryptedKsqlDBNoSecurity, KsqlDBSSLAuth => EncryptedKsqlDBSSLAuth}
import io.alrelin.core.domain.clusters.values.KafkaClusterProperties.wrapAll
import io.alrelin.core.domain.cluster.SchemaRegistry.{ConfluentLike, Glue}
import io.alrelin.core.domain.cluster.AmazonSecurity.{Credentials, FromContext, FromRole, IAMAnywhere}
import io.alrelin.core.domain.cluster.EncryptedAmazonSecurity.{Credentials => EncryptedCredentials, FromContext => EncryptedFromContext, FromRole => EncryptedFromRole, IAMAnywhere => EncryptedIAMAnywhere}
import io.alrelin.core.domain.cluster.EncryptedConfluentLikeSchemaRegistrySecurity.{BasicAuth => EncryptedBasicAuth, BearerToken => EncryptedBearerToken, NoSecurity => EncryptedNoSecurity, SSLAuth => EncryptedSSLAuth}
import io.alrelin.core.domain.cluster.EncryptedKafkaFlavor.{Aiven => EncryptedAiven, Confluent => EncryptedConfluent, Gateway => EncryptedGateway}
import io.alrelin.core.domain.cluster.EncryptedSchemaRegistry.{ConfluentLike => EncryptedConfluentLike, Glue => EncryptedGlue}
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.core.service.crypto.EncryptionClient.DecryptionError
import io.alrelin.core.service.crypto.types.EncryptedString
import zio.{Task, ZIO}
import zio.prelude.{BicovariantOps, ForEachOps}

/**
 * The object holds no state. Every method takes the EncryptionClient in its own first parameter
 * list, so it can be partially applied and handed to forEach, as decryptCluster does with
 * decryptKafkaConnectWithId(encryptionClient).
 */
object EncryptionUtils {

  /**
   * Encrypts only the secret parts of a Confluent-style registry's auth, and the BasicAuth user
   * name is kept readable. Bearer tokens and SSL material are held as NonEmptyString, so the
   * ciphertext goes back through unsafeFrom, which throws if the client returned an empty string.
   */
  private def encryptConfluentSecurity(encryptionClient: EncryptionClient)(
      security: ConfluentLikeSchemaRegistrySecurity
  ): Task[EncryptedConfluentLikeSchemaRegistrySecurity] =
    security match {
      case NoSecurity => ZIO.succeed(EncryptedNoSecurity)
      case BasicAuth(user, password) =>
        encryptionClient
          .encrypt(password)
          .map(EncryptedBasicAuth(user, _))
      case BearerToken(token) =>
        encryptionClient
          .encrypt(token.value)
          .map(encrypted => EncryptedBearerToken(NonEmptyString.unsafeFrom(encrypted)))
      case SSLAuth(key, certificateChain) =>
        // The key is encrypted before the chain in sequence. For example, if encrypting the key
        // fails, the Task fails and the client is never called for the certificate chain.
        for {
          encryptedKey              <- encryptionClient.encrypt(key.value)
          encryptedCertificateChain <- encryptionClient.encrypt(certificateChain.value)
        } yield EncryptedSSLAuth(
          NonEmptyString.unsafeFrom(encryptedKey),
          NonEmptyString.unsafeFrom(encryptedCertificateChain)
        )
    }

  /**
   * Mirror of encryptConfluentSecurity. Each stored ciphertext is wrapped in EncryptedString
   * before decrypting, and a DecryptionError from the client becomes the Left of the result. A
   * decrypted empty token, key or chain makes unsafeFrom throw rather than produce a Left.
   */
  private def decryptConfluentSecurity(
      encryptionClient: EncryptionClient
  )(security: EncryptedConfluentLikeSchemaRegistrySecurity): Either[DecryptionError, ConfluentLikeSchemaRegistrySecurity] =
    security match {
      case EncryptedNoSecurity => Right(NoSecurity)
      case EncryptedBasicAuth(user, password) =>
        encryptionClient.decrypt(EncryptedString(password)).map(BasicAuth(user, _))
      case EncryptedBearerToken(token) =>
        encryptionClient.decrypt(EncryptedString(token.value)).map(decrypted => BearerToken(NonEmptyString.unsafeFrom(decrypted)))
      case EncryptedSSLAuth(key, certificateChain) =>
        // Either's for-comprehension stops at the first Left, so a failed key decryption means the
        // chain is never decrypted.
        for {
          decryptedKey              <- encryptionClient.decrypt(EncryptedString(key.value))
          decryptedCertificateChain <- encryptionClient.decrypt(EncryptedString(certificateChain.value))
        } yield SSLAuth(
          NonEmptyString.unsafeFrom(decryptedKey),
          NonEmptyString.unsafeFrom(decryptedCertificateChain)
        )
    }

  /**
   * Of the four Amazon cases, only Credentials and IAMAnywhere hold a secret. FromContext and
   * FromRole are rewrapped as their encrypted twins without touching the client.
   */
  private def encryptAmazonSecurity(
      encryptionClient: EncryptionClient
  )(security: AmazonSecurity): Task[EncryptedAmazonSecurity] =
    security match {
      case FromContext(profile) => ZIO.succeed(EncryptedFromContext(profile))
      case FromRole(role)       => ZIO.succeed(EncryptedFromRole(role))
      // Only the secret key is encrypted. The access key id is stored as given, which is why the
      // two fields have different types on the encrypted side.
      case Credentials(accessKeyId, secretKey) =>
        encryptionClient
          .encrypt(secretKey.value)
          .map(encryptedSecretKey => EncryptedCredentials(accessKeyId, EncryptedAmazonSecretKey(encryptedSecretKey)))
      // Only the private key is encrypted. The trust anchor, profile and role ARNs and the
      // certificate are copied as they are.
      case IAMAnywhere(trustAnchorArn, profileArn, roleArn, certificate, privateKey) =>
        encryptionClient
          .encrypt(privateKey.value)
          .map(encryptedPrivateKey =>
            EncryptedIAMAnywhere(trustAnchorArn, profileArn, roleArn, certificate, EncryptedAmazonPrivateKey(encryptedPrivateKey))
          )
    }

  /**
   * Reverses encryptAmazonSecurity case by case. A decrypted secret or private key must be
   * non-empty, because NonEmptyString.unsafeFrom throws on an empty string instead of returning a
   * Left.
   */
  private def decryptAmazonSecurity(
      encryptionClient: EncryptionClient
  )(security: EncryptedAmazonSecurity): Either[DecryptionError, AmazonSecurity] =
    security match {
      case EncryptedFromContext(profile) => Right(FromContext(profile))
      case EncryptedFromRole(role)       => Right(FromRole(role))
      // The stored secret key is wrapped in EncryptedString for the client, and the plain result
      // is rewrapped as AmazonSecretKey.
      case EncryptedCredentials(accessKeyId, secretKey) =>
        encryptionClient
          .decrypt(EncryptedString(secretKey))
          .map(decryptedSecretKey => Credentials(accessKeyId, AmazonSecretKey(NonEmptyString.unsafeFrom(decryptedSecretKey))))
      case EncryptedIAMAnywhere(trustAnchorArn, profileArn, roleArn, certificate, privateKey) =>
        encryptionClient
          .decrypt(EncryptedString(privateKey))
          .map(decryptedPrivateKey =>
            IAMAnywhere(trustAnchorArn, profileArn, roleArn, certificate, AmazonPrivateKey(NonEmptyString.unsafeFrom(decryptedPrivateKey)))
          )
    }

  /**
   * Encrypts the registry's security and its optional properties blob. The URL and the
   * untrusted-certificate flag stay plain.
   */
  private def encryptConfluentSchemaRegistry(
      encryptionClient: EncryptionClient
  )(schemaRegistry: ConfluentLike): Task[EncryptedConfluentLike] = {
    // This only builds a lazy Task. Nothing is encrypted until the for-comprehension below runs it
    // after the security step, so a security failure skips property encryption. For a None,
    // forEach yields None without calling the client.
    val encryptedSchemaRegistryProperties =
      schemaRegistry.properties.forEach(props =>
        encryptionClient.encrypt(props).map(EncryptedConfluentLike.EncryptedSchemaRegistryProperties(_))
      )

    for {
      encryptedSecurity <- encryptConfluentSecurity(encryptionClient)(schemaRegistry.security)
      properties        <- encryptedSchemaRegistryProperties
    } yield EncryptedConfluentLike(
      schemaRegistry.url,
      encryptedSecurity,
      properties,
      schemaRegistry.ignoreUntrustedCertificate
    )
  }

  private def decryptConfluentSchemaRegistry(encryptionClient: EncryptionClient)(
      schemaRegistry: EncryptedConfluentLike
  ): Either[DecryptionError, ConfluentLike] = {
    // Unlike in the Task version, these vals are eager Either values, so both security and
    // properties are decrypted here, before the for-comprehension. The for-comprehension then
    // returns the security Left first if both failed.
    val decryptedSecurity =
      decryptConfluentSecurity(encryptionClient)(schemaRegistry.security)
    val decryptedSchemaRegistryProperties =
      // A None property blob stays None. A Some is decrypted and rewrapped as
      // SchemaRegistryProperties.
      schemaRegistry.properties.forEach(encrypted =>
        encryptionClient.decrypt(EncryptedString(encrypted)).map(ConfluentLike.SchemaRegistryProperties(_))
      )

    for {
      security   <- decryptedSecurity
      properties <- decryptedSchemaRegistryProperties
    } yield ConfluentLike(
      schemaRegistry.url,
      security,
      properties,
      schemaRegistry.ignoreUntrustedCertificate
    )
  }

  /**
   * A Glue registry's name and region are copied. Only its Amazon security can hold a secret, so
   * that is the only step that can fail.
   */
  private def encryptGlueSchemaRegistry(
      encryptionClient: EncryptionClient
  )(schemaRegistry: Glue): Task[EncryptedGlue] =
    for {
      encryptedSecurity <- encryptAmazonSecurity(encryptionClient)(schemaRegistry.security)
    } yield EncryptedGlue(
      schemaRegistry.registryName,
      schemaRegistry.region,
      encryptedSecurity
    )

  /**
   * Decrypts only the Amazon security; any DecryptionError from it is the Left of the whole
   * result.
   */
  private def decryptGlueSchemaRegistry(encryptionClient: EncryptionClient)(
      schemaRegistry: EncryptedGlue
  ): Either[DecryptionError, Glue] =
    for {
      security <- decryptAmazonSecurity(encryptionClient)(schemaRegistry.security)
    } yield Glue(
      schemaRegistry.registryName,
      schemaRegistry.region,
      security
    )

  /**
   * Dispatches on the registry's runtime case to the matching helper, so the encrypted value keeps
   * the same kind of registry it came from.
   */
  private def encryptSchemaRegistry(
      encryptionClient: EncryptionClient
  )(schemaRegistry: SchemaRegistry): Task[EncryptedSchemaRegistry] =
    schemaRegistry match {
      case glue: Glue              => encryptGlueSchemaRegistry(encryptionClient)(glue)
      case confluent: ConfluentLike => encryptConfluentSchemaRegistry(encryptionClient)(confluent)
    }

  /**
   * Picks the decrypt helper by the stored registry's case, matching the dispatch in
   * encryptSchemaRegistry.
   */
  private def decryptSchemaRegistry(encryptionClient: EncryptionClient)(
      schemaRegistry: EncryptedSchemaRegistry
  ): Either[DecryptionError, SchemaRegistry] =
    schemaRegistry match {
      case encryptedGlue: EncryptedGlue =>
        decryptGlueSchemaRegistry(encryptionClient)(encryptedGlue)
      case encryptedConfluent: EncryptedConfluentLike =>
        decryptConfluentSchemaRegistry(encryptionClient)(encryptedConfluent)
    }

  /**
   * Strips the id, encrypts the rest and reattaches the same id afterwards, so the id itself never
   * passes through the client.
   */
  def encryptKafkaConnectWithId(encryptionClient: EncryptionClient)(
      kafkaConnect: KafkaConnectWithId
  ): Task[EncryptedKafkaConnectWithId] =
    encryptKafkaConnect(encryptionClient)(kafkaConnect.withoutId)
      .map(_.withId(kafkaConnect.id))

  /**
   * Encrypts only the security case of a Kafka Connect. Slug, URL, name, headers, certificate flag
   * and labels are copied as they are.
   */
  def encryptKafkaConnect(
      encryptionClient: EncryptionClient
  )(kafkaConnect: KafkaConnect): Task[EncryptedKafkaConnect] =
    for {
      // Uses the same case pattern as encryptConfluentSecurity, applied to the Kafka Connect
      // security types. For SSL, the key is encrypted before the chain, and a failure on the key
      // skips the chain.
      encryptedSecurity <- kafkaConnect.security match {
        case KafkaConnectNoSecurity => ZIO.succeed(EncryptedKafkaConnectNoSecurity)
        case KafkaConnectBasicAuth(user, password) =>
          encryptionClient.encrypt(password).map(EncryptedKafkaConnectBasicAuth(user, _))
        case KafkaConnectBearerToken(token) =>
          encryptionClient
            .encrypt(token.value)
            .map(encrypted => EncryptedKafkaConnectBearerToken(NonEmptyString.unsafeFrom(encrypted)))
        case KafkaConnectSSLAuth(key, certificateChain) =>
          for {
            encryptedKey              <- encryptionClient.encrypt(key.value)
            encryptedCertificateChain <- encryptionClient.encrypt(certificateChain.value)
          } yield EncryptedKafkaConnectSSLAuth(
            NonEmptyString.unsafeFrom(encryptedKey),
            NonEmptyString.unsafeFrom(encryptedCertificateChain)
          )
      }
    } yield EncryptedKafkaConnect(
      kafkaConnect.slug,
      kafkaConnect.url,
      kafkaConnect.name,
      encryptedSecurity,
      kafkaConnect.headers,
      kafkaConnect.ignoreUntrustedCertificate,
      kafkaConnect.labels
    )

  /**
   * Works like encryptKafkaConnectWithId: the id is removed before encryption and put back on the
   * encrypted value.
   */
  def encryptKsqlDBWithId(encryptionClient: EncryptionClient)(
      ksqlDB: KsqlDBWithId
  ): Task[EncryptedKsqlDBWithId] =
    encryptKsqlDB(encryptionClient)(ksqlDB.withoutId)
      .map(_.withId(ksqlDB.id))

  /**
   * Encrypts only the ksqlDB security case. URL, slug, name, headers and the certificate flag stay
   * plain.
   */
  def encryptKsqlDB(
      encryptionClient: EncryptionClient
  )(ksqlDB: KsqlDB): Task[EncryptedKsqlDB] =
    for {
      encryptedSecurity <- ksqlDB.security match {
        case KsqlDBNoSecurity => ZIO.succeed(EncryptedKsqlDBNoSecurity)
        case KsqlDBBasicAuth(user, password) =>
          encryptionClient.encrypt(password).map(EncryptedKsqlDBBasicAuth(user, _))
        case KsqlDBBearerToken(token) =>
          encryptionClient
            .encrypt(token.value)
            .map(encrypted => EncryptedKsqlDBBearerToken(NonEmptyString.unsafeFrom(encrypted)))
        // Two encrypt calls run in order, key first. A non-empty result is required for each, or
        // unsafeFrom throws.
        case KsqlDBSSLAuth(key, certificateChain) =>
          for {
            encryptedKey              <- encryptionClient.encrypt(key.value)
            encryptedCertificateChain <- encryptionClient.encrypt(certificateChain.value)
          } yield EncryptedKsqlDBSSLAuth(
            NonEmptyString.unsafeFrom(encryptedKey),
            NonEmptyString.unsafeFrom(encryptedCertificateChain)
          )
      }
    } yield EncryptedKsqlDB(
      ksqlDB.url,
      ksqlDB.slug,
      ksqlDB.name,
      encryptedSecurity,
      ksqlDB.headers,
      ksqlDB.ignoreUntrustedCertificate
    )

  /**
   * Decrypts the inner registry and pairs the result with the unchanged id. A Left from the
   * registry passes through as is.
   */
  private def decryptSchemaRegistryWithId(encryptionClient: EncryptionClient)(
      schemaRegistry: EncryptedSchemaRegistryWithId
  ): Either[DecryptionError, SchemaRegistryWithId] =
    decryptSchemaRegistry(encryptionClient)(schemaRegistry.schemaRegistry)
      .map(SchemaRegistryWithId(schemaRegistry.id, _))

  /**
   * Decrypts only the security case of a stored Kafka Connect and rebuilds it with the same id and
   * the plain fields copied over. The first DecryptionError ends it as a Left.
   */
  private def decryptKafkaConnectWithId(
      encryptionClient: EncryptionClient
  )(kafkaConnect: EncryptedKafkaConnectWithId): Either[DecryptionError, KafkaConnectWithId] =
    for {
      security <- kafkaConnect.security match {
        case EncryptedKafkaConnectNoSecurity =>
          Right(KafkaConnectNoSecurity)
        case EncryptedKafkaConnectBasicAuth(user, password) =>
          encryptionClient.decrypt(EncryptedString(password)).map(KafkaConnectBasicAuth(user, _))
        case EncryptedKafkaConnectBearerToken(token) =>
          encryptionClient.decrypt(EncryptedString(token.value)).map(decrypted => KafkaConnectBearerToken(NonEmptyString.unsafeFrom(decrypted)))
        case EncryptedKafkaConnectSSLAuth(encryptedKey, encryptedCertificateChain) =>
          for {
            key              <- encryptionClient.decrypt(EncryptedString(encryptedKey.value))
            certificateChain <- encryptionClient.decrypt(EncryptedString(encryptedCertificateChain.value))
          } yield KafkaConnectSSLAuth(
            NonEmptyString.unsafeFrom(key),
            NonEmptyString.unsafeFrom(certificateChain)
          )
      }
    } yield KafkaConnectWithId(
      kafkaConnect.id,
      kafkaConnect.slug,
      kafkaConnect.url,
      kafkaConnect.name,
      security,
      kafkaConnect.headers,
      kafkaConnect.ignoreUntrustedCertificate,
      kafkaConnect.labels
    )

  /**
   * Public method that takes the same steps as decryptKafkaConnectWithId: the security case is
   * decrypted and every other field, the id included, is copied unchanged.
   */
  def decryptKafkaConnect(encryptionClient: EncryptionClient)(kafkaConnect: EncryptedKafkaConnectWithId): Either[DecryptionError, KafkaConnectWithId] =
    for {
      security <- kafkaConnect.security match {
        case EncryptedKafkaConnectNoSecurity =>
          Right(KafkaConnectNoSecurity)
        case EncryptedKafkaConnectBasicAuth(user, password) =>
          encryptionClient.decrypt(EncryptedString(password)).map(KafkaConnectBasicAuth(user, _))

        case EncryptedKafkaConnectBearerToken(token) =>
          encryptionClient.decrypt(EncryptedString(token.value)).map(decrypted => KafkaConnectBearerToken(NonEmptyString.unsafeFrom(decrypted)))

        case EncryptedKafkaConnectSSLAuth(encryptedKey, encryptedCertificateChain) =>
          for {
            key                       <- encryptionClient.decrypt(EncryptedString(encryptedKey.value))
            decryptedCertificateChain <- encryptionClient.decrypt(EncryptedString(encryptedCertificateChain.value))
          } yield KafkaConnectSSLAuth(
            NonEmptyString.unsafeFrom(key),
            NonEmptyString.unsafeFrom(decryptedCertificateChain)
          )

      }
    } yield KafkaConnectWithId(
      kafkaConnect.id,
      kafkaConnect.slug,
      kafkaConnect.url,
      kafkaConnect.name,
      security,
      kafkaConnect.headers,
      kafkaConnect.ignoreUntrustedCertificate,
      kafkaConnect.labels
    )

  /**
   * Decrypts the ksqlDB security case and keeps the id, slug, URL, name, headers and certificate
   * flag. A DecryptionError becomes the Left, while an empty decrypted token, key or chain makes
   * unsafeFrom throw.
   */
  def decryptKsqlDB(encryptionClient: EncryptionClient)(
      ksqldb: EncryptedKsqlDBWithId
  ): Either[DecryptionError, KsqlDBWithId] =
    for {
      security <- ksqldb.security match {
        case EncryptedKsqlDBNoSecurity => Right(KsqlDBNoSecurity)
        case EncryptedKsqlDBBasicAuth(user, password) =>
          encryptionClient.decrypt(EncryptedString(password)).map(KsqlDBBasicAuth(user, _))
        case EncryptedKsqlDBBearerToken(token) =>
          encryptionClient.decrypt(EncryptedString(token.value)).map(decrypted => KsqlDBBearerToken(NonEmptyString.unsafeFrom(decrypted)))
        case EncryptedKsqlDBSSLAuth(encryptedKey, encryptedCertificateChain) =>
          for {
            decryptedKey              <- encryptionClient.decrypt(EncryptedString(encryptedKey.value))
            decryptedCertificateChain <- encryptionClient.decrypt(EncryptedString(encryptedCertificateChain.value))
          } yield KsqlDBSSLAuth(
            NonEmptyString.unsafeFrom(decryptedKey),
            NonEmptyString.unsafeFrom(decryptedCertificateChain)
          )
      }
    } yield KsqlDBWithId(ksqldb.id, ksqldb.slug, ksqldb.url, ksqldb.name, security, ksqldb.headers, ksqldb.ignoreUntrustedCertificate)

  /**
   * Only the Aiven API token is secret. The project and service name are kept plain.
   */
  private def encryptAivenFlavor(encryptionClient: EncryptionClient)(aiven: Aiven): Task[EncryptedAiven] =
    encryptionClient
      .encrypt(aiven.apiToken)
      .map(encryptedApiToken => EncryptedAiven(encryptedApiToken, aiven.project, aiven.serviceName))

  /**
   * Only the Confluent secret is encrypted. The key and the environment and cluster ids are copied
   * as given.
   */
  private def encryptConfluentFlavor(encryptionClient: EncryptionClient)(confluent: KafkaFlavor.Confluent): Task[EncryptedConfluent] =
    encryptionClient
      .encrypt(confluent.secret)
      .map(encryptedSecret =>
        EncryptedConfluent(
          confluent.key,
          encryptedSecret,
          confluent.confluentEnvironmentId,
          confluent.confluentClusterId
        )
      )

  /**
   * Only the gateway password is encrypted. The URL, user, virtual cluster and certificate flag
   * stay plain.
   */
  private def encryptGatewayFlavor(encryptionClient: EncryptionClient)(gateway: KafkaFlavor.Gateway): Task[EncryptedGateway] =
    encryptionClient
      .encrypt(gateway.password)
      .map(encryptedPassword =>
        EncryptedGateway(
          gateway.url,
          gateway.user,
          encryptedPassword,
          gateway.virtualCluster,
          gateway.ignoreUntrustedCertificate
        )
      )

  /**
   * The stored API token goes to the client directly, without an EncryptedString wrapper as used
   * elsewhere, and is rebuilt into a plain Aiven flavor.
   */
  private def decryptAivenFlavor(client: EncryptionClient)(aiven: EncryptedAiven): Either[DecryptionError, Aiven] =
    client
      .decrypt(aiven.apiToken)
      .map(decryptedApiToken => KafkaFlavor.Aiven(decryptedApiToken, aiven.project, aiven.serviceName))

  /**
   * Decrypts the stored secret and rebuilds the Confluent flavor with the other fields unchanged.
   */
  private def decryptConfluentFlavor(
      client: EncryptionClient
  )(confluent: EncryptedConfluent): Either[DecryptionError, KafkaFlavor.Confluent] =
    client
      .decrypt(confluent.secret)
      .map(decryptedSecret =>
        KafkaFlavor.Confluent(
          confluent.key,
          decryptedSecret,
          confluent.confluentEnvironmentId,
          confluent.confluentClusterId
        )
      )

  /**
   * Decrypts the stored password and rebuilds the Gateway flavor with the other fields unchanged.
   */
  private def decryptGatewayFlavor(
      client: EncryptionClient
  )(gateway: EncryptedGateway): Either[DecryptionError, KafkaFlavor.Gateway] =
    client
      .decrypt(gateway.password)
      .map(decryptedPassword =>
        KafkaFlavor.Gateway(
          gateway.url,
          gateway.user,
          decryptedPassword,
          gateway.virtualCluster,
          gateway.ignoreUntrustedCertificate
        )
      )

  /**
   * Routes each of the three flavors to its own helper. The flavor of the result matches the
   * flavor of the input.
   */
  private def encryptKafkaFlavor(
      encryptionClient: EncryptionClient
  )(kafkaFlavor: KafkaFlavor): Task[EncryptedKafkaFlavor] =
    kafkaFlavor match {
      case aiven: Aiven             => encryptAivenFlavor(encryptionClient)(aiven)
      case confluent: KafkaFlavor.Confluent => encryptConfluentFlavor(encryptionClient)(confluent)
      case gateway: KafkaFlavor.Gateway     => encryptGatewayFlavor(encryptionClient)(gateway)
    }

  /**
   * Chooses the decrypt helper from the stored flavor's case, mirroring encryptKafkaFlavor.
   */
  private def decryptKafkaFlavor(client: EncryptionClient)(
      kafkaFlavor: EncryptedKafkaFlavor
  ): Either[DecryptionError, KafkaFlavor] =
    kafkaFlavor match {
      case aiven: EncryptedAiven             => decryptAivenFlavor(client)(aiven)
      case confluent: EncryptedConfluent     => decryptConfluentFlavor(client)(confluent)
      case gateway: EncryptedGateway         => decryptGatewayFlavor(client)(gateway)
    }

  /**
   * Builds a create request from plain fields, encrypting the secret-bearing ones in the order of
   * the for-comprehension and failing the Task on the first encryption error. For example, no
   * schema registry, two Kafka Connects and one ksqlDB give a None registry, two
   * encryptKafkaConnectWithId runs and one encryptKsqlDBWithId run.
   */
  def encryptCreateRequest(client: EncryptionClient)(
      id: Option[ClusterId],
      organizationId: OrganizationId,
      name: ClusterName,
      bootstrapServers: BootstrapServers,
      properties: Option[KafkaClusterProperties],
      color: Option[Color],
      icon: Option[Icon],
      schemaRegistry: Option[SchemaRegistry],
      kafkaConnects: Set[KafkaConnectWithId],
      ignoreUntrustedCertificate: Boolean,
      accessCert: Option[KafkaAccessCertPem],
      accessKey: Option[KafkaAccessKeyPem],
      monitoring: SubConfiguration[Monitoring],
      clusterSlug: ClusterSlug,
      amazonSecurity: Option[AmazonSecurity],
      isIndexingEnabled: Boolean,
      kafkaFlavor: Option[KafkaFlavor],
      ksqlDBs: Set[KsqlDBWithId],
      labels: Map[LabelKey, String]
  ): Task[CreateKafkaClusterRequest] =
    for {
      // Optional fields go through forEach, so a None skips the client and stays None in the
      // request.
      encryptedProperties     <- properties.forEach(props => client.encrypt(props).map(EncryptedKafkaCluster.EncryptedClusterProperties(_)))
      encryptedSchemaRegistry <- schemaRegistry.forEach(encryptSchemaRegistry(client)(_))
      // The set is turned into a list to be traversed within the Task, and it is made a set again
      // when the request is built.
      encryptedKafkaConnects  <- kafkaConnects.toList.forEach(encryptKafkaConnectWithId(client)(_))
      // Only the access key is encrypted here. The access certificate is passed into the request
      // as given.
      encryptedAccessKey      <- accessKey.forEach(key => client.encrypt(key).map(EncryptedKafkaCluster.EncryptedKafkaAccessKeyPem(_)))
      // Partially applying encryptAmazonSecurity to the client gives the function that forEach
      // applies to the Option.
      encryptedAmazonSecurity <- amazonSecurity.forEach(encryptAmazonSecurity(client))
      encryptedKafkaFlavor    <- kafkaFlavor.forEach(encryptKafkaFlavor(client)(_))
      encryptedKsqlDBs        <- ksqlDBs.toList.forEach(encryptKsqlDBWithId(client)(_))
    } yield CreateKafkaClusterRequest(
      id,
      organizationId,
      name,
      bootstrapServers,
      encryptedProperties,
      color,
      icon,
      encryptedSchemaRegistry,
      encryptedKafkaConnects.toSet,
      ignoreUntrustedCertificate,
      accessCert,
      encryptedAccessKey,
      monitoring,
      clusterSlug,
      encryptedAmazonSecurity,
      isIndexingEnabled,
      encryptedKafkaFlavor,
      encryptedKsqlDBs.toSet,
      labels
    )

  /**
   * Works like encryptCreateRequest but takes ModifyOrKeepPrevious wrappers for Kafka Connects,
   * indexing, ksqlDBs and labels. Indexing and labels pass through untouched, and the two
   * collection wrappers are traversed so their contents are encrypted with the wrapper kept.
   */
  def encryptUpdateRequest(client: EncryptionClient)(
      id: ClusterId,
      organizationId: OrganizationId,
      name: ClusterName,
      bootstrapServers: BootstrapServers,
      properties: Option[KafkaClusterProperties],
      color: Option[Color],
      icon: Option[Icon],
      schemaRegistry: Option[SchemaRegistry],
      kafkaConnects: UpdateKafkaClusterRequest.ModifyOrKeepPrevious[Set[KafkaConnectWithId]],
      ignoreUntrustedCertificate: Boolean,
      accessCert: Option[KafkaAccessCertPem],
      accessKey: Option[KafkaAccessKeyPem],
      monitoring: SubConfiguration[Monitoring],
      amazonSecurity: Option[AmazonSecurity],
      isIndexingEnabled: UpdateKafkaClusterRequest.ModifyOrKeepPrevious[Boolean],
      kafkaFlavor: Option[KafkaFlavor],
      ksqlDBs: UpdateKafkaClusterRequest.ModifyOrKeepPrevious[Set[KsqlDBWithId]],
      labels: UpdateKafkaClusterRequest.ModifyOrKeepPrevious[Map[LabelKey, String]]
  ): Task[UpdateKafkaClusterRequest] =
    for {
      encryptedProperties <- properties.forEach(props => client.encrypt(props).map(EncryptedKafkaCluster.EncryptedClusterProperties(_)))
      encryptedSchemaRegistry <- schemaRegistry.forEach(
        encryptSchemaRegistry(client)(_)
      )
      // The outer forEach runs over the ModifyOrKeepPrevious wrapper, and the inner one encrypts
      // each Kafka Connect in the set it holds. The list is made a set again so the wrapper type
      // stays the same.
      encryptedKafkaConnects <- kafkaConnects.forEach(set => set.toList.forEach(encryptKafkaConnectWithId(client)).map(_.toSet))
      encryptedAccessKey     <- accessKey.forEach(key => client.encrypt(key).map(EncryptedKafkaCluster.EncryptedKafkaAccessKeyPem(_)))
      encryptedAmazonSecurity <- amazonSecurity.forEach(
        encryptAmazonSecurity(client)
      )
      encryptedKafkaFlavor <- kafkaFlavor.forEach(encryptKafkaFlavor(client))
      // Uses the same nested traversal as the Kafka Connects above, applied to the ksqlDB set.
      encryptedKsqlDBs <- ksqlDBs.forEach(set => set.toList.forEach(encryptKsqlDBWithId(client)).map(_.toSet))
    } yield UpdateKafkaClusterRequest(
      id,
      organizationId,
      name,
      bootstrapServers,
      encryptedProperties,
      color,
      icon,
      encryptedSchemaRegistry,
      encryptedKafkaConnects,
      ignoreUntrustedCertificate,
      accessCert,
      encryptedAccessKey,
      monitoring,
      encryptedAmazonSecurity,
      isIndexingEnabled,
      encryptedKafkaFlavor,
      encryptedKsqlDBs,
      labels
    )

  /**
   * Rebuilds a plain KafkaCluster from its stored form, decrypting properties, schema registry,
   * Kafka Connects, ksqlDBs, access key, Amazon security and flavor in that order. The first
   * DecryptionError becomes the Left; ids, timestamps, names and other plain fields are copied.
   */
  def decryptCluster(
      encryptionClient: EncryptionClient
  )(
      encryptedCluster: EncryptedKafkaCluster
  ): Either[DecryptionError, KafkaCluster] =
    for {
      // Properties are decrypted to a raw string without an emptiness check, and wrapAll receives
      // the resulting Option when the cluster is built.
      decryptedProperties     <- encryptedCluster.properties.forEach(props => encryptionClient.decrypt(EncryptedString(props)))
      decryptedSchemaRegistry <- encryptedCluster.schemaRegistry.forEach(decryptSchemaRegistryWithId(encryptionClient))
      // Each stored Kafka Connect is decrypted through the private helper. A Left for any one of
      // them makes the whole result a Left.
      decryptedKafkaConnects  <- encryptedCluster.kafkaConnects.toList.forEach(decryptKafkaConnectWithId(encryptionClient))
      decryptedKsqlDB         <- encryptedCluster.ksqlDBs.toList.forEach(decryptKsqlDB(encryptionClient))
      // the decrypted access key must not be empty
      decryptedAccessKey <- encryptedCluster.accessKey.forEach(key =>
        encryptionClient
          .decrypt(EncryptedString(key))
          .flatMap(decrypted =>
            NonEmptyString.from(decrypted).leftMap(_ => DecryptionError("decrypted data is an empty string"))
          )
      )
      // A None Amazon security or flavor stays None. A Some is decrypted through the matching
      // helper, and a Left ends the result.
      decryptedAmazonSecurity <- encryptedCluster.amazonSecurity.forEach(decryptAmazonSecurity(encryptionClient))
      decryptedKafkaFlavor    <- encryptedCluster.kafkaFlavor.forEach(decryptKafkaFlavor(encryptionClient))
    } yield KafkaCluster(
      encryptedCluster.id,
      encryptedCluster.organizationId,
      encryptedCluster.name,
      encryptedCluster.bootstrapServers,
      wrapAll(decryptedProperties),
      encryptedCluster.color,
      encryptedCluster.icon,
      decryptedSchemaRegistry,
      decryptedKafkaConnects.toSet,
      decryptedAmazonSecurity,
      encryptedCluster.ignoreUntrustedCertificate,
      encryptedCluster.accessCert,
      decryptedAccessKey.map(nes => KafkaAccessKeyPem.unsafe(nes.value)),
      encryptedCluster.createdAt,
      encryptedCluster.updatedAt,
      encryptedCluster.monitoring,
      encryptedCluster.clusterSlug,
      encryptedCluster.isIndexingEnabled,
      decryptedKafkaFlavor,
      decryptedKsqlDB.toSet,
      encryptedCluster.labels
    )

}
