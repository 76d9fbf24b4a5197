// Stands in for the device's media scanner, which Robolectric lacks: it puts the images under one
// folder, the device's shared storage, into the media store. The store itself is Robolectric's own
// media provider.
package mediastore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FolderMediaScanner {
    private FolderMediaScanner() {
    }

    public static void scan(ContentResolver resolver, Path root) throws IOException {
        List<Path> files;
        try (Stream<Path> paths = Files.walk(root)) {
            files = paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            String name = file.getFileName().toString();
            String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            // Only images belong in the image collection
            if (mimeType == null || !mimeType.startsWith("image/")) {
                continue;
            }
            // The device's scanner also stores the MIME type and size. This one stores only the
            // name and folder.
            ContentValues values = new ContentValues();
            values.put(Media.DISPLAY_NAME, name);
            // The folder from the volume's root, with '/' and a trailing '/', as Android gives it
            values.put(Media.RELATIVE_PATH, root.relativize(file.getParent()).toString().replace('\\', '/') + "/");
            Uri uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream output = resolver.openOutputStream(uri)) {
                Files.copy(file, output);
            }
        }
    }
}
