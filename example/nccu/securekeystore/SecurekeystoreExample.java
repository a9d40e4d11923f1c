package nccu.securekeystore;

import androidkeystore.AndroidKeyStoreProvider;
import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host app's part under Robolectric: starts the plugin as Cordova's PluginManager does, then
 * runs each call of the system property "calls", e.g. [["hasKey",["wallet"]]], and prints its result.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurekeystoreExample {
    @Test
    public void run() throws Exception {
        // Runs before any plugin call, so the keystore provider is registered before the plugin
        // does any crypto.
        AndroidKeyStoreProvider.install();
        Securekeystore plugin = new Securekeystore();
        plugin.privateInitialize("Securekeystore",
                new CordovaInterfaceImpl(Robolectric.buildActivity(AppCompatActivity.class).setup().get()), null, null);
        // With no property the list is empty and nothing runs. Each entry must be a pair of an
        // action name and an argument array, or getJSONArray throws.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            String action = calls.getJSONArray(i).getString(0);
            boolean known = plugin.execute(action, calls.getJSONArray(i).getJSONArray(1), new CallbackContext(action, null) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    // getStatus gives an int, so it is compared with the enum's ordinal, and every
                    // other status prints as ERROR.
                    System.out.println(action + " " + (result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK " : "ERROR ")
                            + result.getMessage());
                }
            });
            // A false from execute marks an action the plugin does not handle.
            if (!known) {
                System.out.println(action + ": unknown action");
            }
        }
    }
}
