/*
 * Checks a receipt string against a Base64 X.509 RSA public key and signature, as a stateless
 * function.
 */
package pl.telnenex.monetization

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object PurchaseSignature {
    // Verifies an RSA SHA1withRSA signature of the receipt; any failure yields false.
    fun verify(publicKey: String, receipt: String, signature: String): Boolean = runCatching {
        // Because runCatching is inline, this return exits verify directly.
        if (publicKey.isBlank() || receipt.isBlank() || signature.isBlank()) return false
        // Whitespace is stripped so keys with line breaks decode; malformed Base64 throws and
        // yields false.
        val decoded = Base64.getDecoder().decode(publicKey.replace(Regex("\\s"), ""))
        val factory = KeyFactory.getInstance("RSA")
        Signature.getInstance("SHA1withRSA").apply {
            initVerify(factory.generatePublic(X509EncodedKeySpec(decoded)))
            update(receipt.toByteArray(Charsets.UTF_8))
        }.verify(Base64.getDecoder().decode(signature))
    }.getOrDefault(false)
}
