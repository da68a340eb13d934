/*
 * Reads the reload receiver from a service intent using the class-checked getParcelableExtra,
 * which Android offers from API 33 on; the result is null when the extra is absent.
 */
package intents;

import android.content.Intent;
import android.os.ResultReceiver;

/** Typed reads of the service's intent extras (API 33 and later). */
public final class IntentExtras {
    public static final String RELOAD_RESULT = "com.example.flyair.extra.RELOAD_RESULT";

    private IntentExtras() {
    }

    public static ResultReceiver getReloadResultReceiver(Intent intent) {
        return intent.getParcelableExtra(RELOAD_RESULT, ResultReceiver.class);
    }
}
