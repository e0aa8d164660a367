/*
 * Checks that Security.verifyPurchase accepts a signature made by the private half of a freshly
 * generated RSA key pair over the exact purchase data. It also checks that the method returns
 * false for altered data or a signature that is not Base64, and throws an IOException when the key
 * string itself cannot be used.
 */
package com.quadetix.life.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void onlyASignatureByTheKeyPasses() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key goes in as its encoded bytes in Base64, the form verifyPurchase takes as
        // its first argument.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        String data = "{\"productId\":\"five_stars\"}";
        // The genuine signature only passes if SHA1withRSA over the UTF-8 bytes is what
        // verifyPurchase checks against.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Changing "five" to "unlimited" alters the signed bytes, so the same signature no longer
        // verifies.
        assertFalse(Security.verifyPurchase(key, data.replace("five", "unlimited"), signature));
        // A malformed signature gives false here rather than an exception.
        assertFalse(Security.verifyPurchase(key, data, "not base64!"));
        try {
            Security.verifyPurchase("BASE_64_ENCODED_PUBLIC_KEY_PLACEHOLDER", data, signature);
            fail();
        } catch (IOException expected) {
            // The app's key is a placeholder, so no purchase gets through.
        }
    }
}
