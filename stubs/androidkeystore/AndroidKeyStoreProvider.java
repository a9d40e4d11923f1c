// Stand-in for the device's Android keystore, which Robolectric lacks: a provider named "AndroidKeyStore"
// whose AES KeyGenerator keeps each key in memory under the KeyGenParameterSpec's alias, and whose
// KeyStore gives it back. install() also puts BouncyCastle ahead of SunJCE, as on Android.
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The generator and the key store share the static KEYS map, so a generated key stays retrievable
 * by alias for the life of the JVM, across tests. No hardware or user authentication is involved.
 */
public class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
        put("KeyStore.AndroidKeyStore", MemoryKeyStore.class.getName());
    }

    public static void install() {
        Provider bouncyCastle = Security.getProvider("BC");
        Security.removeProvider("BC");
        Security.insertProviderAt(bouncyCastle, 1);
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) { }
        @Override
        protected void engineInit(int keySize, SecureRandom random) { }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            // The key material here is plain and extractable. On Android, keystore keys stay
            // inside the keystore and getEncoded gives null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static class MemoryKeyStore extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        // Not used by the plugin: these stay minimal.
        @Override
        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override
        public int engineSize() { return KEYS.size(); }
        @Override
        public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override
        public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override
        public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override
        public Certificate engineGetCertificate(String alias) { return null; }
        @Override
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override
        public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Does nothing in this stub, while a real KeyStore would store the entry.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override
        public void engineStore(OutputStream stream, char[] password) { }
    }
}
