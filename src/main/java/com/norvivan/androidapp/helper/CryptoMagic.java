package com.norvivan.androidapp.helper;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.sqlite.SQLiteStatement$_CC;
import androidx.transition.Transition$Impl26$$ExternalSyntheticApiModelOutline0;

import io.sentry.Sentry;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;

public class CryptoMagic {
    public MasterKey mainKey;
    public EncryptedSharedPreferences sharedPreferences;

    public CryptoMagic(Context context)
    {
        try {
            // try with custom scheme
            MasterKey.Builder builder = new MasterKey.Builder(context);
            builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            mainKey = builder.build();
            sharedPreferences = EncryptedSharedPreferences.create(context,mainKey);
        }
        catch (AEADBadTagException ex)
        {
                Logger.log("CryptoMagic", Log.ERROR,"aeadBadTagException: " + ex);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    Transition$Impl26$$ExternalSyntheticApiModelOutline0.m(context);
                    try {
                        sharedPreferences = EncryptedSharedPreferences.create(context,mainKey);
                    } catch (Exception e) {
                        SQLiteStatement$_CC.m("Cryptomatic Constructor, after deleting received new exception: ", e, Log.ERROR, "CryptoMagic", e);
                    }

                }
        } catch (Exception e) {
            SQLiteStatement$_CC.m("Constructor: ", e, Log.ERROR, "CryptoMagic", e);
        }
    }

    public String decrypt(String ciphered)
    {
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

        if(privateKeyBase64.equals("Error!"))
        {
            Logger.log("CryptoMagic", Log.ERROR,"decrypt error!");
            Sentry.captureException(new NullPointerException("private key"));

        }

        return privKey;
    }
}
