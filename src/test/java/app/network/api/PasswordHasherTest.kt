/*
 * Checks PasswordHasher round trips. A hash made with or without the marker verifies against its
 * own password and fails for a different one. A marked hash reports MARKER as its salt. The md5
 * and hex helpers give lowercase hex that survives a bytes round trip.
 */
package app.network.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PasswordHasherTest {
    @Test
    fun hashedPasswordVerifiesOnlyWithTheSamePassword() {
        val plain = PasswordHasher.hashPassword("secret1")
        val marked = PasswordHasher.hashPassword("secret1", addMarker = true)
        assertTrue(PasswordHasher.verifyPassword("secret1", plain))
        assertTrue(PasswordHasher.verifyPassword("secret1", marked))
        assertFalse(PasswordHasher.verifyPassword("secret2", plain))
        assertEquals(PasswordHasher.MARKER, PasswordHasher.getSalt(marked))
    }

    @Test
    fun md5IsLowercaseHex() {
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", "secret".md5())
        assertEquals("0aff", hexToBytes("0aff").toHexString())
    }
}
