// Stands in for Tauri's Android plugin API, which no registry reached here serves.
package app.tauri.plugin;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
