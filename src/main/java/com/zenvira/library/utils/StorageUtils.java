/*
 * Picks, opens, checks and moves storage locations through the Storage Access Framework.
 * showPicker, or its export and locate wrappers, stores the listener in one static field and
 * launches a directory-tree picker. The host Activity must route its onActivityResult here, which
 * checks the returned tree Uri according to the request code and calls the listener once before
 * clearing it. Only one picker can be pending, since a second showPicker replaces the stored
 * listener. getDocumentRootDir reads the saved download location and falls back to the app's
 * private data directory, while moveDocument copies bytes into the destination and then deletes
 * the source.
 */
package com.zenvira.library.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import com.zenvira.library.AppResources;
import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtils
{
    /**
     * Callback for one picker session: onActivityResult calls onPickerLocationSelected with a
     * checked Uri, or onPickerCancelled when the result code is not RESULT_OK.
     */
    public static interface StoragePickerResult
    {
        void onPickerLocationSelected(Uri uri);
        void onPickerCancelled();
    }

    public static final String TAG = "StorageUtils";

    /**
     * Request codes that tell getPickerResult which check to run; a RESULT_OK result with any
     * other code yields no Uri.
     */
    public static final int DOWNLOAD_LOCATION_REQUEST_CODE = 10003;
    public static final int EXPORT_LOCATION_REQUEST_CODE = 10005;

    /**
     * Listener of the pending picker, set by showPicker and cleared by onActivityResult after a
     * callback. Being static, it is shared by every caller and outlives any single Activity.
     */
    private static StoragePickerResult _pickerListener;

    /**
     * Returns the saved custom location when it opens and is writable, otherwise the app data
     * directory as a file-backed DocumentFile; null only when context is null.
     */
    public static DocumentFile getDocumentRootDir(Context context)
    {
        DocumentFile rootDir = null;
        if (context == null)
            return rootDir;

        // A missing or empty value skips straight to the fallback below.
        final String uriString = PreferenceStore.defaultStore(context).getString("download_location", null);
        DocumentFile customDirectory = null;
        if (uriString != null && uriString.length() > 0)
        {
            // openDocumentDir tries the string as a SAF tree Uri first, then as a plain file path.
            customDirectory = openDocumentDir(context, Uri.parse(uriString));
            if (customDirectory != null)
            {
                // The user has a custom download location set.
                if (customDirectory.canWrite())
                {
                    // Verify the location is writable.
                    rootDir = customDirectory;
                }
                else
                {
                    Log.e(TAG, "User has specified custom download location: " + uriString + " but it is not writable.");
                }
            }
        }

        // Reached when no location is saved, it could not be opened, or it is not writable.
        if (rootDir == null)
        {
            // Fall back to the app's default private data directory.
            final File localRoot = new File(Utils.getDataDirWithFile(context, null));
            rootDir = DocumentFile.fromFile(localRoot);
        }

        return rootDir;
    }

    /**
     * Reads the chosen Uri from the result Intent and runs the check that matches the request
     * code. Returns null when activity or data is null, the code is unknown or the check fails;
     * the check itself alerts the user.
     */
    private static Uri getPickerResult(Activity activity, int requestCode, Intent data)
    {
        if (activity == null || data == null)
        {
            Log.e(TAG, "Failed to get picker result: activity is null!");
            return null;
        }

        Uri chosenUri = data.getData();
        if (requestCode == DOWNLOAD_LOCATION_REQUEST_CODE)
        {
            if (verifyLocateUri(activity, chosenUri))
            {
                return chosenUri;
            }
        }
        else if (requestCode == EXPORT_LOCATION_REQUEST_CODE)
        {
            if (verifyExportUri(activity, chosenUri))
            {
                return chosenUri;
            }
        }

        return null;
    }

    /**
     * Moves sourceFile to destinationFile after confirming a resolver, a readable source and a
     * writable destination, logging and returning false on the first failure. The move itself is
     * the byte copy and source delete in moveDocumentCompat.
     */
    public static boolean moveDocument(ContentResolver resolver, DocumentFile sourceFile, DocumentFile destinationFile)
    {
        if (resolver == null)
        {
            Log.e(TAG, "Failed to move document: Provide a valid content resolver.");
            return false;
        }

        if (sourceFile == null || !sourceFile.canRead())
        {
            Log.e(TAG, "Failed to move document: Unable to read source file.");
            return false;
        }

        if (destinationFile == null || !destinationFile.canWrite())
        {
            Log.e(TAG, "Failed to move document: Unable to write destination file.");
            return false;
        }

        Uri sourceUri = sourceFile.getUri();
        Uri destinationUri = destinationFile.getUri();
        // Equal Uris count as success with nothing done; copying a document onto itself and then
        // deleting the source would remove it.
        if (sourceUri.equals(destinationUri))
        {
            Log.d(TAG, "Move Document: Ignoring document with matching source and destination Uris.");
            return true;
        }

        return moveDocumentCompat(resolver, sourceFile, destinationFile);
    }

    /**
     * Moves with DocumentsContract through DocumentsMoveHelper, passing the source Uri, its
     * parent's Uri and the destination document's parent Uri. Returns false below API 24, when
     * either parent is unknown, when the call returns null, or on any exception, which is logged.
     */
    private static boolean moveDocumentApi24(ContentResolver resolver, DocumentFile sourceFile, DocumentFile destinationFile)
    {
        if (resolver == null || sourceFile == null || destinationFile == null)
            return false;

        try
        {
            // The platform move call exists only from API 24 (N).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                DocumentFile sourceRoot = sourceFile.getParentFile();
                if (sourceRoot == null)
                    return false;

                DocumentFile destinationRoot = destinationFile.getParentFile();
                if (destinationRoot == null)
                    return false;


                // Do the move with the Android API
                Uri result = DocumentsMoveHelper.moveDocument(resolver, sourceFile.getUri(), sourceRoot.getUri(), destinationRoot.getUri());
                // A non-null result is the moved document's new Uri.
                if (result != null)
                    return true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to move document with Api 24 method: " + e.getMessage());
        }

        return false;
    }

    /**
     * Copies the source's bytes into the destination through the resolver's streams, closes both,
     * then deletes the source. Returns false on a null argument, a stream that cannot be opened,
     * or any exception, which is logged.
     */
    private static boolean moveDocumentCompat(ContentResolver resolver, DocumentFile sourceFile, DocumentFile destinationFile)
    {
        if (resolver == null || sourceFile == null || destinationFile == null)
            return false;

        try
        {
            InputStream inStream = resolver.openInputStream(sourceFile.getUri());
            if (inStream == null) {
                Log.e(TAG, "Failed to move document: Unable to open source file.");
                return false;
            }

            // If the output cannot be opened, the already opened input is closed before returning.
            OutputStream outStream = resolver.openOutputStream(destinationFile.getUri());
            if (outStream == null) {
                Log.e(TAG, "Failed to move document: Unable to open destination file.");
                Utils.tryCloseHandle(inStream);
                return false;
            }

            // Bytes move in chunks of at most 8192: a 20,000-byte file takes reads of 8192, 8192
            // and 3616 bytes.
            final byte[] buffer = new byte[8192];
            int bytesRead;
            // The finally closes both streams even when a read or write throws; that exception
            // then goes to the outer catch, so the source is deleted only after the copy
            // completes.
            try
            {
                while ((bytesRead = inStream.read(buffer)) > 0)
                {
                    outStream.write(buffer, 0, bytesRead);
                }
            }
            finally
            {
                Utils.tryCloseHandle(inStream);
                Utils.tryCloseHandle(outStream);
            }

            // Delete the source file
            sourceFile.delete();
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to move document with compat method: " + e.getMessage());
        }

        return false;
    }

    /**
     * Call from the host Activity's onActivityResult. Returns true when the result was consumed: a
     * checked Uri went to onPickerLocationSelected, or a non-OK result went to onPickerCancelled,
     * and either way the listener is cleared. With RESULT_OK but a failed check or an unknown
     * request code it returns false and keeps the listener, so a later result can still reach it.
     */
    public static boolean onActivityResult(Activity owner, int requestCode, int resultCode, Intent data)
    {
        if (_pickerListener != null)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Uri result = getPickerResult(owner, requestCode, data);
                if (result != null)
                {
                    _pickerListener.onPickerLocationSelected(result);
                    _pickerListener = null;

                    return true;
                }
            }
            else
            {
                // Any non-OK result code, such as RESULT_CANCELED when the user backs out, is
                // reported as a cancellation whatever the request code.
                _pickerListener.onPickerCancelled();
                _pickerListener = null;

                return true;
            }
        }

        return false;
    }

    /**
     * Opens uri as a DocumentFile, first as a SAF tree Uri and, if that returns null or throws, as
     * a file path. Exceptions from both attempts are swallowed; null comes back when both fail or
     * an argument is null.
     */
    public static DocumentFile openDocumentDir(Context context, Uri uri)
    {
        if (context == null || uri == null)
            return null;

        DocumentFile doc = null;
        try
        {
            // Open SAF Tree Uri reference
            doc = DocumentFile.fromTreeUri(context, uri);
            if (doc != null)
            {
                return doc;
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            // Open file directory reference
            doc = DocumentFile.fromFile(new File(uri.getPath()));
            if (doc != null)
            {
                return doc;
            }
        }
        catch (Exception e)
        {

        }

        return null;
    }

    /**
     * Asks for read and write grants and tags the request with EXPORT_LOCATION_REQUEST_CODE, so
     * verifyExportUri will require a writable directory.
     */
    public static boolean showExportPicker(Activity owner, StoragePickerResult listener)
    {
        return showPicker(owner, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, EXPORT_LOCATION_REQUEST_CODE, listener);
    }

    /**
     * Same grants as the export picker, but DOWNLOAD_LOCATION_REQUEST_CODE routes the result to
     * verifyLocateUri, which requires readability.
     */
    public static boolean showLocatePicker(Activity owner, StoragePickerResult listener)
    {
        return showPicker(owner, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, DOWNLOAD_LOCATION_REQUEST_CODE, listener);
    }

    /**
     * Launches ACTION_OPEN_DOCUMENT_TREE with the given grant flags and request code, returning
     * true once started. Any exception, for example a null owner or no activity to handle the
     * intent, is logged and gives false.
     */
    public static boolean showPicker(Activity owner, int permissionFlags, int requestCode, StoragePickerResult listener)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(permissionFlags);
            // Stored before launching, since the result can only arrive afterwards through
            // onActivityResult.
            _pickerListener = listener;

            owner.startActivityForResult(intent, requestCode);
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to open SAF document picker: " + e.getMessage());
        }
        return false;
    }

    /**
     * Accepts the chosen Uri only when it is non-null and opens as a writable tree DocumentFile.
     * Each rejection logs, shows an alert titled with the export-location string giving the
     * reason, and returns false.
     */
    private static boolean verifyExportUri(Context owner, Uri uri)
    {
        Uri chosenUri = uri;
        if (chosenUri == null)
        {
            Log.d(TAG, "User has chosen an invalid location.");
            Utils.showAlert(owner, owner.getString(AppResources.string.android_export_location), owner.getString(AppResources.string.android_export_location_invalid));
            return false;
        }

        ContentResolver resolver = owner.getContentResolver();
        if (resolver != null)
        {
            // Create a document reference to check if it's writable
            DocumentFile chosenDoc = DocumentFile.fromTreeUri(owner, chosenUri);
            if (chosenDoc != null && chosenDoc.canWrite())
            {
                return true;
            }
            else
            {
                Log.d(TAG, "User has chosen read only export location: " + chosenUri);
                Utils.showAlert(owner, owner.getString(AppResources.string.android_export_location), owner.getString(AppResources.string.android_export_location_not_writable));
            }
        }
        else
        {
            Log.e(TAG, "Unable to read content resolver for selected location: content resolver is null!");
            Utils.showAlert(owner, owner.getString(AppResources.string.android_export_location), owner.getString(AppResources.string.error_unknown));
        }

        return false;
    }

    /**
     * Checks a chosen download location like verifyExportUri does, with fixed English alert text,
     * but needs the tree DocumentFile to be readable rather than writable.
     */
    private static boolean verifyLocateUri(Context owner, Uri uri)
    {
        Uri chosenUri = uri;
        if (chosenUri == null)
        {
            Log.d(TAG, "User has chosen an invalid location.");
            Utils.showAlert(owner, "Locate Downloads", "The directory you have chosen is invalid. Please try another directory.");
            return false;
        }

        ContentResolver resolver = owner.getContentResolver();
        if (resolver != null)
        {
            // Create a document reference to check if it's readable
            DocumentFile chosenDoc = DocumentFile.fromTreeUri(owner, chosenUri);
            if (chosenDoc != null && chosenDoc.canRead())
            {
                return true;
            }
            else
            {
                Log.d(TAG, "User has chosen read only export location: " + chosenUri);
                Utils.showAlert(owner, "Locate Downloads", "The directory you have chosen is not writable. Please try another directory.");
            }
        }
        else
        {
            Log.e(TAG, "Unable to read content resolver for selected location: content resolver is null!");
            Utils.showAlert(owner, "Locate Downloads", "An unknown error occurred.");
        }

        return false;
    }
}
