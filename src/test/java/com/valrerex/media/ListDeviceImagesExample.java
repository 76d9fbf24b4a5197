package com.valrerex.media;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import app.tauri.plugin.Invoke;
import mediastore.FolderMediaScanner;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: plays Tauri's part on a folder that stands for the device's shared storage.
// Its name keeps plain `mvn test` from running it:
//   mvn -q test -Dtest=ListDeviceImagesExample -Dmedia.root=DIR [-Dmedia.granted=false]
@RunWith(RobolectricTestRunner.class)
public class ListDeviceImagesExample {
    @Test
    public void listDeviceImages() throws IOException {
        // media.root must be set. The scan fills the store before the plugin queries it.
        FolderMediaScanner.scan(RuntimeEnvironment.getApplication().getContentResolver(), Paths.get(System.getProperty("media.root")));
        // Any value but exactly "false", or none at all, grants the permission.
        if (!"false".equals(System.getProperty("media.granted"))) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both the answer and a rejection message are printed to standard output.
        new MediaStorePlugin(activity).listDeviceImages(new Invoke(System.out::println, System.out::println));
    }
}
