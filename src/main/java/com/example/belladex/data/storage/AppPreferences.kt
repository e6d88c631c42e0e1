/*
 * Stores the app theme and an optional password in private SharedPreferences. The password is kept
 * as a random 16-byte salt and a PBKDF2-HMAC-SHA256 hash, each Base64-encoded and joined by a
 * colon. Verifying re-hashes the input with the stored salt and compares the bytes. The suspend
 * wrappers move this hashing onto Dispatchers.Default, and changing or removing a password first
 * checks the current one.
 */
package com.example.belladex.data.storage

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Outcome of changing or removing the password. */
enum class PasswordChangeResult { Success, WrongCurrentPassword, WeakNewPassword }

class AppPreferences(context: Context) {
    private val storage = context.getSharedPreferences("app-preferences", Context.MODE_PRIVATE)

    var theme: String
        get() = storage.getString("theme", "system") ?: "system"
        set(value) = storage.edit().putString("theme", value).apply()

    /**
     * Only the key's presence counts; the stored value is not checked here.
     */
    val hasPassword: Boolean get() = storage.contains("password")

    // The stored value has the form "base64(salt):base64(hash)".
    fun verify(password: String) =
        storage.getString("password", null)?.let { encoded ->
            val parts = encoded.split(':', limit = 2).map { Base64.decode(it, Base64.NO_WRAP) }
            // MessageDigest.isEqual compares the full arrays rather than stopping at the first
            // mismatch; with no stored password the let yields null, so verify returns false.
            MessageDigest.isEqual(parts[1], hash(password, parts[0]))
        } == true

    fun setPassword(password: String?) {
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException; passing null removes the key.
        check(storage.edit().also { editor ->
            if (password == null) editor.remove("password")
            else {
                // A new salt on every call gives the same password a different stored string each
                // time.
                val salt = ByteArray(16).also(SecureRandom()::nextBytes)
                val encoded = Base64.encodeToString(salt, Base64.NO_WRAP) + ":" +
                        Base64.encodeToString(hash(password, salt), Base64.NO_WRAP)
                editor.putString("password", encoded)
            }
        }.commit())
    }

    // PBKDF2 takes a while, so these run off the main thread.
    suspend fun verifyPassword(password: String): Boolean = withContext(Dispatchers.Default) { verify(password) }

    suspend fun changePassword(current: String, new: String): PasswordChangeResult = withContext(Dispatchers.Default) {
        when {
            // With no password stored, verify fails, so this branch also reports
            // WrongCurrentPassword before the new password is checked.
            !verify(current) -> PasswordChangeResult.WrongCurrentPassword
            // The dialog's own rule: at least 8 characters, not blank.
            new.length < 8 || new.isBlank() -> PasswordChangeResult.WeakNewPassword
            else -> { setPassword(new); PasswordChangeResult.Success }
        }
    }

    suspend fun removePassword(current: String): PasswordChangeResult = withContext(Dispatchers.Default) {
        if (verify(current)) { setPassword(null); PasswordChangeResult.Success } else PasswordChangeResult.WrongCurrentPassword
    }

    private fun hash(password: String, salt: ByteArray): ByteArray {
        val secret = password.toCharArray()
        // 600,000 iterations and a 256-bit key length give a 32-byte hash.
        val spec = PBEKeySpec(secret, salt, 600_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Wipes both password copies whether hashing succeeded or threw.
            secret.fill('\u0000')
            spec.clearPassword()
        }
    }
}
