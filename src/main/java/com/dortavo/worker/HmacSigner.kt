/*
 * Signs a request as Base64 HMAC-SHA256, keyed by the secret's UTF-8 bytes. The method, path,
 * timestamp, nonce and body are joined with no separator, so a verifier must concatenate them in
 * this order.
 */
package com.dortavo.worker

import java.util.Base64

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class HmacSigner(private val secret: String) {
    fun sign(method: String, path: String, timestamp: String, nonce: String, body: String): String {
        val payload = method + path + timestamp + nonce + body
        val mac = Mac.getInstance("HmacSHA256")
        val key = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256")
        mac.init(key)
        val raw = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(raw)
    }
}
