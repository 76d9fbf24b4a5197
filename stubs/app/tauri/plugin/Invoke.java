// Stands in for Tauri's Android plugin API, which no registry reached here serves.
package app.tauri.plugin;

import java.util.function.Consumer;

// One call from the host; the answer goes back to whoever made it
public class Invoke {
    private final Consumer<JSObject> onResolve;
    private final Consumer<String> onReject;

    public Invoke(Consumer<JSObject> onResolve, Consumer<String> onReject) {
        this.onResolve = onResolve;
        this.onReject = onReject;
    }

    public void resolve(JSObject data) {
        onResolve.accept(data);
    }

    public void reject(String message) {
        onReject.accept(message);
    }
}
