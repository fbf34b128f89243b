/*
 * Wraps a MessageDigest for the algorithm named SHA256, created lazily by init. Until init
 * succeeds, update does nothing and doFinal returns null. doFinal resets the digest, so the
 * instance can hash again without another init.
 */
package cn.telvotec.apdu.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha256Digest {
  private MessageDigest digest = null;

  public Sha256Digest() {
    this.digest = null;
  }

  public final void update(byte[] data) {
    if (this.digest != null) this.digest.update(data);
  }

  /**
   * Returns false when no provider offers the algorithm; a repeated call keeps the existing digest
   * and its pending input.
   */
  public final boolean init() {
    boolean result;
    try {
      if (this.digest == null) {
        this.digest = MessageDigest.getInstance("SHA256");
      }
      result = true;
    } catch (NoSuchAlgorithmException e) {
      result = false;
    }
    return result;
  }

  public final byte[] doFinal() {
    return this.digest != null ? this.digest.digest() : null;
  }
}
