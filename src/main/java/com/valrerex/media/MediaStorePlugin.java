/*
 * Lists images from the device's shared image collection for a Tauri frontend, keeping only those
 * whose folder lies under Pictures/Slideshow, Pictures/Background or Pictures/Profiles, and
 * returns them along with local cached copies. The listDeviceImages command first checks read
 * permission and then queries MediaStore. For each row it builds a folder path, using
 * stripBeforePictures before Android Q where only the full file path is stored, filters it with
 * isProfilePath and the inline folder checks, and copies each match into the app cache through
 * cacheImage. The result also carries the scanned and matched counts and up to twelve sample
 * paths.
 */
package com.valrerex.media;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

@TauriPlugin
public final class MediaStorePlugin extends Plugin {
    /**
     * Supplies the content resolver, the cache directory and the permission checks used by every
     * method below.
     */
    public final Activity activity;

    public MediaStorePlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Rejects without querying when read permission is missing; otherwise resolves with images,
     * scannedCount, matchedCount and samplePaths.
     */
    @Command
    public void listDeviceImages(Invoke invoke) {
        if (!hasImageReadPermission()) {
            invoke.reject("写真へのアクセス権限がありません。Androidの設定で写真アクセスを許可してください。");
            return;
        }

        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        List<String> projection = new ArrayList<>();
        projection.add(MediaStore.Images.Media._ID);
        projection.add(MediaStore.Images.Media.DISPLAY_NAME);
        projection.add(MediaStore.Images.Media.DATE_TAKEN);
        projection.add(MediaStore.Images.Media.DATE_ADDED);
        // From Q on, RELATIVE_PATH is already a folder such as "Pictures/Slideshow/"; earlier,
        // DATA holds the full file path, which is reduced to a folder further down.
        projection.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? MediaStore.Images.Media.RELATIVE_PATH
            : MediaStore.Images.Media.DATA);

        JSArray images = new JSArray();
        JSArray samplePaths = new JSArray();
        int scannedCount = 0;
        int matchedCount = 0;

        // A null cursor skips the loop, so the command resolves with empty arrays and zero counts;
        // try-with-resources closes the cursor.
        try (Cursor cursor = activity.getContentResolver().query(collection, projection.toArray(new String[0]), null, null, null)) {
            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int dateTakenColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
                int dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
                int pathColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
                    : cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                while (cursor.moveToNext()) {
                    scannedCount++;
                    long id = cursor.getLong(idColumn);
                    Uri contentUri = ContentUris.withAppendedId(collection, id);
                    // A missing name becomes empty, which makes cacheImage name the file
                    // "image-<id>".
                    String displayName = cursor.getString(nameColumn) == null ? "" : cursor.getString(nameColumn);
                    long dateTaken = cursor.getLong(dateTakenColumn);
                    // Fall back to the added date (seconds) when no capture date is stored
                    long resolvedDateTaken = dateTaken > 0
                        ? dateTaken
                        : cursor.getLong(dateAddedColumn) * 1000;
                    String rawRelativePath = cursor.getString(pathColumn);
                    String relativePath = rawRelativePath == null ? "" : rawRelativePath;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        relativePath = stripBeforePictures(relativePath);
                    }
                    // Samples are taken before filtering, so they show real folder paths even when
                    // nothing matches; at most twelve are kept.
                    if (samplePaths.length() < 12) {
                        JSObject sample = new JSObject();
                        sample.put("displayName", displayName);
                        sample.put("relativePath", relativePath);
                        samplePaths.put(sample);
                    }

                    // Profile folders pass straight through, while other rows must be in a
                    // slideshow or background folder. For example, "Pictures/Slideshow/"
                    // normalizes to "pictures/slideshow/" and matches the startsWith test, while
                    // "Pictures/SlideshowOld/" matches none of the three tests.
                    if (!isProfilePath(relativePath)) {
                        String normalizedPath = relativePath.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
                        boolean isSlideshowPath = normalizedPath.equals("pictures/slideshow")
                            || normalizedPath.startsWith("pictures/slideshow/")
                            || normalizedPath.contains("/pictures/slideshow/");
                        boolean isBackgroundPath = normalizedPath.equals("pictures/background")
                            || normalizedPath.startsWith("pictures/background/")
                            || normalizedPath.contains("/pictures/background/");
                        if (!isSlideshowPath && !isBackgroundPath) {
                            continue;
                        }
                    }

                    matchedCount++;
                    // The copy happens inside the cursor loop, so each matched row costs file I/O;
                    // on failure the content URI string is returned instead.
                    String localUri = cacheImage(contentUri.toString(), id, displayName);
                    JSObject image = new JSObject();
                    image.put("id", contentUri.toString());
                    image.put("uri", localUri);
                    image.put("displayName", displayName);
                    image.put("relativePath", relativePath);
                    image.put("isProfile", isProfilePath(relativePath));
                    image.put("dateTaken", resolvedDateTaken);
                    images.put(image);
                }
            }
        }

        JSObject result = new JSObject();
        result.put("images", images);
        result.put("scannedCount", scannedCount);
        result.put("matchedCount", matchedCount);
        result.put("samplePaths", samplePaths);
        invoke.resolve(result);
    }

    /**
     * Trims, turns backslashes into slashes and lower-cases with the root locale before matching,
     * so "Pictures\Profiles\" and "pictures/profiles/" both count.
     */
    public static boolean isProfilePath(String relativePath) {
        String normalized = relativePath.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        return normalized.equals("pictures/profiles")
            || normalized.startsWith("pictures/profiles/")
            || normalized.contains("/pictures/profiles/");
    }

    // Turns a full file path into its folder path from the last "Pictures" segment on, e.g. "Pictures/Slideshow/"
    public static String stripBeforePictures(String filePath) {
        List<String> parts = new ArrayList<>();
        // The -1 limit keeps trailing empty segments, and the blank filter below removes them
        // together with gaps from doubled or leading separators.
        for (String segment : filePath.split("[/\\\\]", -1)) {
            parts.add(segment);
        }

        List<String> nonBlankParts = new ArrayList<>();
        for (String part : parts) {
            if (!part.trim().isEmpty()) {
                nonBlankParts.add(part);
            }
        }

        int pictureIndex = -1;
        // Searches backwards so the last "Pictures" segment wins; after previous(), nextIndex() is
        // the index of the element just read.
        ListIterator<String> iterator = nonBlankParts.listIterator(nonBlankParts.size());
        while (iterator.hasPrevious()) {
            if ("Pictures".equalsIgnoreCase(iterator.previous())) {
                pictureIndex = iterator.nextIndex();
                break;
            }
        }

        // With no Pictures segment, the full path comes back unchanged, and none of the folder
        // tests in listDeviceImages can then match it.
        if (pictureIndex < 0) {
            return filePath;
        }

        // Example: "/storage/emulated/0/Pictures/Slideshow/a.jpg" gives pictureIndex 3 and tail
        // [Pictures, Slideshow, a.jpg], which yields "Pictures/Slideshow/". If Pictures is the
        // last segment, the result is "/".
        List<String> tail = new ArrayList<>(nonBlankParts.subList(pictureIndex, nonBlankParts.size()));
        // Drop the last segment (the file name)
        List<String> directories = tail.subList(0, Math.max(tail.size() - 1, 0));
        return String.join("/", directories) + "/";
    }

    // Copies the image into the app cache and returns its local path, or the content URI on failure
    public String cacheImage(String contentUri, long id, String displayName) {
        try {
            File cacheDir = new File(activity.getCacheDir(), "media-store-images");
            cacheDir.mkdirs();

            // A blank name falls back to "image-<id>", so the file name is never empty.
            String safeName = displayName.trim().isEmpty() ? ("image-" + id) : displayName;
            // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes an
            // underscore, including non-Latin letters and path separators.
            String sanitized = safeName.replaceAll("[^A-Za-z0-9._-]", "_");
            // Keeps the last 96 characters so the extension survives. Shorter names are kept
            // whole.
            String trimmed = sanitized.substring(sanitized.length() - Math.min(sanitized.length(), 96));
            // The id prefix keeps different images that share a display name in separate files.
            File cacheFile = new File(cacheDir, id + "-" + trimmed);

            // An existing non-empty file is reused without reading the source again, because the
            // file is keyed only by id and name.
            if (!cacheFile.exists() || cacheFile.length() == 0) {
                try (InputStream inputStream = activity.getContentResolver().openInputStream(Uri.parse(contentUri))) {
                    if (inputStream != null) {
                        try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                            byte[] buffer = new byte[8192];
                            int length;
                            while ((length = inputStream.read(buffer)) >= 0) {
                                outputStream.write(buffer, 0, length);
                            }
                        } catch (IOException error) {
                            // A part copy is non-empty, so it would be reused as the image later
                            cacheFile.delete();
                            throw error;
                        }
                    }
                }
            }

            return cacheFile.getAbsolutePath();
        } catch (Exception error) {
            return contentUri;
        }
    }

    /**
     * On Android 14 and later, either full access or access to user-selected photos is enough;
     * Android 13 needs READ_MEDIA_IMAGES, and older versions need READ_EXTERNAL_STORAGE.
     */
    private boolean hasImageReadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        }
        return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
