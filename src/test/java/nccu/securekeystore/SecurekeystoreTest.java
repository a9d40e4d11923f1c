/*
 * Checks the plugin's actions end to end under Robolectric. Each test gets a fresh plugin on a new
 * activity and reads the "myKey" SharedPreferences to see what encrypt stored per alias. call()
 * routes every action through execute and keeps the one result it sends in a field, so assertions
 * read result after each call. The tests cover key presence, round trips, a wrong password, the
 * pre-23 path without the keystore, short data and an entry stored without a salt.
 */
package nccu.securekeystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidkeystore.AndroidKeyStoreProvider;
import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecurekeystoreTest {
    /**
     * 32 bytes written as hex with the 0x prefix, the form encrypt takes and decrypt returns.
     */
    private static final String DATA = "0x00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
    /**
     * getStatus returns an int, so statuses are compared as enum ordinals.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private Securekeystore plugin;
    private SharedPreferences pref;
    private PluginResult result;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        plugin = new Securekeystore();
        plugin.privateInitialize("Securekeystore", new CordovaInterfaceImpl(activity), null, null);
        // The same preferences file the plugin writes to, as the assertions on the "wallet_" keys
        // show.
        pref = activity.getSharedPreferences("myKey", Context.MODE_PRIVATE);
    }

    /**
     * result is cleared first, so an action that sends nothing leaves it null. The return value is
     * execute's own.
     */
    private boolean call(String action, String... args) throws Exception {
        result = null;
        return plugin.execute(action, new JSONArray(args), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
    }

    @Test
    public void hasKeyOnlyAfterEncrypt() throws Exception {
        // Before any encrypt, hasKey reports ERROR with message "0". After encrypt it reports OK
        // with "1".
        call("hasKey", "wallet");
        assertEquals(ERROR, result.getStatus());
        assertEquals("0", result.getMessage());
        call("encrypt", "wallet", "secret", DATA);
        call("hasKey", "wallet");
        assertEquals(OK, result.getStatus());
        assertEquals("1", result.getMessage());
    }

    @Test
    public void encryptThenDecryptGivesTheDataBack() throws Exception {
        assertTrue(call("encrypt", "wallet", "secret", DATA));
        assertEquals(OK, result.getStatus());
        // The ciphertext returned to the caller is exactly what is stored under
        // "<alias>_encryption", and it differs from the plaintext.
        assertEquals(result.getStrMessage(), pref.getString("wallet_encryption", null));
        assertNotEquals(DATA, result.getStrMessage());
        assertTrue(pref.getBoolean("wallet_aes", false));
        assertNotNull(pref.getString("wallet_salt", null));
        call("decrypt", "wallet", "secret");
        assertEquals(OK, result.getStatus());
        assertEquals(DATA, result.getStrMessage());
    }

    @Test
    public void wrongPasswordFailsTheMacCheck() throws Exception {
        call("encrypt", "wallet", "secret", DATA);
        call("decrypt", "wallet", "guess");
        assertEquals(ERROR, result.getStatus());
        assertEquals("mac check failed", result.getStrMessage());
    }

    @Test
    public void belowApi23StoresWithoutTheKeystore() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is restored in finally. Otherwise every later test in
        // the JVM would run as API 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            call("encrypt", "wallet", "secret", DATA);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The default of true makes a missing flag fail the check. Below 23 the flag is stored
        // false and no keystore IV is written.
        assertFalse(pref.getBoolean("wallet_aes", true));
        assertNull(pref.getString("wallet_ivKeystore", null));
        call("decrypt", "wallet", "secret");
        assertEquals(DATA, result.getStrMessage());
    }

    @Test
    public void dataOfAnyLengthComesBack() throws Exception {
        // Two bytes, well short of one AES block, must still come back unchanged.
        call("encrypt", "wallet", "secret", "0x0011");
        call("decrypt", "wallet", "secret");
        assertEquals("0x0011", result.getStrMessage());
    }

    @Test
    public void entryStoredWithoutSaltStillDecrypts() throws Exception {
        // Only a ciphertext and a password IV are written, with no salt or AES flag. decrypt must
        // handle this older layout.
        pref.edit().putString("wallet_encryption", "0x19caf518ac0831fbc9b71e6864d0284f46ba")
                .putString("wallet_ivPassword", "0x00000000000000000000000000000001").commit();
        call("decrypt", "wallet", "secret");
        assertEquals("0x0011", result.getStrMessage());
    }

    @Test
    public void unknownActionReturnsFalse() throws Exception {
        // An unknown action makes execute return false without sending any result.
        assertFalse(call("sign", "wallet"));
        assertNull(result);
    }
}
