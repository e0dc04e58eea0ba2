/*
 * Turns a catalogue document or file into a content URI and hands it to an external viewer.
 * openDocument checks that the document has a type and that its file exists before calling
 * openFile. BooksActivity and QuestionAdapter call openFile directly.
 */
package com.renvorix.bolidproductcatalogue;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens catalogue files in the device's viewers, through the app's FileProvider.
 */
public final class DocumentOpener {
    /**
     * Throws UpdateException when the file or its type is missing: only an update can bring them.
     */
    public static void openDocument(DocumentRegistry.Document doc, Activity activity) throws UpdateException {
        File file = new File(Catalogueapp.getFilesDirectory() + doc.getFilePath());
        String mimeType;
        try {
            mimeType = doc.getMimeType();
        } catch (DocumentRegistry.MissingNameException e) {
            throw new UpdateException();
        }
        if (!file.exists())
            throw new UpdateException();
        openFile(file, mimeType, activity);
    }

    static void openFile(File file, String mimeType, Activity activity) {
        // The authority must match the provider declared for the app, and the file must lie in a
        // path that provider shares, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // This flag is what gives the viewer read access to this one URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Нет приложения для просмотра файла", Toast.LENGTH_SHORT).show();
        }
    }
}
