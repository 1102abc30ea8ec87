/*
 * Decrypts API payloads sent as Base64 text that holds a 16-byte IV followed by AES-CBC ciphertext
 * with PKCS5 padding, and returns the UTF-8 plaintext. decryptResponseBody and parseResponse both
 * take the "data" string out of a JSON envelope and pass it to decrypt. decryptResponseBody
 * returns the unchanged body if the field is missing or anything fails, while parseResponse lets
 * every exception through and parses the plaintext as JSON.
 */
package com.telsara.app.network

import android.util.Base64
import android.util.Log
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class ApiDecryptor {

    companion object {
        private const val TAG = "ApiDecryptor"
        private val KEY = "REPLACE_WITH_KEY".toByteArray(Charsets.UTF_8)

        fun decrypt(encrypted: String): String {
            Log.d(TAG, "Decrypting: ${encrypted.take(50)}... (length=${encrypted.length})")

            // Any dot rejects the input before decoding, because a dot is not in the standard
            // Base64 alphabet.
            if (encrypted.contains(".")) {
                Log.e(TAG, "ERROR: Received old format data with dots! Clear cache and restart server.")
                throw IllegalArgumentException("Old encrypted format detected - clear app data")
            }

            val combined = Base64.decode(encrypted, Base64.DEFAULT)
            Log.d(TAG, "Decoded ${combined.size} bytes")

            if (combined.size < 16) {
                Log.e(TAG, "Data too short: ${combined.size} bytes")
                throw IllegalArgumentException("Data too short: ${combined.size}")
            }

            // For example, 48 decoded bytes split into a 16-byte IV and 32 bytes of ciphertext,
            // which is two AES blocks.
            val iv = combined.copyOfRange(0, 16)
            val ct = combined.copyOfRange(16, combined.size)

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY, "AES"), IvParameterSpec(iv))

            // doFinal removes the padding and throws if the key or data do not match; only
            // decryptResponseBody catches that exception.
            val plainBytes = cipher.doFinal(ct)
            return String(plainBytes, Charsets.UTF_8)
        }

        fun decryptResponseBody(body: String): String {
            try {
                val json = JSONObject(body)
                if (json.has("data")) {
                    val encrypted = json.getString("data")
                    return decrypt(encrypted)
                }
                return body
            } catch (e: Exception) {
                Log.e(TAG, "Decrypt failed: ${e.message}")
                return body
            }
        }

        /**
         * Parses and decrypts the API response data.
         */
        fun parseResponse(jsonString: String): JSONObject {
            val dataObj = JSONObject(jsonString)
            val encryptedData = dataObj.getString("data")
            val decryptedJson = decrypt(encryptedData)
            return JSONObject(decryptedJson)
        }
    }
}
