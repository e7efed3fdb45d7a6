/*
 * Derives PBKDF2-HMAC-SHA1 keys from passwords and stores them as colon-separated text: iteration
 * count, an optional marker, salt hex and key hex. hashPassword draws a random salt and passes it
 * to encodeHash, while verifyPassword splits a stored string, re-derives the key with its salt and
 * count, and compares the bytes without an early exit.
 */
package app.network.api

import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class PasswordHasher {
    companion object {
        const val ITERATIONS = 2048
        /**
         * Given in bits, so each derived key is 32 bytes, written as 64 hex characters.
         */
        const val KEY_LENGTH = 256
        /**
         * Salt bytes per hash; 16 bytes become 32 hex characters in the stored string.
         */
        const val SALT_LENGTH = 16
        const val ALGORITHM = "PBKDF2WithHmacSHA1"
        const val MARKER = "B626801C3DD2C64679BC72F9945A4318"

        /**
         * Returns the second colon-separated field, or null when the string has no colon; in the
         * four-field marked form that field is the marker.
         */
        fun getSalt(hashPassword: String) = hashPassword.split(":").let {
            return@let if (it.size > 1) {
                it[1]
            } else {
                null
            }
        }

        fun encodeHash(password: String, salt: ByteArray, addMarker: Boolean): String {
            val hash = deriveKey(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH)
            // Unmarked output reads 2048:<32 hex salt>:<64 hex key>; a marker becomes its own
            // field before the salt.
            return "$ITERATIONS:${if (addMarker) { "$MARKER:" } else { "" }}${toHexString(
                salt
            )}:${toHexString(hash)}"
        }

        fun hasMarker(hashPassword: String) = hashPassword.split(":").size == 4

        fun verifyPassword(password: String, hashPassword: String): Boolean {
            val options = hashPassword.split(":")
            // The count comes from the stored string rather than ITERATIONS, so hashes made with
            // another count still verify; fewer than three fields or a non-numeric count throws.
            val iterations = options[0].toInt()
            var salt = hexToBytes(options[1])
            var hash = hexToBytes(options[2])

            if (hasMarker(hashPassword)) {
                salt = hexToBytes(options[2])
                hash = hexToBytes(options[3])
            }

            val testHash = deriveKey(password.toCharArray(), salt, iterations, KEY_LENGTH)

            // constant-time comparison over the longer of both arrays
            var diff = hash.size xor testHash.size
            var i = 0
            while (i < hash.size || i < testHash.size) {
                val a = if (i < hash.size) hash[i].toInt() else 0
                val b = if (i < testHash.size) testHash[i].toInt() else 0
                diff = diff or (a xor b)
                i++
            }
            return diff == 0
        }

        fun deriveKeyHex(password: String, salt: ByteArray): String {
            val derivedKey = deriveKey(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH)
            return toHexString(derivedKey).uppercase()
        }

        private fun toHexString(bytes: ByteArray): String {
            val sb = StringBuilder(bytes.size * 2)

            // get each byte as an unsignedInt and append the hex String to the
            // StringBuilder
            for (b in bytes) {
                // For a byte of -1 this yields ff, since the x conversion of a Byte adds 256 to
                // negative values.
                sb.append(String.format("%02x", b))
            }
            return sb.toString()
        }

        // decodes a hex string into bytes, two characters per byte
        private fun hexToBytes(hex: String): ByteArray {
            // An odd-length input drops its last character; any non-hex pair throws
            // NumberFormatException.
            val bytes = ByteArray(hex.length / 2)
            for (i in bytes.indices) {
                bytes[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            }
            return bytes
        }

        fun deriveKey(
            password: CharArray,
            salt: ByteArray,
            iterations: Int = ITERATIONS,
            keyLength: Int = KEY_LENGTH
        ): ByteArray {
            val spec = PBEKeySpec(password, salt, iterations, keyLength)
            val skf = SecretKeyFactory.getInstance(ALGORITHM)
            val secret = skf.generateSecret(spec)
            return secret.encoded
        }

        private fun generateSalt(): ByteArray {
            val random = SecureRandom()
            val salt = ByteArray(SALT_LENGTH)
            random.nextBytes(salt)
            return salt
        }

        fun matchesHash(salt: String, hash: String, hashPassword: String): Boolean {
            return "$ITERATIONS:${salt}:$hash" == hashPassword
        }

        fun hashPassword(password: String, addMarker: Boolean = false): String {
            return encodeHash(password, generateSalt(), addMarker)
        }
    }
}
