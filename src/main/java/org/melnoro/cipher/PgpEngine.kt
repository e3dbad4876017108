/*
 * Keeps OpenPGP keys in two keyring files and performs the crypto the keyboard and settings
 * screens ask for: generation, import, export, deletion, encryption, decryption, clear-signing and
 * verification. Every public method reads the rings from disk afresh through pubring and secring,
 * and writes go through add and addPublic, which replace any ring with the same key id, so the
 * files are the only state. Secret keys are unlocked per call by unlock. Signature checks in
 * decrypt and verify both end in verdict, which looks the signer up in the public ring and rates
 * the result.
 */
package org.melnoro.cipher

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyPairGenerator
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.BCPGOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyPacket
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openpgp.PGPCompressedData
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPOnePassSignatureList
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSecretKey
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator

/** An own key pair, one that can sign. */
data class KeyInfo(val keyId: Long, val userId: String)

/** A public key to encrypt to; [name] is the user id before its "<email>". */
data class RecipientInfo(val keyId: Long, val name: String, val userId: String)

/** Plaintext out of a message, and what its signature, if any, says ([warning] when it is bad, unknown or expired). */
class Opened(val text: String, val signature: String?, val warning: Boolean)

/** OpenPGP on BouncyCastle, with the public and secret keyrings kept as files in [dir]. */
class PgpEngine(private val dir: File) {
    /**
     * This one provider instance is passed to every builder through setProvider.
     */
    private val bc = BouncyCastleProvider()
    /**
     * Getters, so each access builds a fresh File under dir.
     */
    private val publicFile get() = File(dir, "pubring.pgp")
    private val secretFile get() = File(dir, "secring.pgp")

    /**
     * A missing file reads as an empty collection; malformed bytes make the constructor throw.
     */
    private fun pubring() = if (publicFile.exists()) PGPPublicKeyRingCollection(publicFile.readBytes(), JcaKeyFingerprintCalculator()) else PGPPublicKeyRingCollection(emptyList())
    private fun secring() = if (secretFile.exists()) PGPSecretKeyRingCollection(secretFile.readBytes(), JcaKeyFingerprintCalculator()) else PGPSecretKeyRingCollection(emptyList())

    // The keyrings come in no set order; the lists are sorted by user id.
    fun secretKeys() = secring().keyRings.asSequence().map { KeyInfo(it.publicKey.keyID, userId(it.publicKey)) }.sortedBy { it.userId }.toList()
    /**
     * name cuts the user id at "<": "Name <addr>" gives "Name", and an id without "<" is kept
     * whole, trimmed.
     */
    fun recipients() = pubring().keyRings.asSequence().map { val id = userId(it.publicKey); RecipientInfo(it.publicKey.keyID, id.substringBefore("<").trim(), id) }
        .sortedBy { it.userId }.toList()

    fun generate(userId: String, passphrase: String) {
        // 2048-bit RSA from the BouncyCastle provider; this single pair serves every purpose
        // below.
        val keys = KeyPairGenerator.getInstance("RSA", bc).apply { initialize(2048) }.generateKeyPair()
        val pair = JcaPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.RSA_GENERAL, keys, Date())
        // SHA-1 serves the ring's checksum and the passphrase-to-key derivation; the
        // self-certification itself is hashed with SHA-256.
        val sha1 = JcaPGPDigestCalculatorProviderBuilder().setProvider(bc).build().get(HashAlgorithmTags.SHA1)
        // One RSA key that certifies, signs and encrypts.
        val flags = PGPSignatureSubpacketGenerator().apply {
            // false marks the key-flags subpacket as not critical.
            setKeyFlags(false, KeyFlags.CERTIFY_OTHER or KeyFlags.SIGN_DATA or KeyFlags.ENCRYPT_COMMS or KeyFlags.ENCRYPT_STORAGE)
        }.generate()
        // Builds one ring with a positive self-certification over userId and the secret part
        // encrypted with AES-256 under the passphrase. Storing it through add also writes the
        // public half.
        add(PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair, userId, sha1, flags, null,
            JcaPGPContentSignerBuilder(pair.publicKey.algorithm, HashAlgorithmTags.SHA256).setProvider(bc),
            JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).setProvider(bc).build(passphrase.toCharArray())
        ).generateSecretKeyRing())
    }

    /** Adds an armored public or secret key, replacing a stored one with the same id. */
    fun import(armored: String) = when (val ring = JcaPGPObjectFactory(decoder(armored)).nextObject()) {
        is PGPSecretKeyRing -> add(ring)
        is PGPPublicKeyRing -> addPublic(ring)
        else -> throw PGPException("No PGP key found")
    }

    /**
     * Rings are found by any key id they contain; an id held in neither file changes nothing.
     */
    fun delete(keyId: Long) {
        val pub = pubring()
        val sec = secring()
        // Each file is rewritten only when it held the ring.
        pub.getPublicKeyRing(keyId)?.let { publicFile.writeBytes(PGPPublicKeyRingCollection.removePublicKeyRing(pub, it).encoded) }
        sec.getSecretKeyRing(keyId)?.let { secretFile.writeBytes(PGPSecretKeyRingCollection.removeSecretKeyRing(sec, it).encoded) }
    }

    /** The armored secret key, once [passphrase] is shown to unlock it. */
    fun exportSecret(keyId: Long, passphrase: String): String {
        // A missing ring throws "No key 0x…" with the id in 16 hex digits.
        val ring = secring().getSecretKeyRing(keyId) ?: throw PGPException(noKey(keyId))
        // The unlocked key is discarded; the call only proves the passphrase, and the exported
        // ring keeps its secret part encrypted as stored.
        unlock(ring.secretKey, passphrase)
        return armor { ring.encode(it) }
    }

    /** Encrypts [text] to [recipientIds]; signed too when [signerId] is given, unlocked with [passphrase]. */
    fun encrypt(text: String, recipientIds: Collection<Long>, signerId: Long?, passphrase: String?): String {
        // The public ring is read once for all recipients.
        val pub = pubring()
        // AES-256 with an integrity packet, which decrypt checks after reading.
        val gen = PGPEncryptedDataGenerator(JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true).setProvider(bc))
        for (id in recipientIds) {
            // Takes the first key in the recipient's ring that is marked for encryption; a missing
            // ring or no such key throws with the id.
            val key = pub.getPublicKeyRing(id)?.publicKeys?.asSequence()?.firstOrNull { it.isEncryptionKey } ?: throw PGPException(noKey(id))
            gen.addMethod(JcePublicKeyKeyEncryptionMethodGenerator(key).setProvider(bc))
        }
        // A binary-document signature with no expiry; a null passphrase is passed on as an empty
        // string.
        val signer = signerId?.let { signer(it, passphrase.orEmpty(), PGPSignature.BINARY_DOCUMENT, 0, false) }
        // Kotlin's toByteArray encodes as UTF-8.
        val bytes = text.toByteArray()
        // The 4096-byte buffer given to gen.open makes it write partial-length packets, so the
        // total size need not be known up front.
        return armor { out ->
            gen.open(out, ByteArray(4096)).use { enc ->
                signer?.generateOnePassVersion(false)?.encode(enc)
                // Inside the encryption the packets go one-pass signature, literal data, then
                // signature, which is the layout decrypt reads back. The literal packet has an
                // empty file name, the current time and a length known from bytes.
                PGPLiteralDataGenerator().open(enc, PGPLiteralData.UTF8, "", bytes.size.toLong(), Date()).use { it.write(bytes) }
                // The signature covers the same bytes and is written after the literal packet
                // closes.
                signer?.run { update(bytes); generate().encode(enc) }
            }
        }
    }

    /** Opens an armored message with a held secret key; a signature inside is checked. */
    fun decrypt(armored: String, passphrase: String): Opened {
        // The secret ring is read once and used both to choose the session packet and to unlock
        // its key.
        val sec = secring()
        // Walks top-level objects until the first encrypted-data list, skipping anything before
        // it; if none turns up, it throws.
        val list = generateSequence(JcaPGPObjectFactory(decoder(armored))::nextObject).filterIsInstance<PGPEncryptedDataList>().firstOrNull()
            ?: throw PGPException("Not an encrypted PGP message")
        // Picks the first public-key session packet addressed to a key held in the secret ring;
        // password-based packets are ignored.
        val data = list.encryptedDataObjects.asSequence().filterIsInstance<PGPPublicKeyEncryptedData>().firstOrNull { sec.getSecretKey(it.keyID) != null }
            ?: throw PGPException("No secret key for this message")
        // getSecretKey also finds subkeys, matching the packet's key id.
        val key = unlock(sec.getSecretKey(data.keyID), passphrase)
        var f = JcaPGPObjectFactory(data.getDataStream(JcePublicKeyDataDecryptorFactoryBuilder().setProvider(bc).build(key)))
        var o = f.nextObject()
        // Compressed data is unwrapped one level; encrypt here writes no compression, but other
        // senders may.
        if (o is PGPCompressedData) { f = JcaPGPObjectFactory(o.dataStream); o = f.nextObject() }
        // A one-pass signature list up front means a signature packet follows the literal data.
        val onePass = (o as? PGPOnePassSignatureList)?.get(0)
        if (onePass != null) o = f.nextObject()
        // The literal data must come next, and its stream is read whole.
        val bytes = (o as PGPLiteralData).inputStream.readBytes()
        val verdict = onePass?.let { ops ->
            val sig = (f.nextObject() as PGPSignatureList)[0]
            // The signature is read only after the literal bytes are consumed, as the one-pass
            // layout requires, and the whole plaintext is fed to the verifier in one update.
            verdict(sig) { ops.init(JcaPGPContentVerifierBuilderProvider().setProvider(bc), it); ops.update(bytes); ops.verify(sig) }
        }
        // Runs after the data stream has been read to its end; messages without the integrity
        // packet skip it.
        if (data.isIntegrityProtected && !data.verify()) throw PGPException("Integrity check failed")
        // Kotlin's String(bytes) decodes as UTF-8; with no signature the result has a null
        // signature and no warning.
        return Opened(String(bytes), verdict?.first, verdict?.second ?: false)
    }

    /**
     * Clear-signs [text]. The signature expires after [days] (0 = never); [past] dates it back so it
     * has already expired.
     */
    fun clearSign(text: String, keyId: Long, passphrase: String, days: Int, past: Boolean): String {
        // A canonical-text signature: the signed bytes are the lines joined with CRLF, and there
        // is no final line break.
        val gen = signer(keyId, passphrase, PGPSignature.CANONICAL_TEXT_DOCUMENT, days, past)
        // Trailing whitespace is stripped here and again in verify, so both sides hash the same
        // lines: "hi \nyou" signs the bytes "hi\r\nyou".
        val lines = text.lines().map { it.trimEnd() }
        gen.update(lines.joinToString("\r\n").toByteArray())
        return armor { out ->
            out.beginClearText(HashAlgorithmTags.SHA256)
            // The visible text uses LF and ends with a newline.
            out.write((lines.joinToString("\n") + "\n").toByteArray())
            out.endClearText()
            // The signature packet goes into the same armored stream, after the clear text.
            gen.generate().encode(BCPGOutputStream(out))
        }
    }

    /** Checks clear-signed text; no passphrase is needed. */
    fun verify(signed: String): Opened {
        // Surrounding whitespace goes before the text is split into lines.
        val lines = signed.trim().lines()
        // The signature block starts at the first line that opens an armored signature.
        val end = lines.indexOfFirst { it.startsWith("-----BEGIN PGP SIGNATURE") }
        // The body runs from the blank line after the armor headers to the signature; "- " escapes a dash.
        val body = lines.subList(lines.indexOf("") + 1, end).map { it.removePrefix("- ") }
        // Everything from that line on is decoded, and only the first signature is checked.
        val sig = (JcaPGPObjectFactory(decoder(lines.drop(end).joinToString("\n"))).nextObject() as PGPSignatureList)[0]
        // Feeds the same bytes clearSign signed: body lines trimmed at the end and joined with
        // CRLF.
        val (message, warning) = verdict(sig) {
            sig.init(JcaPGPContentVerifierBuilderProvider().setProvider(bc), it)
            sig.update(body.joinToString("\r\n") { line -> line.trimEnd() }.toByteArray())
            sig.verify()
        }
        // The text returned joins the unescaped lines with LF, without trimming them.
        return Opened(body.joinToString("\n"), message, warning)
    }

    /**
     * Returns a message and a warning flag. The checks run unknown signer, bad signature, expired,
     * then good, so a signature that is both bad and expired reports Bad. check receives the key
     * with the signature's id, which may be a subkey of the ring.
     */
    private fun verdict(sig: PGPSignature, check: (PGPPublicKey) -> Boolean): Pair<String, Boolean> {
        val ring = pubring().getPublicKeyRing(sig.keyID) ?: return "Unknown signer 0x%016X".format(sig.keyID) to true
        val who = userId(ring.publicKey)
        // The expiry is counted in seconds from creation; absent or 0 means it never expires.
        val expiry = sig.hashedSubPackets?.signatureExpirationTime ?: 0L
        return when {
            !check(ring.getPublicKey(sig.keyID)) -> "Bad signature from $who" to true
            // For example, a signature created 3 days ago with a 1-day expiry ends at creation +
            // 86 400 000 ms, which is before now, so it reports Expired.
            expiry > 0 && sig.creationTime.time + expiry * 1000 < System.currentTimeMillis() -> "Expired signature from $who" to true
            else -> "Good signature from $who" to false
        }
    }

    /**
     * Builds a generator already unlocked and primed with creation time, optional expiry and
     * issuer subpackets, ready for update and generate.
     */
    private fun signer(keyId: Long, passphrase: String, type: Int, days: Int, past: Boolean): PGPSignatureGenerator {
        val secret = secring().getSecretKey(keyId) ?: throw PGPException(noKey(keyId))
        // past forces at least one day of life so there is an expiry to lie in the past.
        val lifeDays = if (past) maxOf(days, 1) else days
        // With past, creation is set lifeDays + 1 days back: days 2 gives a creation 3 days ago
        // and an expiry 1 day ago.
        val created = System.currentTimeMillis() - if (past) (lifeDays + 1) * 86_400_000L else 0L
        return PGPSignatureGenerator(JcaPGPContentSignerBuilder(secret.publicKey.algorithm, HashAlgorithmTags.SHA256).setProvider(bc), secret.publicKey).apply {
            init(type, unlock(secret, passphrase))
            setHashedSubpackets(PGPSignatureSubpacketGenerator().apply {
                setSignatureCreationTime(false, Date(created))
                // Expiry is in seconds; 0 days writes no expiry subpacket.
                if (lifeDays > 0) setSignatureExpirationTime(false, lifeDays * 86_400L)
                // The issuer id is what verdict uses to find the signer through sig.keyID.
                setIssuerKeyID(false, keyId)
            }.generate())
        }
    }

    /**
     * Any PGPException while extracting is reported as "Wrong passphrase", and the original cause
     * is dropped.
     */
    private fun unlock(key: PGPSecretKey, passphrase: String) = try {
        key.extractPrivateKey(JcePBESecretKeyDecryptorBuilder().setProvider(bc).build(passphrase.toCharArray()))
    } catch (e: PGPException) {
        throw PGPException("Wrong passphrase")
    }

    /**
     * Replaces any stored ring with the same primary key id, then stores the public half, so an
     * own key also appears among the recipients.
     */
    private fun add(ring: PGPSecretKeyRing) {
        val sec = secring()
        val rest = sec.getSecretKeyRing(ring.publicKey.keyID)?.let { PGPSecretKeyRingCollection.removeSecretKeyRing(sec, it) } ?: sec
        secretFile.writeBytes(PGPSecretKeyRingCollection.addSecretKeyRing(rest, ring).encoded)
        addPublic(ring.toCertificate())
    }

    /**
     * Same replace-then-add step for the public file alone.
     */
    private fun addPublic(ring: PGPPublicKeyRing) {
        val pub = pubring()
        val rest = pub.getPublicKeyRing(ring.publicKey.keyID)?.let { PGPPublicKeyRingCollection.removePublicKeyRing(pub, it) } ?: pub
        publicFile.writeBytes(PGPPublicKeyRingCollection.addPublicKeyRing(rest, ring).encoded)
    }

    /**
     * The first user id, or an empty string when the key has none.
     */
    private fun userId(key: PGPPublicKey) = key.userIDs.asSequence().firstOrNull().orEmpty()
    private fun noKey(keyId: Long) = "No key 0x%016X".format(keyId)
    /**
     * getDecoderStream accepts armored or binary input; the text is trimmed first.
     */
    private fun decoder(armored: String) = PGPUtil.getDecoderStream(armored.trim().byteInputStream())
    /**
     * Closing the armored stream writes its checksum and footer before the buffer is read as
     * UTF-8.
     */
    private fun armor(write: (ArmoredOutputStream) -> Unit) = ByteArrayOutputStream().also { ArmoredOutputStream(it).use(write) }.toString("UTF-8")
}
