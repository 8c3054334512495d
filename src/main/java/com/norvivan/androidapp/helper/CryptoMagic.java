/*
 * Decrypts Base64 RSA-OAEP messages with a private key stored in the encrypted preferences
 * "push_keys" under "push_private_key". The key is Base64 of a PKCS#8 encoding, and the
 * preferences use an AES-256-GCM master key. The constructor opens the store; on
 * AEADBadTagException it deletes the store and recreates it empty on API 24 and later. decrypt
 * reads the key on every call and returns either the UTF-8 plaintext or a failure string, never
 * throwing for cipher errors.
 */
package com.norvivan.androidapp.helper;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import io.sentry.Sentry;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;

public class CryptoMagic {
    /** the encrypted preferences that hold "push_private_key" */
    public static final String PREFS = "push_keys";
    public MasterKey mainKey;
    /**
     * Remains null if opening fails; getPrivateKey then throws NullPointerException, which decrypt
     * catches like any other error.
     */
    public EncryptedSharedPreferences sharedPreferences;

    public CryptoMagic(Context context)
    {
        try {
            // try with custom scheme
            MasterKey.Builder builder = new MasterKey.Builder(context);
            builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            mainKey = builder.build();
            sharedPreferences = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(context, PREFS, mainKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        }
        catch (AEADBadTagException ex)
        {
                Logger.log("CryptoMagic", Log.ERROR,"aeadBadTagException: " + ex);
                // deleteSharedPreferences exists only from API 24, so on older versions the store
                // stays null after this error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    // Deleting discards any stored private key, so decryption keeps failing until
                    // a key is saved again.
                    context.deleteSharedPreferences(PREFS);
                    try {
                        sharedPreferences = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(context, PREFS, mainKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                    } catch (Exception e) {
                        Logger.log("CryptoMagic", Log.ERROR, "Cryptomatic Constructor, after deleting received new exception: " + e, e);
                    }

                }
        } catch (Exception e) {
            Logger.log("CryptoMagic", Log.ERROR, "Constructor: " + e, e);
        }
    }

    public String decrypt(String ciphered)
    {
        // Decoding runs outside the try, so malformed Base64 throws IllegalArgumentException to
        // the caller.
        byte[] bytes = Base64.decode(ciphered,Base64.DEFAULT);

        try {
            Cipher decryptCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");

            Logger.log("CryptoMagic", Log.DEBUG,"after init!");


            PrivateKey privateKey = getPrivateKey();
            decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);

            return new String(decryptCipher.doFinal(bytes), StandardCharsets.UTF_8);

        } catch (Exception e) {

            Logger.log("CryptoMagic", Log.ERROR,"decoding: "+e);

            Sentry.captureException(e);

            // Callers get a string starting with "Decrypt failed " plus the exception text, not
            // null.
            return "Decrypt failed " + e;
        }
    }

    private PrivateKey getPrivateKey() throws GeneralSecurityException {
        String privateKeyBase64 = sharedPreferences.getString("push_private_key", "Error!");
        byte[] keyBytes = Base64.decode(privateKeyBase64,Base64.DEFAULT);


        // get private key
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        PrivateKey privKey = kf.generatePrivate(spec);

        // This check is reached only after generatePrivate succeeds; if the key bytes cannot be
        // parsed, the exception leaves the method first and decrypt handles it.
        if(privateKeyBase64.equals("Error!"))
        {
            Logger.log("CryptoMagic", Log.ERROR,"decrypt error!");
            Sentry.captureException(new NullPointerException("private key"));

        }

        return privKey;
    }
}
