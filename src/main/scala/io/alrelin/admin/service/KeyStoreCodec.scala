package io.alrelin.admin.service

import io.alrelin.core.domain.clusters.values.{KafkaAccessCertPem, KafkaAccessKeyPem}
import zio.{IO, ZIO}

import java.io.{File, FileInputStream, IOException}
import java.security.cert.X509Certificate
import java.security.{KeyStore, PrivateKey, UnrecoverableKeyException}
import java.util.Base64
import scala.jdk.CollectionConverters.*
import scala.util.Using

/** Reads the private key and certificate chain of an uploaded key store (JKS, or PKCS12 through the JDK's dual-format JKS type). */
object KeyStoreCodec {

  sealed trait ImportError { def message: String }
  final case class EmptyKeyStore(message: String)      extends ImportError
  final case class WrongPassword(message: String)      extends ImportError
  /** The key entry exists and the password was accepted, but the key cannot be read or written as PKCS#8. */
  final case class Unrecoverable(message: String)      extends ImportError
  /** The file cannot be read, or is not a key store. */
  final case class Unreadable(message: String)         extends ImportError
  final case class NoKey(message: String)              extends ImportError
  final case class NoCertificateChain(message: String) extends ImportError

  /**
   * The first private-key entry of the store (in alias order) as a PKCS#8 PEM, and its certificate
   * chain as concatenated PEM certificates (leaf first). `storeKey` opens the store, `passwordKey`
   * the key entry.
   */
  def importJksFile(file: File, storeKey: String, passwordKey: String): IO[ImportError, (KafkaAccessKeyPem, KafkaAccessCertPem)] =
    for {
      store   <- load(file, storeKey)
      aliases <- ZIO.attempt(store.aliases().asScala.toList).orElseFail(Unreadable("Cannot list the entries of the key store"))
      _       <- ZIO.fail(EmptyKeyStore("The key store has no entries")).when(aliases.isEmpty)
      alias <- ZIO
                 .attempt(aliases.find(store.entryInstanceOf(_, classOf[KeyStore.PrivateKeyEntry])))
                 .orElseFail(Unreadable("Cannot read the entries of the key store"))
                 .someOrFail(NoKey("The key store holds no private key entry"))
      key   <- readKey(store, alias, passwordKey)
      chain <- readChain(store, alias)
    } yield (KafkaAccessKeyPem(key), KafkaAccessCertPem(chain))

  private def load(file: File, storeKey: String): IO[ImportError, KeyStore] =
    ZIO
      .attemptBlocking {
        val store = KeyStore.getInstance(CertificateCodec.TruststoreType)
        Using.resource(new FileInputStream(file))(in => store.load(in, storeKey.toCharArray))
        store
      }
      .mapError {
        // The JDK reports a failed integrity check (a wrong store password) as an IOException caused by UnrecoverableKeyException.
        case e: IOException if e.getCause.isInstanceOf[UnrecoverableKeyException] => WrongPassword("The key store password is incorrect")
        case e                                                                  => Unreadable(s"Cannot read the key store: ${e.getMessage}")
      }

  private def readKey(store: KeyStore, alias: String, passwordKey: String): IO[ImportError, String] =
    ZIO
      .attempt(store.getKey(alias, passwordKey.toCharArray))
      .mapError {
        case _: UnrecoverableKeyException => WrongPassword(s"The password of the key '$alias' is incorrect")
        case e                            => Unrecoverable(s"Cannot recover the key '$alias': ${e.getMessage}")
      }
      .flatMap {
        case key: PrivateKey if key.getFormat == "PKCS#8" && key.getEncoded != null => ZIO.succeed(pem("PRIVATE KEY", key.getEncoded))
        case _ => ZIO.fail(Unrecoverable(s"The key '$alias' cannot be exported as a PKCS#8 private key"))
      }

  private def readChain(store: KeyStore, alias: String): IO[ImportError, String] =
    ZIO
      .attempt(Option(store.getCertificateChain(alias)).toList.flatten)
      .orElseFail(Unreadable(s"Cannot read the certificate chain of '$alias'"))
      .flatMap { chain =>
        val x509 = chain.collect { case c: X509Certificate => c }
        if (chain.isEmpty || x509.size != chain.size) ZIO.fail(NoCertificateChain(s"The key '$alias' has no X.509 certificate chain"))
        else
          ZIO
            .foreach(x509)(c => ZIO.fromEither(CertificateCodec.encode(c)))
            .mapBoth(e => Unreadable(s"Cannot encode the certificate chain of '$alias': $e"), _.mkString("\n"))
      }

  private def pem(kind: String, der: Array[Byte]): String =
    s"-----BEGIN $kind-----\n${Base64.getMimeEncoder(64, "\n".getBytes).encodeToString(der)}\n-----END $kind-----"
}
