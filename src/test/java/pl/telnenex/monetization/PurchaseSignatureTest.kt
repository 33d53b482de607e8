/*
 * Tests PurchaseSignature.verify with a fresh 2048-bit RSA pair: the receipt is signed with
 * SHA1withRSA, and the public key and signature travel as standard Base64 strings.
 */
package pl.telnenex.monetization

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

class PurchaseSignatureTest {
    private fun keys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private fun sign(keys: KeyPair, text: String): String = Base64.getEncoder().encodeToString(
        Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(text.toByteArray()) }.sign()
    )

    private val pair = keys()
    /**
     * The X.509-encoded public key, as verify expects it.
     */
    private val key = Base64.getEncoder().encodeToString(pair.public.encoded)
    private val receipt = "remove_ads state=0"
    private val signature = sign(pair, receipt)

    @Test
    fun genuineReceiptVerifiesAlsoWithAWrappedKey() {
        assertTrue(PurchaseSignature.verify(key, receipt, signature))
        // MIME Base64 breaks the key into lines; with the trailing newline it must still verify.
        assertTrue(PurchaseSignature.verify(Base64.getMimeEncoder().encodeToString(pair.public.encoded) + "\n", receipt, signature))
    }

    @Test
    fun tamperedForeignBlankOrMalformedInputIsRejected() {
        // Changing one character of the receipt breaks the signature.
        assertFalse(PurchaseSignature.verify(key, receipt.replace("=0", "=1"), signature))
        // A valid signature from a different key is rejected.
        assertFalse(PurchaseSignature.verify(key, receipt, sign(keys(), receipt)))
        assertFalse(PurchaseSignature.verify("", receipt, signature))
        assertFalse(PurchaseSignature.verify(key, " ", signature))
        assertFalse(PurchaseSignature.verify(key, receipt, ""))
        assertFalse(PurchaseSignature.verify("not a key!", receipt, signature))
        // Valid Base64 that is not a key, like the other bad inputs, gives false instead of
        // throwing.
        assertFalse(PurchaseSignature.verify(Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3)), receipt, signature))
        assertFalse(PurchaseSignature.verify(key, receipt, "%%%"))
    }
}
