/*
 * Protects a byte payload with a password and stores the result in the "myKey" SharedPreferences,
 * under keys built from an alias. execute routes the "hasKey", "encrypt" and "decrypt" actions and
 * saves the callback in a field, and every later step reports through that field. Encryption
 * derives an AES key from the password with PBKDF2 and a fresh random salt, then seals the payload
 * with GCM. On API 23 and later it wraps that ciphertext again with a new AndroidKeyStore CBC key.
 * Decryption reads the _aes flag to decide whether to remove the keystore layer first.
 */
package nccu.securekeystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Securekeystore extends CordovaPlugin {
    /**
     * Replaced on every execute call, so results always go to the caller of the latest action.
     */
    private CallbackContext callbackContext;
    /**
     * Set in initialize; every action reads or writes it, so initialize must run first.
     */
    private SharedPreferences pref;
    private static final String TAG = "Securekeystore";
    private static final String KEYSTORE_TRANSFORMATION = "AES/CBC/NoPadding";
    private static final String KEYSTORE_TRANSFORMATION_SALTED = "AES/CBC/PKCS7Padding";
    private static final String KEYSTORE_KEYALGORITHM = "AES";
    private static final String KEYSTORE_BLOCKMODE = "CBC";
    private static final String KEYSTORE_PADDINGNONE = "NoPadding";

    private static final String PASSWORD_TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Serves as both the PBKDF2 output length in bits and the keystore key size, giving 32-byte
     * AES keys in both layers.
     */
    private static final int KEYSIZE = 256;
    private static final int ITERATIONCOUNT = 1024;
    /**
     * Every new encryption uses this count; decryption falls back to ITERATIONCOUNT only when no
     * _salt is stored.
     */
    private static final int ITERATIONCOUNT_SALTED = 1300000;
    // Entries stored without their own salt (alias_salt) use this salt, ITERATIONCOUNT and unpadded CBC
    private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        pref = cordova.getContext().getSharedPreferences("myKey", Context.MODE_PRIVATE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        // Any other action returns false, which Cordova treats as not handled.
        switch (action) {
            case "hasKey":
                onHasKey(args.getString(0));
                return true;
            case "encrypt":
                // The third argument is hex, with or without a leading 0x, turned into the raw
                // payload bytes.
                onEncrypt(args.getString(0), args.getString(1).toCharArray(), Web3Helper.hexStringToByteArray(args.getString(2)));
                return true;
            case "decrypt":
                onDecrypt(args.getString(0), args.getString(1).toCharArray());
                return true;
        }

        return false;
    }

    /**
     * Succeeds when both _encryption and _ivPassword exist; it does not look at _salt or at the
     * keystore key.
     */
    private void onHasKey(String account) {
        String encryption = pref.getString(account + "_encryption", null);
        String ivPassword = pref.getString(account + "_ivPassword", null);

        if (encryption == null || ivPassword == null) {
            callbackContext.error(0);
        } else {
            callbackContext.success(1);
        }
    }

    private void onEncrypt(String alias, char[] password, byte[] encrypt) {
        try {
            encryptPassword(alias, password, encrypt);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            callbackContext.error(e.toString());
        }
    }

    /**
     * Each call picks a new salt and IV, so encrypting the same payload twice gives different
     * output. The password array is cleared once the spec holds it, before the key is derived.
     */
    private void encryptPassword(String alias, char[] password, byte[] encrypt) throws Exception {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] salt = new SecureRandom().generateSeed(16);
        KeySpec keySpec = new PBEKeySpec(password, salt, ITERATIONCOUNT_SALTED, KEYSIZE);
        Arrays.fill(password, '\0');
        SecretKey key = keyFactory.generateSecret(keySpec);

        // The GCM IV is stored as _ivPassword, because decryptPassword has to rebuild the same
        // cipher.
        byte[] ivPassword = new SecureRandom().generateSeed(16);
        Cipher c = Cipher.getInstance(PASSWORD_TRANSFORMATION);
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivPassword));
        byte[] encrypted = c.doFinal(encrypt);

        // Below API 23 the keystore layer is skipped and _aes is stored as false, so
        // decryptKeystore goes straight to the password layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            encryptKeystore(alias, salt, ivPassword, encrypted);
        } else {
            pref.edit().putString(alias + "_encryption", Web3Helper.byteToHexString(encrypted))
                    .putString(alias + "_salt", Web3Helper.byteToHexString(salt))
                    .putString(alias + "_ivPassword", Web3Helper.byteToHexString(ivPassword))
                    .putBoolean(alias + "_aes", false)
                    .commit();
            // The success value is the same 0x-prefixed hex string that was stored.
            callbackContext.success(Web3Helper.byteToHexString(encrypted));
            Arrays.fill(encrypted, (byte) 0);
        }
    }

    /**
     * Creates a fresh keystore key under the alias on every call. The CBC IV comes from the cipher
     * itself and is saved as _ivKeystore, since decryption cannot recover it otherwise.
     */
    private void encryptKeystore(String alias, byte[] salt, byte[] ivPassword, byte[] dataBytes) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KEYSTORE_KEYALGORITHM, "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KEYSTORE_BLOCKMODE)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setKeySize(KEYSIZE)
                .build());
        SecretKey key = keyGenerator.generateKey();
        Cipher c = Cipher.getInstance(KEYSTORE_TRANSFORMATION_SALTED);
        c.init(Cipher.ENCRYPT_MODE, key);

        byte[] iv = c.getIV();
        byte[] data = c.doFinal(dataBytes);
        // All fields are written in one edit, so a successful commit leaves a complete set for the
        // alias.
        pref.edit().putString(alias + "_encryption", Web3Helper.byteToHexString(data))
                .putString(alias + "_salt", Web3Helper.byteToHexString(salt))
                .putString(alias + "_ivPassword", Web3Helper.byteToHexString(ivPassword))
                .putString(alias + "_ivKeystore", Web3Helper.byteToHexString(iv))
                .putBoolean(alias + "_aes", true)
                .commit();
        callbackContext.success(Web3Helper.byteToHexString(data));
        Arrays.fill(data, (byte) 0);
    }

    private void onDecrypt(String alias, char[] password) {
        try {
            decryptKeystore(alias, password);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            callbackContext.error(e.toString());
        }
    }

    /**
     * Decryption undoes the layers in reverse: first the keystore CBC layer when _aes is true,
     * then the password-based GCM layer in decryptPassword.
     */
    private void decryptKeystore(String alias, char[] password) throws Exception {
        boolean isAes = pref.getBoolean(alias + "_aes", false);
        Log.d(TAG+"_isAes", String.valueOf(isAes));
        byte[] dataBytes;
        if (isAes) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            byte[] data = Web3Helper.hexStringToByteArray(pref.getString(alias + "_encryption", null));
            byte[] iv = Web3Helper.hexStringToByteArray(pref.getString(alias+"_ivKeystore", null));
            // Entries that have a _salt were written by encryptKeystore with PKCS7 padding.
            // Entries without one take the unpadded transformation.
            Cipher cipher = Cipher.getInstance(pref.getString(alias + "_salt", null) == null
                    ? KEYSTORE_TRANSFORMATION : KEYSTORE_TRANSFORMATION_SALTED);
            // AndroidKeyStore keys carry no password, so getKey is passed null.
            cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(alias, null), new IvParameterSpec(iv));
            dataBytes = cipher.doFinal(data);
            decryptPassword(alias, password, dataBytes);
        } else {
            dataBytes = Web3Helper.hexStringToByteArray(pref.getString(alias + "_encryption", null));
            decryptPassword(alias, password, dataBytes);
        }
    }

    private void decryptPassword(String alias, char[] password, byte[] dataBytes) throws Exception {
        String ivPassword = pref.getString(alias+"_ivPassword", null);
        String salt = pref.getString(alias + "_salt", null);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // With a stored salt such as "0x…16 bytes", the salt is decoded and run with 1300000
        // iterations; without one, SALT and 1024 iterations apply.
        KeySpec keySpec = salt == null ? new PBEKeySpec(password, SALT, ITERATIONCOUNT, KEYSIZE)
                : new PBEKeySpec(password, Web3Helper.hexStringToByteArray(salt), ITERATIONCOUNT_SALTED, KEYSIZE);
        Arrays.fill(password, '\0');
        SecretKey key = keyFactory.generateSecret(keySpec);

        IvParameterSpec iv = new IvParameterSpec(Web3Helper.hexStringToByteArray(ivPassword));
        Cipher c = Cipher.getInstance(PASSWORD_TRANSFORMATION);
        c.init(Cipher.DECRYPT_MODE, key, iv);

        // A wrong password or changed data fails the GCM tag check here. Any other exception goes
        // up to onDecrypt, which reports e.toString().
        try {
            byte[] encrypt = c.doFinal(dataBytes);
            callbackContext.success(Web3Helper.byteToHexString(encrypt));
            Arrays.fill(dataBytes, (byte) 0);
            Arrays.fill(encrypt, (byte) 0);
        } catch (AEADBadTagException e) {
            callbackContext.error("mac check failed");
        }
    }
}
