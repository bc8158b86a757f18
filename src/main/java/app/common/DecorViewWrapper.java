package app.common;

import android.util.Base64;

import app.live.DistributorInfo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Token cipher of CommercialCredentialStore: AES-GCM with a key derived (SHA-256) from the given
 * seed and a fresh 12-byte IV per call. The result carries the Base64 ciphertext as key and the
 * Base64 IV as token.
 */
public final class DecorViewWrapper {
    public final int kind;

    public DecorViewWrapper(int kind) {
        this.kind = kind;
    }

    public static DistributorInfo encrypt(byte[] seed, String plain) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(seed), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return new DistributorInfo(Base64.encodeToString(sealed, Base64.NO_WRAP),
                Base64.encodeToString(iv, Base64.NO_WRAP), (byte) 0);
    }

    /** Bad Base64 throws IllegalArgumentException; a wrong key or altered data throws. */
    public static String decrypt(byte[] seed, DistributorInfo sealed) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(seed), new GCMParameterSpec(128, Base64.decode(sealed.token, Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(sealed.key, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(byte[] seed) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed), "AES");
    }
}
