/*
 * Hosts the Capacitor web bridge, registering the UPI plugin first so the bridge built in
 * super.onCreate includes it.
 */
package site.outlay.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        this.registerPlugin(UpiPlugin.class);

        super.onCreate(savedInstanceState);
    }
}
