/*
 * Stand-in for the layered encryption library, which no package registry serves. It holds only
 * the members the notes layer calls, and seals with a single layer: AES-GCM from the JDK's
 * javax.crypto, a fresh random nonce per seal, the associated data bound to the tag.
 */
package org.layeredencryption

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The source of randomness for nonces. */
class CryptoProvider(internal val random: SecureRandom = SecureRandom())

object Cascade {
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    /** Seals [plaintext] under [key] (16, 24 or 32 bytes): the nonce, then ciphertext and tag. */
    fun seal(provider: CryptoProvider, key: ByteArray, plaintext: ByteArray, associatedData: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also(provider.random::nextBytes)
        return nonce + cipher(Cipher.ENCRYPT_MODE, key, nonce, associatedData).doFinal(plaintext)
    }

    /** Opens what [seal] made; throws when the key, the body or the associated data differ. */
    fun open(provider: CryptoProvider, key: ByteArray, sealed: ByteArray, associatedData: ByteArray): ByteArray {
        require(sealed.size > NONCE_BYTES) { "Not a sealed body" }
        val nonce = sealed.copyOfRange(0, NONCE_BYTES)
        return cipher(Cipher.DECRYPT_MODE, key, nonce, associatedData)
            .doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray, associatedData: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            updateAAD(associatedData)
        }
}
