/*
 * These tests scan a temporary folder into Robolectric's media store with FolderMediaScanner, then
 * call listDeviceImages through an Invoke whose callbacks record the answer in resolved or
 * rejected. setUp grants READ_MEDIA_IMAGES before each test, so a test that needs a denial must
 * revoke it first. A resolved answer carries scannedCount, matchedCount, samplePaths and images,
 * and each image has relativePath, displayName, isProfile, a cache file path in uri, a content URI
 * in id, and dateTaken. The static folder rules and cacheImage are also called directly.
 */
package com.valrerex.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import mediastore.FolderMediaScanner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

// Runs the plugin as the example joins it: on a Robolectric Activity, over a scanned folder
@RunWith(RobolectricTestRunner.class)
public class MediaStorePluginTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so rows scanned from
     * it are new for every test.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private ContentResolver resolver;
    private MediaStorePlugin plugin;
    /**
     * Both fields stay null until the plugin answers, which lets the permission test check that a
     * rejection resolved nothing.
     */
    private JSObject resolved;
    private String rejected;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        plugin = new MediaStorePlugin(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    private void addFile(String path) throws Exception {
        Path file = storage.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        // Each file's bytes are its own relative path, so a cached copy can be checked against its
        // source with no separate fixture.
        Files.write(file, path.getBytes(StandardCharsets.UTF_8));
    }

    private void list() throws Exception {
        FolderMediaScanner.scan(resolver, storage.getRoot().toPath());
        // The callbacks only store their argument and take no other action.
        plugin.listDeviceImages(new Invoke(data -> resolved = data, message -> rejected = message));
    }

    @Test
    public void listsAndCachesOnlyThePictureFolders() throws Exception {
        // Five images are scanned, but only the Background, Profiles and Slideshow folders match,
        // which gives counts of 5 and 3; the sorted walk puts DCIM/Camera first among the samples.
        for (String path : new String[] {"DCIM/Camera/cam.jpg", "Pictures/Background/Sky/sky.png",
            "Pictures/Profiles/me.jpg", "Pictures/Screenshots/shot.png", "Pictures/Slideshow/one.jpg"}) {
            addFile(path);
        }
        list();

        assertEquals(5, resolved.getInt("scannedCount"));
        assertEquals(3, resolved.getInt("matchedCount"));
        JSONArray samples = resolved.getJSONArray("samplePaths");
        assertEquals(5, samples.length());
        assertEquals("DCIM/Camera/", samples.getJSONObject(0).getString("relativePath"));
        JSONArray images = resolved.getJSONArray("images");
        assertEquals(3, images.length());
        String[] kept = {"Pictures/Background/Sky/sky.png", "Pictures/Profiles/me.jpg", "Pictures/Slideshow/one.jpg"};
        for (int i = 0; i < kept.length; i++) {
            JSONObject image = images.getJSONObject(i);
            assertEquals(kept[i], image.getString("relativePath") + image.getString("displayName"));
            // Only the file under Pictures/Profiles is flagged as a profile image.
            assertEquals(kept[i].contains("Profiles"), image.getBoolean("isProfile"));
            // The copy in the cache holds the source's bytes
            File cached = new File(image.getString("uri"));
            assertTrue(cached.getPath().contains("/cache/media-store-images/"));
            assertArrayEquals(kept[i].getBytes(StandardCharsets.UTF_8), Files.readAllBytes(cached.toPath()));
            // No capture date is stored, so the added date (seconds) stands in
            try (Cursor row = resolver.query(Uri.parse(image.getString("id")), new String[] {Media.DATE_ADDED}, null, null, null)) {
                row.moveToFirst();
                // DATE_ADDED is in seconds and dateTaken in milliseconds, so a row added at 1700
                // seconds must answer 1700000.
                assertEquals(row.getLong(0) * 1000, image.getLong("dateTaken"));
            }
        }
    }

    @Test
    public void permission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        list();
        // The message is compared exactly, so any change to the plugin's wording breaks this test.
        assertEquals("写真へのアクセス権限がありません。Androidの設定で写真アクセスを許可してください。", rejected);
        assertNull(resolved);

        // From API 34 a partial grant of user-selected photos counts
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // No files were added, so the partial grant resolves with a count of 0 instead of being
        // rejected.
        list();
        assertEquals(0, resolved.getInt("scannedCount"));
    }

    @Test
    public void noMediaProviderResolvesEmpty() throws Exception {
        // Without a provider for the media store the resolver answers a null cursor
        ShadowContentResolver.reset();
        // Even with no cursor the call resolves, and every list and count is empty or zero.
        list();
        assertEquals(0, resolved.getJSONArray("images").length());
        assertEquals(0, resolved.getJSONArray("samplePaths").length());
        assertEquals(0, resolved.getInt("scannedCount"));
        assertEquals(0, resolved.getInt("matchedCount"));
    }

    @Test
    public void storedCaptureDateIsAnswered() throws Exception {
        ContentValues values = new ContentValues();
        values.put(Media.DISPLAY_NAME, "taken.jpg");
        values.put(Media.RELATIVE_PATH, "Pictures/Slideshow/");
        values.put(Media.DATE_TAKEN, 1234567L);
        // The row is inserted directly and not through the scanner, because only this path sets
        // DATE_TAKEN.
        resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
        list();
        assertEquals(1234567L, resolved.getJSONArray("images").getJSONObject(0).getLong("dateTaken"));
    }

    @Test
    public void samplePathsStopAtTwelve() throws Exception {
        // Thirteen scanned files are all counted, but the sample list is cut off at twelve.
        for (int i = 0; i < 13; i++) {
            addFile("DCIM/img" + i + ".jpg");
        }
        list();
        assertEquals(13, resolved.getInt("scannedCount"));
        assertEquals(12, resolved.getJSONArray("samplePaths").length());
    }

    @Test
    public void folderRules() {
        // Matching ignores case, surrounding spaces and backslashes, and finds a Profiles folder
        // at any depth. A folder name that only begins with Profiles does not match, and a blank
        // path is false.
        assertTrue(MediaStorePlugin.isProfilePath("  PICTURES\\profiles\\Family "));
        assertTrue(MediaStorePlugin.isProfilePath("Android/media/Pictures/Profiles/x/"));
        assertFalse(MediaStorePlugin.isProfilePath("Pictures/ProfilesOld/"));
        assertFalse(MediaStorePlugin.isProfilePath("   "));

        // The last Pictures segment found in any case is kept and the file name is dropped.
        // Backslashes become '/', and a trailing separator is ignored. A path with no Pictures
        // segment comes back unchanged.
        assertEquals("pictures/Slideshow/", MediaStorePlugin.stripBeforePictures("/storage/Pictures/x/pictures/Slideshow/a.jpg"));
        assertEquals("Pictures/Background/", MediaStorePlugin.stripBeforePictures("C:\\Pictures\\Background\\a.jpg\\"));
        assertEquals("/storage/DCIM/a.jpg", MediaStorePlugin.stripBeforePictures("/storage/DCIM/a.jpg"));
    }

    @Test
    public void cacheImageNames() throws Exception {
        addFile("Pictures/Slideshow/one.jpg");
        FolderMediaScanner.scan(resolver, storage.getRoot().toPath());
        // The first row in a fresh store gets id 1.
        String uri = Media.EXTERNAL_CONTENT_URI + "/1";

        // The space and both brackets each become '_', while the dot is kept, and the id and '-'
        // are put in front.
        assertTrue(plugin.cacheImage(uri, 1, "my photo (1).jpg").endsWith("/1-my_photo__1_.jpg"));
        String longName = "a".repeat(24) + "b".repeat(92) + ".jpg";
        // The 120-character name is cut to its last 96 characters, which drops the 24 leading a's.
        assertTrue(plugin.cacheImage(uri, 1, longName).endsWith("/1-" + "b".repeat(92) + ".jpg"));
        String blank = plugin.cacheImage(uri, 7, " ");
        // A blank name falls back to "image-" followed by the id.
        assertTrue(blank.endsWith("/7-image-7"));

        // An existing non-empty copy is reused as it is
        Files.write(new File(blank).toPath(), new byte[] {9});
        assertEquals(blank, plugin.cacheImage(uri, 7, " "));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(new File(blank).toPath()));

        // A URI that cannot be opened gives back the URI
        String missing = Media.EXTERNAL_CONTENT_URI + "/99";
        // When a URI has no stream to open, the URI string itself is returned instead of a cache
        // path.
        assertEquals(missing, plugin.cacheImage(missing, 99, "gone.jpg"));

        // A copy that breaks midway leaves no part file to be reused later
        String broken = Media.EXTERNAL_CONTENT_URI + "/8";
        // This stream yields one byte and then throws, so the copy fails after output has begun.
        shadowOf(resolver).registerInputStream(Uri.parse(broken), new SequenceInputStream(
            new ByteArrayInputStream(new byte[] {1}), new InputStream() {
                public int read() throws IOException {
                    throw new IOException("read failed");
                }
            }));
        assertEquals(broken, plugin.cacheImage(broken, 8, "part.jpg"));
        assertFalse(new File(new File(blank).getParentFile(), "8-part.jpg").exists());
    }
}
