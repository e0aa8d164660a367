package com.quadetix.life.billing;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import timber.log.Timber;

/**
 * Checks that a purchase was signed with the private key that belongs to the app's public key.
 */
public final class Security {

  private Security() {
  }

  /**
   * True only when signature is a valid SHA1withRSA signature of signedData. The key is the app's
   * Base64 X.509 RSA public key; one that can't be decoded or read throws IOException.
   */
  public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
      throws IOException {
    PublicKey publicKey;
    try {
      byte[] encodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
      publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      throw new IOException("Can't read the public key", e);
    }

    if (signedData == null || signature == null) {
      return false;
    }

    try {
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(publicKey);
      verifier.update(signedData.getBytes("UTF-8"));
      return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      Timber.w(e, "Signature can't be checked");
      return false;
    }
  }
}
