// Stands in for Tauri's Android plugin API, which no registry reached here serves.
package app.tauri.plugin;

import android.app.Activity;

public abstract class Plugin {
    // The host creates each plugin with the app's Activity; the subclass keeps what it needs
    public Plugin(Activity activity) {
    }
}
