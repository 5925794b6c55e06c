package com.zenvira.whitenoise.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.StorageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.MarketDataReader;
import com.zenvira.whitenoise.common.WhiteNoiseData;
import com.zenvira.whitenoise.common.compat.SoundParser;
import com.zenvira.whitenoise.common.compat.SoundSceneCompat;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import com.zenvira.whitenoise.pro.R;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**************************************************************************
 * WhiteNoiseShare
 *
 * Helper class for sharing preset sounds and sound mixes between installs.
 *
 * This class establishes certain ways to share data between installations
 * of White Noise and provides helper methods for the application to perform
 * a variety of sharing methods.
 *
 *
 **************************************************************************/
public class WhiteNoiseShare {

    /**
     * Import path steps
     */
    public static final int IMPORT_STEP_EXTRACT = 0;
    /**
     * importArchive and importBatch move through these values by incrementing, so they must stay
     * consecutive and in run order.
     */
    public static final int IMPORT_STEP_ERRORS = 1;
    public static final int IMPORT_STEP_WARNINGS = 2;
    public static final int IMPORT_STEP_INSTALL = 3;

    public static final String LOG_TAG = "WhiteNoiseShare";

    /**
     * Broadcast intent actions for controlling batch import behavior.
     */
    public static final String IMPORT_ACTION_PREPARING = "com.zenvira.whitenoise.share.IMPORT_PREPARING";
    public static final String IMPORT_ACTION_SINGLES = "com.zenvira.whitenoise.share.IMPORT_SINGLES";
    public static final String IMPORT_ACTION_MIXES = "com.zenvira.whitenoise.share.IMPORT_MIXES";

    /**
     * Results of importing a scene. Some errors and warnings require resolution.
     */
    public static final int IMPORT_OK = 0;
    /**
     * Codes 1 to 4 are warnings, as ImportException.isWarning treats them. Codes 5 to 8 are
     * errors.
     */
    public static final int IMPORT_WARNING_MISSING_SOUNDS = 1;
    public static final int IMPORT_WARNING_SCENE_EXISTS = 2;
    public static final int IMPORT_WARNING_QUALITY_DOWNGRADE = 3;
    public static final int IMPORT_WARNING_QUALITY_MONO = 4;
    public static final int IMPORT_ERROR_UPDATE_APP = 5;
    public static final int IMPORT_ERROR_UPGRADE_APP = 6;
    public static final int IMPORT_ERROR_MIX_LIMIT = 7;
    public static final int IMPORT_ERROR_UNSPECIFIED = 8;

    /**
     * Only one export progress dialog exists at a time. showExportDialog dismisses the previous
     * one before creating another.
     */
    private static ProgressDialog mExportDialog;
    /**
     * null means importCache.txt has not been read yet. markImportsAsSeen does nothing until
     * hasNewImportsAvailable has loaded it.
     */
    private static ArrayList<String> seenImportCache;
    /**
     * Loaded once from installedCache.txt and then kept in memory. loadInstalledList hands out
     * this same list object.
     */
    private static ArrayList<String> installedImportsCache;

    /**
     * Listener for application import actions.
     *
     * Implement and pass to importer to listen for import events.
     */
    public static interface ImportCompleteListener {
        public void onImportComplete(ImportConfig config);
        public void onImportException(Exception e);
        public void onImportBatchComplete(List<ImportConfig> resultList);
    }

    /**
     * Exception holding an {@link com.zenvira.whitenoise.library.WhiteNoiseShare.ImportConfig}
     * object that can hold the last import file and scene information before the exception
     * was thrown.
     */
    public static class ImportException extends Exception {

        private final ImportConfig mImportConfig;

        public ImportException(ImportConfig config, String message) {
            super(message);
            mImportConfig = config;
        }

        public ImportConfig getImportConfig() {
            return mImportConfig;
        }

        public boolean isWarning() {
            // Requires a non-null config. Only codes 1 to 4 count as warnings; IMPORT_OK and every
            // error code return false.
            int result = mImportConfig.result();
            switch(result) {
                case IMPORT_WARNING_MISSING_SOUNDS:
                case IMPORT_WARNING_SCENE_EXISTS:
                case IMPORT_WARNING_QUALITY_DOWNGRADE:
                case IMPORT_WARNING_QUALITY_MONO:
                    return true;
            }

            return false;
        }
    }

    /**
     * Encapsulates the automatic import process of WhiteNoiseShare classes.
     * This class handles pre-import checks including validation and integrity
     * checks before actually installing a scene.
     */
    public static class ImportConfig {

        private InputStream mInputStream; // input stream to extract data from
        private SoundScene mScene; // resulting scene created from import data (or from warning)
        private int mCurrentStep; // current step indicator
        private int mResult; // import result
        private String mRootDir; // path where files are extracted.
        private Uri mImportUri;
        private String mImportName;
        private boolean mOverwrite;
        private boolean mAutoPlay;
        private List<String> mExtractedFiles; // extracted file paths
        private ArrayList<ImportException> mWarnings; // import warnings

        /**
         * A config built without a stream needs setStream before importArchive, because extraction
         * reads stream().
         */
        public ImportConfig() {
            mCurrentStep = IMPORT_STEP_EXTRACT;
            mAutoPlay = false;
            mRootDir = "";
            mExtractedFiles = new ArrayList<String>();
            mWarnings = new ArrayList<ImportException>();
            resetStep();
        }

        public ImportConfig(InputStream stream) {
            mInputStream = stream;
            mCurrentStep = IMPORT_STEP_EXTRACT;
            mAutoPlay = false;
            mRootDir = "";
            mExtractedFiles = new ArrayList<String>();
            mWarnings = new ArrayList<ImportException>();
            resetStep();
        }

        public void resetStep() {
            mCurrentStep = IMPORT_STEP_EXTRACT;
        }

        public void setNextStep() {
            mCurrentStep++;
        }

        public int currentStep() {
            return mCurrentStep;
        }

        public void setAutoPlay(boolean autoPlay) {
            mAutoPlay = autoPlay;
        }

        public boolean autoPlay() {
            return  mAutoPlay;
        }

        public void setStream(InputStream inputStream) {
            mInputStream = inputStream;
        }

        public InputStream stream() {
            return mInputStream;
        }

        /**
         * With no stream set, close throws NullPointerException, which is caught and logged.
         * mInputStream is cleared only after a successful close.
         */
        public void closeStream() {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to close stream: " + e.getMessage());
            }
        }

        public void setScene(SoundScene scene) {
            mScene = scene;
        }

        public SoundScene scene() {
            return mScene;
        }

        public void setRootDir(String dirName) {
            mRootDir = dirName;
        }

        public String rootDir() {
            return mRootDir;
        }

        /**
         * The caller's list object is stored as is. cancelImportArchive and installImport iterate
         * whatever list is held here.
         */
        public void setFiles(List<String> files) {
            mExtractedFiles = files;
        }

        public List<String> files() {
            return mExtractedFiles;
        }

        public void setResult(int result) {
            mResult = result;
        }

        public int result() {
            return mResult;
        }

        public boolean hasWarnings() {
            return mWarnings.size() != 0;
        }

        public void addWarning(ImportException e) {
            mWarnings.add(e);
        }

        public List<ImportException> warnings() {
            return mWarnings;
        }

        public void setImportUri(Uri importUri) {
            mImportUri = importUri;
        }

        public Uri importUri() {
            return mImportUri;
        }

        public void setImportName(String importName) {
            mImportName = importName;
        }

        public String importName() {
            return mImportName;
        }

        public void setOverwrite(boolean overwrite) {
            mOverwrite = overwrite;
        }

        public boolean overwrite() {
            return mOverwrite;
        }
    }

    /**
     * Adds the specified file to the list of imported files. Files present in this list will not
     * show up in most importable file lists.
     *
     * @param context context used to read files.
     * @param fileName the file name that was imported
     */
    public static void addInstalledFile(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }

        // Ensure file name ends with wna
        if (fileName.lastIndexOf(".wna") < 0) {
            // "Rain" is stored as "Rain.wna". The test is case sensitive and matches ".wna"
            // anywhere in the name.
            fileName = fileName + ".wna";
        }

        ArrayList<String> importList = loadInstalledList(context);
        // The list is the shared cache itself, so adding changes memory at once. The file is
        // rewritten only when a new name is actually added.
        if(importList.contains(fileName) == false) {
            Log.d(LOG_TAG, "Adding import file " + fileName + " to installed list.");
            importList.add(fileName);
            saveInstalledList(context, importList);
        }
    }

    /**
     * Installs the extracted import data into the engine.
     */
    public static void installImport(Context context, ImportConfig config) throws ImportException {

        // Perform final check for errors and warnings
        checkInstallErrorsAndWarnings(context, config);

        // Files are moved only after the install checks pass or are skipped by overwrite. A thrown
        // warning therefore leaves them in the extraction directory for a retry.
        SoundScene scene = config.scene();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

        List<String> extractedFiles = config.files();

        // Move all extracted files to final data directory
        String newPath;
        String fileName;
        int separatorIndex;

        for(String filePath : extractedFiles) {
            separatorIndex = filePath.lastIndexOf(File.separator);
            // Paths are flattened to their file name in the data directory, e.g.
            // "<root>/tmp/rain.wnd" moves to "<data>/rain.wnd". A path without a separator is left
            // in place, and a failed move is only logged.
            if(separatorIndex >= 0) {
                fileName = filePath.substring(separatorIndex+1);
                newPath = Utils.getDataDirWithFile(context, fileName);

                boolean didMove = Utils.fileMove(filePath, newPath);
                Log.d(LOG_TAG, "Moved " + filePath + " to " + newPath + " result: " + didMove);
            }
        }

        // If this is a mix, install all sounds in the mix.
        if(scene.isMix()) {
            // Runs before the mix itself is installed below, so each usable component sound also
            // becomes its own single scene.
            installAllMixSounds(context, config);
        }

        // Install scene
        engine.installScene(scene, config.autoPlay(), true);

        // Get share name
        String shareName = scene.getDataString("shareName", "");
        // This name must match what isFileInstalled and the .wna filter compare. Share name "Rain"
        // is recorded as "Rain.wna", so that archive stops showing as importable.
        if(shareName == null || shareName.length() == 0) {
            shareName = createShareName(scene, "");
        }

        // Add to installed cache
        addInstalledFile(context, shareName);

        // Import done.
        config.setResult(IMPORT_OK);
    }

    /**
     * Iterates through scenes in mix and installs
     * them automatically as long as the user has not
     * yet reached their singles limit (if applicable)
     */
    private static void installAllMixSounds(Context context, ImportConfig config) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        SoundScene mixScene = config.scene();
        SoundInfo soundInfo;
        SoundInfo newInfo;
        SoundScene singleScene;

        for(int i = 0; i < mixScene.size(); i++) {
            soundInfo = mixScene.get(i);
            // Sounds for which canDelete is false are only installed as part of the mix.
            if(SoundInfoUtils.canDelete(context, soundInfo) == false) {
                continue;
            }

            if(SoundInfoUtils.isRecording(context, soundInfo) && SoundInfoUtils.canEdit(context, soundInfo)) {
                // Check if we are at max recordings or not
                int maxRecordings = WhiteNoiseEngine.Config.maxRecordings;
                int count = engine.getRecordingCount();

                // A limit of zero or less means unlimited. With maxRecordings 5 and 5 recordings,
                // further sounds are skipped rather than failing the import.
                if (maxRecordings > 0 && count >= maxRecordings) {
                    Log.d(LOG_TAG, "Skipping single scene from mix: at max recordings.");
                    continue;
                }

            } else {

                // Check if at max imports
                int maxImports = WhiteNoiseEngine.Config.maxImports;
                // Same rule as for recordings: a limit of zero or less is unlimited, and a count
                // equal to the limit already skips the sound.
                int count = engine.getImportCount();

                if (maxImports > 0 && count >= maxImports) {
                    Log.d(LOG_TAG, "Skipping single scene from mix: at max imports.");
                    continue;
                }
            }

            // If this sound cannot be found, ignore it.
            if(SoundInfoUtils.isSoundMissing(context, soundInfo.filename)) {
                Log.d(LOG_TAG, "Skipping single scene from mix: sound is missing.");
                continue;
            }

            // create a clone of this sound so it is installed separately from the mix.
            newInfo = new SoundInfo(soundInfo);
            // The copy is reset, not the SoundInfo object the mix holds, so the mix keeps its own
            // sound settings.
            newInfo.reset();

            singleScene = new SoundScene(newInfo);
            engine.installScene(singleScene, false, false);
        }
    }

    /**
     * Scans the installed imports cache for a specified file and returns true if found.
     * The file path does not need a directory path. Only the file name.
     *
     * @param filePath the file name to search for. Files can be shared names or file names.
     * @return true if the file exists in the cache of installed scenes.
     */
    public static boolean isFileInstalled(Context context, String filePath) {
        if (filePath != null && filePath.length() != 0) {

            // Ensure file name ends with wna
            String fileName;
            // Same normalization as addInstalledFile, so "Rain" and "Rain.wna" find the same
            // entry.
            if (filePath.lastIndexOf(".wna") < 0) {
                fileName = filePath + ".wna";
            } else {
                fileName = filePath;
            }

            ArrayList<String> importList = loadInstalledList(context);
            return importList.contains(fileName);
        }

        return false;
    }

    /**
     * Returns localized titles. performShareAction matches the chosen title against the same
     * string resources, so both must use the same strings.
     */
    public static List<CharSequence> getShareActionsForScene(Context context, SoundScene scene) {
        if(scene == null || context == null) {
            return new ArrayList<CharSequence>();
        }

        String shareMarket = context.getString(R.string.share_to_market);
        String sharePhoto = context.getString(R.string.share_photo);
        String shareEmail = context.getString(R.string.share_email_sound);
        String shareExport = context.getString(R.string.share_export_sound);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

        boolean vendorSharingEnabled = engine.isMarketUploadEnabled();
        boolean uploadEnabled = SoundInfoUtils.canUploadScene(context, scene);
        ArrayList<CharSequence> displayList = new ArrayList<CharSequence>();

        // Market upload appears only when the engine allows uploads and the scene qualifies. The
        // photo share is always offered for a non-null scene.
        if(uploadEnabled && vendorSharingEnabled) {
            displayList.add(shareMarket);
        }

        displayList.add(sharePhoto);

        if(SoundInfoUtils.canDeleteOrShare(context, scene)) {
            displayList.add(shareEmail);
            displayList.add(shareExport);
        }

        return displayList;
    }

    /**
     * Returns a list of import file names found in the Download directory and the
     * application's directory on external storage.
     * @param context the context used to read settings.
     * @return list containing the file names of import files.
     */
    public static List<String> getImportList(Context context) {
        // Collects bare names from the external Download folder and the app's own folder, which is
        // named after app_name. A missing or unreadable folder makes list() return null and adds
        // nothing. A name found in both folders appears twice.
        FilenameFilter filter = getWNAFileFilter(context);

        String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Download";
        File downloadDir = new File(downloadPath);

        String appName = context.getResources().getString(R.string.app_name);

        String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "ZENVIRA" + File.separatorChar + appName;
        File dataDir = new File(dataPath);

        String[] downloadArray = downloadDir.list(filter);
        String[] dataArray = dataDir.list(filter);
        List<String> importList = new ArrayList<String>();
        if(downloadArray != null) {
            importList.addAll(Arrays.asList(downloadArray));
        }

        if(dataArray != null) {
            importList.addAll(Arrays.asList(dataArray));
        }

        return importList;
    }

    /**
     * Returns a list of imports available in the public downloads directory and in the
     * market downloads, using the default .wna file filter.
     *
     * @see com.zenvira.whitenoise.library.WhiteNoiseShare#getImportAbsoluteFileList(android.content.Context, java.io.FilenameFilter)
     *
     * @param context used to read settings
     * @return list of import items.
     */
    public static List<JsonObject> getImportAbsoluteFileList(Context context) {
        return getImportAbsoluteFileList(context, getWNAFileFilter(context));
    }

    /**
     * Returns a list of import items (uri, name and date) for files in the public downloads
     * directory that pass the filter, followed by market downloads that are not yet installed.
     *
     * @param context used to read settings.
     * @param filter filter to apply on candidate files.
     * @return list of import items.
     */
    public static List<JsonObject> getImportAbsoluteFileList(Context context, FilenameFilter filter) {
        List<JsonObject> resultList = new ArrayList<JsonObject>();

        // Only the public Downloads folder is scanned here, unlike getImportList, which also reads
        // the app folder.
        List<File> fileList = getImportAbsoluteFileList(context, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), filter);
        for(File f : fileList) {
            Uri fileUri = Uri.fromFile(f);
            String name = f.getName();
            long date = f.lastModified();

            JsonObject item = new JsonObject();
            item.add("uri", new JsonPrimitive(fileUri.toString()));
            item.add("name", new JsonPrimitive(name));
            item.add("date", new JsonPrimitive(date));

            resultList.add(item);
        }

        // Market items are passed through as returned, filtered by their "name" against the
        // installed list.
        List<JsonObject> downloadList = MarketDataReader.getDownloads();
        if(downloadList != null) {
            for(JsonObject item : downloadList) {
                String name = GsonHelper.getStringForKey(item, "name", "");
                if(!isFileInstalled(context, name)) {
                    resultList.add(item);
                }
            }
        }

        return resultList;
    }

    /**
     * Returns a list of local file paths on external storage. Use a filter to limit the displayed
     * files to a specific file extension.
     *
     * @param context the context used to read configs
     * @param directoryPath absolute path to check within.
     * @param filter filter to apply on candidate files.
     * @return list of file objects.
     */
    public static List<File> getImportAbsoluteFileList(Context context, String directoryPath, FilenameFilter filter) {
        File directory = new File(directoryPath);
        String[] fileList = directory.list(filter);
        File candidateFile;

        List<File> resultList = new ArrayList<File>();

        // list() returns null for a missing or unreadable directory, which yields an empty result.
        if(fileList == null) { return resultList; }

        for (String filePath : fileList) {
            candidateFile = new File(directoryPath, filePath);
            resultList.add(candidateFile);
        }

        return resultList;
    }

    /**
     * Returns an array of import file names available to import into the app.
     */
    public static String[] getImportsAvailable(Context context) {
        List<String> importList = getImportList(context);
        return importList.toArray(new String[importList.size()]);
    }

    /**
     * Returns a FilenameFilter object that accepts files ending in wna that are not yet installed.
     *
     * @param context application environment
     * @return FilenameFilter object
     */
    public static FilenameFilter getWNAFileFilter(Context context) {
        return (directory, fileName) -> {
            // The suffix test has no dot and is either all lower or all upper case: "rain.wna" and
            // "RAIN.WNA" pass, "rain.Wna" does not.
            boolean properFilename = false;

            // Check for .wna extension
            if (fileName.endsWith("wna") || fileName.endsWith("WNA")) {
                properFilename = true;
            }

            // Skip any imports that are already installed
            boolean alreadyInstalled = isFileInstalled(context, fileName);
            // The filter consults the installed list, so an archive drops out of listings once
            // installImport records its share name.
            return properFilename && !alreadyInstalled;
        };
    }

    /**
     * Returns true if there are any new files in the import list that hasn't been seen yet.
     * This uses a cache to compare to the last time called.
     *
     * @param context used to read files.
     * @return true if there are new files.
     */
    public static boolean hasNewImportsAvailable(Context context) {
        List<String> importList = getImportList(context);
        if(importList.size() == 0) { return false; }

        // The seen list is read only once. If the file is missing or unreadable, the list stays
        // empty and every current import counts as new.
        if(seenImportCache == null) {
            try {
                seenImportCache = new ArrayList<String>();

                FileInputStream stream = context.openFileInput("importCache.txt");
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                String item;
                while((item = reader.readLine()) != null) {
                    seenImportCache.add(item);
                }

                reader.close();
                stream.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to read import cache: " + e.getMessage());
            }
        }

        boolean value = false;
        // Returns true at the first name not yet seen. Names that were seen but have since been
        // removed do not matter.
        for(String item : importList) {
            if(!seenImportCache.contains(item)){
                value = true;
                break;
            }
        }

        return value;
    }

    /**
     * Returns true if there are any documents or files that can be imported.
     * @param context used to read settings.
     * @return true if there are importable files
     */
    public static boolean hasImportsAvailable(Context context) {
        List<String> importList = getImportList(context);
        return (importList.size() > 0) ? true : false;
    }

    /**
     * Imports the specified file and runs through importing verification.
     *
     * This operation should be performed in a background thread.
     *
     * Use the return value of the method to check for any errors or warnings. Errors might require
     * input from the user to fix. Check the resultCode and error message to show the user.
     *
     * @param context used to access package manager and shared preferences
     * @param config import config used to keep track of how far the import got before the exception was thrown.
     * @return returns an import result object containing the result of this import operation. Check return code for errors or resolvable issues.
     * @throws IOException decompressing of the archive or reading the file data failed
     * @throws ImportException the import data contains an error or a warning
     * @throws IllegalArgumentException thrown if the config or the context is null.
     */
    public static ImportConfig importArchive(Context context, ImportConfig config) throws Exception {

        if(config == null) {
            throw new IllegalArgumentException("Invalid import data. Data must not be null.");
        }

        if(context == null) {
            // The stream is closed before throwing so a rejected call does not leave it open. A
            // null config cannot have its stream closed, so that case throws without closing
            // anything.
            config.closeStream();
            throw new IllegalArgumentException("Invalid context. Context must not be null.");
        }

        WhiteNoiseEngine.sharedInstance(context);
        boolean singlesEnabled = WhiteNoiseEngine.Config.enableSingleImport;
        boolean mixesEnabled = WhiteNoiseEngine.Config.enableMixImport;
        // Only the case where both flags are off is rejected here. Per-type flags are checked in
        // checkImportForErrors once the scene type is known.
        if(singlesEnabled == false && mixesEnabled == false) {
            config.closeStream();
            String errorMsg = context.getString(R.string.error_importing_unsupported);
            throw new Exception(errorMsg);
        }

        // Data files are extracted to the temporary data directory.

        // Import process steps:
        // 1. Unzip data and place in root directory, load each unzipped file as an input stream object
        // 2. Read property list first into a scene.
        // 3. Check for errors within plist.
        // 4. Check for warnings based on plist data.
        // 5. Install process begins. Copy files to final location and create necessary data objects.

        if(config.currentStep() == IMPORT_STEP_EXTRACT) {
            // Read file data by extracting it and creating the Sound Scene.
            // Set config scene
            extractImportData(context, config);
            createSceneFromData(context, config);

            // Done extracting, increase step.
            config.setNextStep();
        }

        // Each stage runs only when the config is at that step, and the step advances only after
        // the stage passes. A stage that throws leaves the step unchanged, so calling again reruns
        // the same check. Calling setNextStep first moves past it, e.g. to accept a warning.
        if(config.currentStep() == IMPORT_STEP_ERRORS) {
            // Try to resolve any warnings or errors in the data.
            checkImportForErrors(context, config);
            config.setNextStep();
        }

        if(config.currentStep() == IMPORT_STEP_WARNINGS) {
            // Check data for warnings.
            checkImportForWarnings(context, config);
            config.setNextStep();
        }

        // Install is the last step. After success the step stays at IMPORT_STEP_INSTALL and the
        // result is IMPORT_OK, so calling again would run the install checks again.
        if(config.currentStep() == IMPORT_STEP_INSTALL) {
            // Install the scene and move any file data to the proper location
            installImport(context, config);

        } else if(config.currentStep() > IMPORT_STEP_INSTALL || config.currentStep() < IMPORT_STEP_EXTRACT) {
            // something is terribly wrong now.
            Log.e(LOG_TAG, "Import process reached an unknown step: " + config.currentStep());
        }

        return config;
    }

    /**
     * Runs through the list of import data and installs them into the system. Any errors
     * are updated and stored in the specified object.
     *
     * @param context used to read settings
     * @param configList the list of import configuration objects.
     * @return the list of imported files. On error, the result config will contain the exception error details and result code.
     */
    public static List<ImportConfig> importBatch(Context context, List<ImportConfig> configList) {

        // Collect all files into the import data object by performing an extraction.
        // Importing batch files requires single scenes to be installed first,
        // followed by mixes so we sort the list before installing it.

        ImportConfig config;

        Log.d(LOG_TAG, "Batch import: Extracting files.");

        // 1. Extract and collect data for sounds and mixes
        List<ImportConfig> singleList = new ArrayList<ImportConfig>();
        List<ImportConfig> mixList = new ArrayList<ImportConfig>();

        String message;
        for(int i = 0; i < configList.size(); i++) {
            try {
                // The progress text gets a 1-based position and the total, e.g. 3 and 10 for the
                // third of ten archives.
                message = String.format(context.getString(R.string.import_batch_preparing_progress), i + 1, configList.size());
                notifyApp(context, IMPORT_ACTION_PREPARING, message);

                config = configList.get(i);
                extractImportData(context, config);
                createSceneFromData(context, config);

                SoundScene scene = config.scene();
                if(scene != null) {
                    // Scenes of any other type go into neither list and stay at
                    // IMPORT_STEP_EXTRACT, so this batch never installs them.
                    switch(scene.type) {
                        case 1:
                            mixList.add(config);
                            break;
                        case 0:
                            singleList.add(config);
                            break;
                    }

                    // Advancing to IMPORT_STEP_ERRORS lets importArchive below skip extraction.
                    // The stream has already been consumed and set to null, and a ZipInputStream
                    // built on null throws NullPointerException.
                    config.setNextStep();
                }
            } catch (Exception e) {
                // A failed extraction is only logged. That config stays in configList with
                // whatever step and result it had.
                Log.e(LOG_TAG, "Failed to batch import archive: " + e.getMessage());
            }
        }

        // 2. Import all single scenes into workspace
        WhiteNoiseEngine.sharedInstance(context);

        boolean singlesEnabled = WhiteNoiseEngine.Config.enableSingleImport;
        if (singlesEnabled) {

            Log.d(LOG_TAG, "Batch import: Importing single scenes.");

            for (int i = 0; i < singleList.size(); i++) {
                try {
                    message = String.format(context.getString(R.string.import_batch_single_progress), i + 1, singleList.size());
                    notifyApp(context, IMPORT_ACTION_SINGLES, message);

                    config = singleList.get(i);
                    // Any ImportException, warnings included, stops only this config. Its result
                    // code stays on the config in the returned list.
                    importArchive(context, config);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to import single scene: " + e.getMessage());
                }
            }
        }

        // 3. Import all mixes into workspace
        boolean mixesEnabled = WhiteNoiseEngine.Config.enableMixImport;
        if(mixesEnabled) {

            Log.d(LOG_TAG, "Batch import: Importing mixes.");

            for (int i = 0; i < mixList.size(); i++) {
                try {
                    message = String.format(context.getString(R.string.import_batch_mix_progress), i + 1, mixList.size());
                    notifyApp(context, IMPORT_ACTION_MIXES, message);

                    config = mixList.get(i);
                    importArchive(context, config);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to import mix scene: " + e.getMessage());
                }
            }
        }

        // 4. Return results.
        Log.d(LOG_TAG, "Batch import: Complete.");

        return configList;
    }

    /**
     * Archives the scene's plist file and the image and audio files of its sounds into a .wna zip file.
     *
     * The file is saved either to the shared data directory or, for an external export, to a new
     * document in the selected document tree. Returns the file path or document Uri of the archive.
     *
     * This is a background operation and should be handled and invoked from a background thread.
     */
    private static String exportSoundScene(Context context, SoundScene scene, boolean external, Uri storageUri) throws Exception {

        // reference to the zip outputstream, including the footer to close it.
        ZipOutputStream out = null;
        OutputStream outputStream = null;
        DocumentFile outputDocument = null;
        String outputFile;

        if(SoundInfoUtils.canDeleteOrShare(context, scene) == false) {
            throw new Exception("Export failed. Invalid sound or sound cannot exported.");
        }

        WhiteNoiseEngine.sharedInstance(context);
        if(WhiteNoiseEngine.Config.enableMixExport == false &&
                WhiteNoiseEngine.Config.enableSingleExport == false) {

            String errorString = context.getString(R.string.error_exporting_unsupported);
            throw new Exception(errorString);
        }

        if(scene.type == 1 && !WhiteNoiseEngine.Config.enableMixExport) {
            String errorString = context.getString(R.string.error_mix_exporting_unsupported);
            throw new Exception(errorString);

        } else if (scene.type == 0 && !WhiteNoiseEngine.Config.enableSingleExport){

            String errorString = context.getString(R.string.error_sound_exporting_unsupported);
            throw new Exception(errorString);
        }

        // Build soundinfo data before exporting.
        if(scene.isLoaded() == false) {
            WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
            List<SoundInfo> soundInfoList = db.getSounds(scene);
            scene.load(soundInfoList);
        }

        // The name of the zip file will consist of the uploaded sound name, character encoded.
        // It will also have the .wna file extension.
        String zipName = createShareName(scene, ".wna");

        // For an external export, storageUri must be a writable document tree Uri. Otherwise the
        // export stops before anything is written.
        if(external) {
            DocumentFile tree;
            DocumentFile file;

            if(storageUri == null) {
                throw new Exception("No external Uri provided.");
            }

            tree = DocumentFile.fromTreeUri(context, storageUri);
            if(tree != null && tree.canWrite()) {
                // The returned Uri string, not zipName, is what callers receive as the output
                // file.
                file = tree.createFile("application/whitenoise", zipName);
                if(file != null && file.exists()) {
                    outputDocument = file;
                    outputStream = context.getContentResolver().openOutputStream(outputDocument.getUri());
                    outputFile = outputDocument.getUri().toString();

                } else {
                    throw new Exception("Failed to create file at selected Uri.");
                }
            } else {
                throw new Exception("Export uri is invalid or not writeable.");
            }

        } else {
            Utils.getPreferredDataDir(context);
            // Email exports go to the "shared" folder of the preferred data directory, named by
            // createShareName, e.g. "<label>Mix.wna" for a mix.
            outputFile = Utils.getPreferredDataDirWithFile(context, "shared", createShareName(scene, ".wna"));
            outputStream = new FileOutputStream(outputFile);
        }

        // Only the content resolver can return null here. The created document is deleted so no
        // empty file is left behind.
        if(outputStream == null) {
            if(outputDocument != null) {
                outputDocument.delete();
            }

            throw new Exception("Failed to open output stream for export.");
        }

        try {
            out = new ZipOutputStream(outputStream);

            // Create the sound info meta file and save it to the zip file.
            final String plistFilePath = SoundInfoUtils.createPlistFile(context, scene);
            // The plist is written first. createSceneFromData uses the first ".plist" entry it
            // finds.
            saveFileToZip(out, plistFilePath);

            // Add the image and audio data files of each sound.
            String filePath;
            // A missing image or audio file is logged and skipped, so the export can still succeed
            // without it.
            for (SoundInfo info : scene.uniqueSounds()) {

                if (SoundInfoUtils.isAsset(context, info.filename)) {
                    continue; // file is located in the APK, unable to zip for export.
                }

                filePath = SoundInfoUtils.findImageForSound(context, info);
                if(filePath == null || filePath.length() <= 0) {
                    Log.w(LOG_TAG, "WARNING: Unable to locate image file for sound: " + info.name);
                } else {
                    saveFileToZip(out, filePath);
                }

                filePath = SoundInfoUtils.findAudioFileWithName(context, info.filename);
                if (filePath == null || filePath.length() <= 0) {
                    Log.w(LOG_TAG, "WARNING: Unable to locate audio file for sound: " + info.name);
                } else {
                    saveFileToZip(out, filePath);
                }
            }

            // All done, close the stream
            Utils.tryCloseHandle(out);
            // The zip stream is closed first because closing it writes the archive's central
            // directory. Without that directory the file cannot be read as a zip.
            Utils.tryCloseHandle(outputStream);

            // Remove any left over temporary files
            Utils.fileRemove(Utils.getTempDataDir(context));

            // Return the file name to the user.
            return outputFile;

        } catch(Exception e) {
            // The cause is only logged, and the user gets a generic error. A partially written
            // document is deleted.
            Log.e(LOG_TAG, "Export failed: " + e.getMessage());
            if(outputDocument != null) {
                outputDocument.delete();
            }

            Utils.tryCloseHandle(out);
            Utils.tryCloseHandle(outputStream);

            throw new Exception(context.getString(R.string.error_unknown));
        }
    }

    /**
     * Writes out every entry of the zip stream to the destination directory.
     *
     * @param in zip input stream object
     * @param destPath path on disk to extract data to
     * @return the list of extracted entries.
     */
    private static ArrayList<ZipEntry> extract(ZipInputStream in, String destPath) throws IOException {

        ArrayList<ZipEntry> resultArray = new ArrayList<ZipEntry>();

        ZipEntry entry;
        String entryName;
        FileOutputStream out;
        byte buffer[] = new byte[1024];
        int length;

        while(true) {

            try {
                entry = in.getNextEntry();
            } catch (ZipException e) {
                // skip this as it sometimes happens and usually is not an error.
                Log.w(LOG_TAG, "Ignoring zip entry for ZipException: " + e.getMessage());
                continue;
            }

            if (entry == null) {
                break;
            }

            entryName = entry.getName();
            // A bare "../" entry is dropped by name before the canonical check. Only this exact
            // string is matched here. Other climbing names are caught by the prefix test below.
            if(entryName.equalsIgnoreCase(".."+File.separator)) { continue; }

            // Skip entries that would be written outside of the destination directory.
            String destCanonicalPath = new File(destPath).getCanonicalPath() + File.separator;
            // The separator appended to the canonical destination stops a sibling folder such as
            // ".../tmp2/x" from passing a prefix test against ".../tmp". Entries like "a/../../x"
            // resolve outside the destination and are not written.
            if(!new File(destPath, entryName).getCanonicalPath().startsWith(destCanonicalPath)) {
                Log.w(LOG_TAG, "Ignoring zip entry outside of destination: " + entryName);
                continue;
            }

            // Create full file path and initialize the file stream
            out = new FileOutputStream(destPath + File.separator + entryName);

            try {
                // Read data into buffer and stream to model file
                while((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                // Clear the write buffer to disk
                out.close();
            }
            // Only entries that were actually written are returned, so skipped entries never reach
            // the config's file list.
            resultArray.add(entry);

            Log.d(LOG_TAG, "Extracted " + entryName + " to " + destPath +  File.separator + entryName);
        }

        return resultArray;
    }

    /**
     * Extracts the archive from the config's input stream into the config's root directory.
     * If no root directory is set, a tmp directory inside the data directory is used.
     *
     * It is up to the caller to delete these files if no longer needed.
     *
     * @param config import configuration object containing info on import
     */
    private static void extractImportData(Context context, ImportConfig config) throws IOException {

        File rootFile;
        ArrayList<ZipEntry> entryList;
        String filePath;

        // Normalize the destination path and check if it exists.
        // If the path doesn't exist on disk, create it.
        if(config.rootDir() == null || config.rootDir().length() == 0) {
            String cachePath = Utils.getDataDir(context);
            // The default is "<dataDir>/tmp/". The trailing separator is harmless because File
            // drops it.
            config.setRootDir(cachePath + File.separator + "tmp" + File.separator);
        }

        rootFile = new File(config.rootDir());
        // A failed mkdirs also closes the stream, so this config cannot be retried with the same
        // stream.
        if(!rootFile.isDirectory() && rootFile.mkdirs() == false) {
            config.closeStream();
            String errorMessage = context.getString(R.string.error_create_data_directory);
            throw new IOException(errorMessage);
        }

        // Unzip the archive and get a list of extracted files.
        ZipInputStream zipStream = new ZipInputStream(config.stream());
        try {
            entryList = extract(zipStream, rootFile.getAbsolutePath());
        } finally {
            // Close resources holding the open zip stream.
            zipStream.close();
            // The stream is consumed and released here. Later steps work only from the extracted
            // files.
            config.closeStream();
        }

        // Extracted files are built from the entries.
        List<String> extractedFiles = new ArrayList<String>(entryList.size());
        for(ZipEntry entry : entryList) {
            filePath = entry.getName();
            // Paths are rebuilt from the root and the entry name, matching where extract wrote
            // them.
            extractedFiles.add(new File(rootFile, filePath).getAbsolutePath());
        }

        config.setFiles(extractedFiles);
    }

    /**
     * Parses the plist data file and creates a sound scene. Throws an exception if the data
     * is invalid.
     *
     * Scene is added to config upon success.
     *
     * @param context the application context used to create objects.
     * @param config the import configuration object. The extracted files must exist before calling this.
     * @throws IOException the property list is missing or cannot be read
     */
    private static void createSceneFromData(Context context, ImportConfig config) throws IOException {
        // First check for a plist file. If there is no property list file, we have issues.
        List<String> extractedFiles = config.files();
        String plistPath = null;

        // Only the first ".plist" path in entry order is used, and the suffix test is case
        // sensitive.
        for(String candidate : extractedFiles) {
            if(candidate.endsWith(".plist")) {
                plistPath = candidate;
                break;
            }
        }

        if(plistPath == null) {
            // The extracted files are removed before throwing, so a bad archive leaves none of
            // them behind.
            cancelImportArchive(context, config);
            String missingMessage = context.getString(R.string.error_sound_info_missing);
            throw new IOException(missingMessage);
        }

        SoundSceneCompat compatScene = SoundParser.parsePropertyList(new File(plistPath));
        if(compatScene == null) {
            cancelImportArchive(context, config);
            String readError = context.getString(R.string.error_sound_info_reading);
            throw new IOException(readError);
        }

        // We need to add the share name to the scene. The import name or import uri is used for this task.
        String fileName = config.importName();
        // importName wins. The Uri's last path segment is the fallback, e.g.
        // ".../Download/Rain.wna" gives "Rain.wna".
        if(fileName == null || fileName.length() == 0) {
            Uri importUri = config.importUri();
            if(importUri != null) {
                fileName = importUri.getLastPathSegment();
            }
        }

        // The share name is set only for names ending in ".wna" or ".WNA", so "Rain.wna" stores
        // "Rain". Other names leave the key unset, and installImport then derives one with
        // createShareName.
        if(fileName != null && (fileName.endsWith(".wna") || fileName.endsWith(".WNA"))) {
            fileName = fileName.replace(".wna", "").replace(".WNA", "");
            compatScene.getDictionary().put(WhiteNoiseShare.DATA_KEY_SHARENAME, fileName);
        }

        SoundScene scene = DBUtils.convertScene(compatScene);
        config.setScene(scene);

        // Attempt to ensure any meta information of the sounds are accurate.
        // This method should update the sound meta of any data files.
        WhiteNoiseShare.verifyImportMeta(context, config.scene(), config.rootDir());
    }

    public static boolean filterImports(Context context, ArrayList<SoundSceneCompat> soundInfoList) {
        return false;
    }

    public static boolean filterMaxImports(Context context, ArrayList<SoundSceneCompat> soundInfoList) {
        return false;
    }

    public static boolean filterMaxRecordings(Context context, ArrayList<SoundSceneCompat> soundInfoList) {
        return false;
    }

    public static String createShareName(SoundScene scene, String ext) {
        String name = createShareName(scene);
        // Accepts the extension with or without its dot: "wna" and ".wna" both give "Name.wna". A
        // null or empty extension adds nothing.
        if(ext != null && ext.length() > 0) {
            if(ext.charAt(0) != '.') {
                name += ".";
            }

            name += ext;
        }

        return name;
    }

    public static String createShareName(SoundScene scene) {
        String encodedName = createShareNameFromLabel(scene.shareName());

        // Mixes get a "Mix" suffix.
        if(scene.type == 1) {
            encodedName += "Mix";
        }

        return encodedName;
    }

    public static String createShareNameFromLabel(String name, String ext) {
        String shareName = createShareNameFromLabel(name);
        if(ext != null && ext.length() > 0) {
            if(ext.charAt(0) != '.') {
                shareName += ".";
            }

            shareName += ext;
        }

        return shareName;
    }

    /**
     * For a given name, returns the capitalized version of a
     * name with spaces escaped out as needed by Android file names
     *
     * This version will not add the Mix to the end of the filename for mixes
     * if Mix is the name of the scene.
     *
     * @param name the name of the scene.
     * @return the encoded name to use.
     */
    public static String createShareNameFromLabel(String name) {
        // A null label gives an empty name rather than throwing.
        if(name == null) {
            return "";
        }

        String encodedName = name;

        // Remove any punctuation symbols that are not guaranteed to encode properly.
        encodedName = encodedName.replace(",", "");
        encodedName = encodedName.replace("'", "");
        encodedName = encodedName.replace("/", "");
        encodedName = encodedName.replace(":", "");
        encodedName = encodedName.replace("-", "");
        encodedName = encodedName.replace("&", "");
        encodedName = encodedName.replace(".", "");
        encodedName = encodedName.replace("(", "");
        encodedName = encodedName.replace(")", "");
        // After stripping, "Mr. Rain's (Live)" becomes "Mr Rains Live" before it is capitalized
        // and passed to Uri.encode.
        encodedName = Utils.capitalizeString(encodedName);
        encodedName = Uri.encode(encodedName);
        encodedName = encodedName.replace(" ", "");

        return encodedName;
    }

    private static final String DATA_KEY_SHARENAME = "shareName";

    public static void showShareActions(final Activity context, final SoundScene scene) {
        // Stock sounds and scenes without actions fall through to the plain share message in the
        // else branch.
        final List shareActions = WhiteNoiseShare.getShareActionsForScene(context, scene);

        // If we have share actions, iterate over them and show a dialog with them.
        if(scene != null && !SoundInfoUtils.isStockSound(context, scene) && shareActions.size() != 0) {
            CharSequence[] options = new CharSequence[shareActions.size()];
            options = (CharSequence[])shareActions.toArray(options);

            // Display a context menu allowing the user to share to market, email, or export
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.options);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {

                    // Handle display options.
                    if (pos >= shareActions.size()) {
                        // A position past the list falls back to the photo message instead of
                        // throwing.
                        Log.d(LOG_TAG, "Index exceeds share options, using default.");
                        WhiteNoiseShare.performShareMessage(context, scene, true);
                        return;
                    }

                    String actionTitle = shareActions.get(pos).toString();
                    WhiteNoiseShare.performShareAction(context, actionTitle, scene);
                }
            });
            builder.create().show();

        } else {
            // Scene has nothing to share, show simple share message.
            performShareMessage(context, scene, true);
        }
    }

    /**
     * Verifies that the specified audio file is valid to import. Attempts to make sure the designer
     * did not intend the file to be shared with others and the file is importable into the engine.
     *
     * @param context application context
     * @param scene   the scene to validate.
     * @return true if the scene is valid and can be imported.
     */
    public static boolean validateAudioFile(Context context, SoundScene scene) {

        // Check if the sound file can be imported.
        if (scene.type == 0) {
            // Mixes pass this check. Only single sounds have their audio file validated.
            String filePath = SoundInfoUtils.findAudioFileWithName(context, scene.filename);
            if (validateAudioFile(context, filePath) == false) {
                Log.e(LOG_TAG, "Sound does not support importing");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true if the specified file path is valid and can be imported into the engine.
     *
     * @param context used to read settings
     * @param filePath the file path to inspect.
     * @return true if the file is valid.
     */
    public static boolean validateAudioFile(Context context, String filePath) {
        if(filePath == null || filePath.length() == 0) {
            return false;
        }

        return SoundInfoUtils.canDeleteAudio(context, filePath);
    }

    /**
     * Returns true if a scene passes the basic validation methods for the current platform.
     * Stock sounds are only valid if they are flagged as market sounds.
     *
     * @param context used to read settings
     * @param scene   the scene to inspect.
     * @return true if the scene can be imported.
     */
    public static boolean validateImport(Context context, SoundScene scene) {
        if (scene == null) {
            return false;
        }

        boolean isStockSound = SoundInfoUtils.isStockSound(context, scene);

        // Check if the sound file can be imported as well.
        boolean canImport = validateAudioFile(context, scene);

        // A stock sound is importable only when it is flagged "market" and its audio passes
        // validateAudioFile.
        if (isStockSound) {

            boolean isMarketSound = scene.getDataBoolean("market", false);
            return isMarketSound && canImport;

        }

        return canImport;
    }

    /**
     * Aligns each sound's stored version, channels and stock flag with its data file. A non-empty
     * rootDir reads the extracted files during import; an empty one uses the installed files.
     */
    public static void verifyImportMeta(Context context, SoundScene scene, String rootDir) {
        int size;
        SoundInfo info;

        if(context == null || scene == null) { return; }

        size = scene.size();
        for(int i = 0; i < size; i++) {
            info = scene.get(i);
            verifyImportMeta(context, info, rootDir);
        }
    }

    public static void verifyImportMeta(Context context, SoundInfo soundInfo, String rootDir) {
        InputStream stream = null;
        WhiteNoiseData wnd = null;
        String dataPath;

        if(context == null || soundInfo == null) { return; }

        boolean valid = false;
        if(soundInfo.dataContains("version")) { valid = true; }
        if(soundInfo.dataContains("channels")) { valid = true; }
        if(soundInfo.dataContains("stock")) { valid = true; }

        // Sounds whose data has none of these three keys are left unchanged.
        if(valid == false) { return; }

        // Try to open the data file of this sound and read in the wnd information.
        if(rootDir != null && rootDir.length() > 0) {
            dataPath = SoundInfoUtils.findAudioFileInDirectory(rootDir, soundInfo.filename);
            if(dataPath != null && dataPath.length() > 0) {
                try {
                    stream = SoundInfoUtils.createFileStream(dataPath);
                    wnd = new WhiteNoiseData(context, stream);

                } catch (Exception e) {
                    // A failed open leaves wnd null, so this sound is skipped with the warning
                    // below.
                    Utils.tryCloseHandle(stream);
                }
            }
        } else {
            wnd = SoundInfoUtils.openSoundDataFile(context, soundInfo);
        }

        if(wnd == null) {
            Log.w(LOG_TAG, "Failed to open data file for verification.");
            return;
        }

        WhiteNoiseData.WNDFileHeader header = wnd.getFileHeader();
        WhiteNoiseData.WNDSoundHeader sndInfo = wnd.getSound(soundInfo.soundIndex());
        // Both headers are read before close, and only they are used afterwards.
        wnd.close();

        if(header == null || sndInfo == null) { return; }

        String soundUid = soundInfo.getDataString("uid", "");
        int version = soundInfo.getDataInt("version", -1);
        // Absent meta reads as -1 and is corrected the same way as a wrong value.
        if(version != header.version) {
            Log.w(LOG_TAG, String.format(Locale.US, "WARNING: Meta for %s has incorrect version (%d vs %d)", soundUid, version, header.version));
            soundInfo.setData("version", header.version);
        }

        int channels = soundInfo.getDataInt("channels", -1);
        if(channels != sndInfo.channels) {
            Log.w(LOG_TAG, String.format(Locale.US, "WARNING: Meta for %s has incorrect channels (%d vs %d)", soundUid, channels, sndInfo.channels));
            soundInfo.setData("channels", sndInfo.channels);
        }

        boolean stockFile = SoundInfoUtils.isStockSound(context, soundInfo);
        boolean savedStock = soundInfo.getDataBoolean("stock", false);
        if(stockFile != savedStock) {
            Log.w(LOG_TAG, String.format(Locale.US, "WARNING: Meta for %s has incorrect stock flag (%b vs %b)", soundUid, savedStock, stockFile));
            soundInfo.setData("stock", stockFile);
        }
    }

    /**
     * Checks the extracted sound scene object for any import errors, including if the scene extracted
     * from the process matches the plist data. Import errors include primarily missing sounds in the archive.
     *
     * @param config the import configuration object containing the scene and the root directory data.
     */
    private static void checkImportForErrors(Context context, ImportConfig config) throws ImportException {

        // Now verify some of the information in the plist.
        // First we make sure the plist seems to be in a valid scene. Otherwise the zip file may
        // be corrupt. Without a scene, there's nothing left to do.

        SoundScene scene = config.scene();
        // Checks run in a fixed order. Each failure removes the extracted files through
        // cancelImportArchive before throwing, unlike warnings, which keep them. Type 1 is a mix
        // and type 0 a single sound.
        int contentType = scene.type;
        int versionCode = scene.getDataInt("version", 0);
        WhiteNoiseEngine.sharedInstance(context);

        Log.d(LOG_TAG, "Created import scene with version = " + versionCode + " contentType = " + contentType);

        // Check for version compatibility issues and contentType
        String versionError = context.getString(R.string.error_newer_version);
        String error;
        String appName = Utils.getAppName(context);

        boolean isValidSound = false;
        boolean isValidMix = false;

        if(contentType == 1) {
            isValidMix = true;
        }

        if(contentType == 0) {
            isValidSound = true;
        }

        // Any type other than 0 or 1 is reported as IMPORT_ERROR_UPDATE_APP with the newer-version
        // message.
        if(isValidSound == false && isValidMix == false) {
            Log.e(LOG_TAG, "Failing import for unknown contentType = " + contentType);
            cancelImportArchive(context, config);
            config.setResult(IMPORT_ERROR_UPDATE_APP);

            error = String.format(versionError, appName);
            throw new ImportException(config, error);
        }

        if (isValidSound) {

            if(WhiteNoiseEngine.Config.enableSingleImport == false) {
                cancelImportArchive(context, config);

                error = context.getString(R.string.error_sound_importing_unsupported);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, error);
            }

        } else if(isValidMix) {

            if(WhiteNoiseEngine.Config.enableMixImport == false) {
                cancelImportArchive(context, config);

                error = context.getString(R.string.error_mix_importing_unsupported);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, error);
            }

        }

        // Valid version code now
        if(scene.valid() == false && scene.size() == 0) {
            // Reached only when the scene is both invalid and empty. An invalid scene that still
            // has sounds continues.
            cancelImportArchive(context, config);

            error = context.getString(R.string.error_file_invalid);
            config.setResult(IMPORT_ERROR_UNSPECIFIED);
            throw new ImportException(config, error);
        }

        // Check for import version compatibility
        if (versionCode > 2) {
            // Format versions up to 2 are accepted, and 3 or higher asks for an app update. A
            // missing version reads as 0 and passes.
            Log.d(LOG_TAG, "Failing import for unknown version = " + versionCode + " wnd version = 2");
            cancelImportArchive(context, config);

            error = String.format(versionError, appName);
            config.setResult(IMPORT_ERROR_UPDATE_APP);
            throw new ImportException(config, error);
        }

        // Handle single sound verifications here
        if (isValidSound) {

            // Ensure that there is at least one sound in the list.
            if (scene.size() <= 0) {
                cancelImportArchive(context, config);

                error = context.getString(R.string.error_sound_info_incomplete);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, error);
            }

            // Check if the sound file can be imported.
            String extractedRootPath = config.rootDir();
            // The audio file is looked up in the extraction directory, not among installed files,
            // so the archive itself must contain it.
            String filePath = SoundInfoUtils.findAudioFileInDirectory(extractedRootPath, scene.filename);

            if (filePath == null || filePath.length() == 0) {
                cancelImportArchive(context, config);

                error = context.getString(R.string.error_sound_missing);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, error);
            }

            // Ensure the audio file is valid and can be decoded (ie: file isn't corrupt).
            if (SoundInfoUtils.isCorrupt(context, filePath)) {
                cancelImportArchive(context, config);

                error = context.getString(R.string.error_sound_corrupt);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, error);
            }

            // Check that this version can play the audio file
            if (!SoundInfoUtils.canPlay(context, filePath)) {
                cancelImportArchive(context, config);

                error = String.format(versionError, appName);
                config.setResult(IMPORT_ERROR_UPDATE_APP);
                throw new ImportException(config, error);
            }

            // Rejected when canDeleteAudio is false for the extracted file or the scene is an
            // asset. Either case is reported with the export flag message.
            if (SoundInfoUtils.canDeleteAudio(context, filePath) == false || SoundInfoUtils.isAsset(context, scene)) {
                cancelImportArchive(context, config);

                error = context.getString(R.string.error_sound_export_flag);
                config.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(config, error);
            }
        }
    }

    /**
     * Checks the extracted scene for warnings: stereo sounds on mono playback, sounds in mixes
     * that were replaced by upgraded or downgraded versions, and sounds missing from mixes.
     *
     * @param config the import configuration object containing the scene and the root directory data.
     */
    private static void checkImportForWarnings(Context context, ImportConfig config) throws ImportException {
        // Warnings do not call cancelImportArchive. The extracted files stay so a caller can
        // accept the warning and resume at the install step.
        SoundScene scene = config.scene();
        int contentType = scene.type;
        scene.getDataInt("version", 0);
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

        String warning;
        if (contentType == 0) {
            boolean isMarketSound = SoundInfoUtils.isMarketSound(scene);
            // Stock sounds flagged as market sounds skip this check. Any other single sound warns
            // when its stereo file would play on mono output.
            if (!SoundInfoUtils.isStockSound(context, scene) || !isMarketSound) {
                String filePath = SoundInfoUtils.findAudioFileInDirectory(config.rootDir(), scene.filename);
                boolean monoPlayback = engine.isMonoPlayback();
                if (SoundInfoUtils.isStereoSound(context, scene, filePath) && monoPlayback) {
                    warning = String.format(context.getString(R.string.error_import_sound_quality_mono), scene.name);
                    config.setResult(IMPORT_WARNING_QUALITY_MONO);
                    throw new ImportException(config, warning);
                }
            }
        } else if (contentType == 1) {
            boolean downgraded = false;
            for (int i = 0; i < scene.size(); i++) {
                SoundInfo info = scene.get(i);

                // Only replace sounds that are not installed yet.
                if (WhiteNoiseDB.sharedInstance().getScenes(info.uid).size() == 0) {
                    // Only sounds whose uid has no installed scene are swapped. An upgraded
                    // version wins over a downgraded one, and only a downgrade raises a warning.
                    SoundInfo upgradedSound = engine.getUpgradedSound(info);
                    SoundInfo downgradedSound = engine.getDowngradedSound(info);
                    if (upgradedSound != null) {
                        Log.d(LOG_TAG, "Upgrading sound in mix.");
                        scene.replace(i, upgradedSound);
                        // The mix is saved after each swap, before any warning is thrown below.
                        scene.save(scene.sounds());
                    } else if (downgradedSound != null) {
                        Log.d(LOG_TAG, "Downgrading sound in mix.");
                        scene.replace(i, downgradedSound);
                        scene.save(scene.sounds());
                        downgraded = true;
                    }
                }
            }

            // Thrown before the missing-sounds check, so a mix with both problems reports only the
            // downgrade on this pass.
            if (downgraded) {
                warning = String.format(context.getString(R.string.error_import_sound_quality_downgrade), scene.name);
                config.setResult(IMPORT_WARNING_QUALITY_DOWNGRADE);
                throw new ImportException(config, warning);
            }

            String rootDir = config.rootDir();
            // Warns only when a sound is missing both from the installed sounds and from the
            // extracted archive.
            if (SoundInfoUtils.hasMissingSounds(context, scene)
                    && SoundInfoUtils.hasMissingSoundsInDirectory(context, scene, rootDir)) {
                warning = String.format(context.getString(R.string.warning_missing_sounds), scene.name);
                config.setResult(IMPORT_WARNING_MISSING_SOUNDS);
                throw new ImportException(config, warning);
            }
        }
    }

    /**
     * Checks the scene for errors and warnings right before installing it: existing scenes and
     * the recording, import and mix limits. Skipped when the config allows overwriting.
     *
     * @param config the import configuration object containing the scene.
     */
    private static void checkInstallErrorsAndWarnings(Context context, ImportConfig config) throws ImportException {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        SoundScene scene = config.scene();

        // Overwrite skips every check here, including the recording, import and mix limits, not
        // just the existing-scene warning.
        if (config.overwrite()) {
            return;
        }

        String error;
        int contentType = scene.type;
        if (contentType == 0) {
            // An existing scene is a warning and keeps the extracted files. The limit errors below
            // remove them.
            if (WhiteNoiseDB.sharedInstance().getScene(scene.uid) != null) {
                boolean isMarketSound = SoundInfoUtils.isMarketSound(scene);
                // A stock market sound that is already present gets the remastered wording. The
                // result code is the same either way.
                if (SoundInfoUtils.isStockSound(context, scene) && isMarketSound) {
                    error = String.format(context.getString(R.string.warning_scene_stock_remastered), scene.name);
                } else {
                    error = String.format(context.getString(R.string.warning_scene_exists), scene.name);
                }
                config.setResult(IMPORT_WARNING_SCENE_EXISTS);
                throw new ImportException(config, error);
            }

            if (SoundInfoUtils.isRecording(context, scene) && SoundInfoUtils.canEdit(context, scene)) {
                int maxRecordings = WhiteNoiseEngine.Config.maxRecordings;
                // Fails when the count equals the limit, e.g. maxRecordings 5 with 5 recordings. A
                // limit of zero or less disables the check.
                if (engine.getRecordingCount() >= maxRecordings && maxRecordings > 0) {
                    cancelImportArchive(context, config);
                    error = String.format(context.getString(R.string.error_max_recordings), maxRecordings);
                    config.setResult(IMPORT_ERROR_UPGRADE_APP);
                    throw new ImportException(config, error);
                }
            } else {
                int maxImports = WhiteNoiseEngine.Config.maxImports;
                if (engine.getImportCount() >= maxImports && maxImports > 0) {
                    cancelImportArchive(context, config);
                    error = String.format(context.getString(R.string.error_max_downloads), maxImports);
                    config.setResult(IMPORT_ERROR_UPGRADE_APP);
                    throw new ImportException(config, error);
                }
            }
        } else if (contentType == 1) {
            if (WhiteNoiseDB.sharedInstance().getScene(scene.uid) != null) {
                error = String.format(context.getString(R.string.warning_scene_exists), scene.name);
                config.setResult(IMPORT_WARNING_SCENE_EXISTS);
                throw new ImportException(config, error);
            }

            if (!engine.canCreateMix()) {
                cancelImportArchive(context, config);
                int maxMixes = engine.getMaxMixes();
                error = String.format(context.getString(R.string.error_max_mixes), maxMixes);
                config.setResult(IMPORT_ERROR_MIX_LIMIT);
                throw new ImportException(config, error);
            }
        } else {
            error = context.getString(R.string.error_unknown);
            config.setResult(IMPORT_ERROR_UNSPECIFIED);
            throw new ImportException(config, error);
        }
    }

    /**
     * Removes files in the specified config list
     *
     * @param config Configuration object containing extracted file paths
     */
    public static void cancelImportArchive(Context context, ImportConfig config) {
        List<String> files = config.files();

        boolean success;
        // Failures are logged and the loop goes on. The file list itself is not cleared.
        for(String path : files) {
            success = Utils.fileRemove(path);
            if(success == false) {
                Log.e(LOG_TAG, "Failed to remove file: " + path);
            }

            Log.d(LOG_TAG, "Remove file " + path + " result: " + success);
        }
    }

    private static ArrayList<String> loadInstalledList(Context context) {
        if(installedImportsCache != null) {
            return installedImportsCache;
        }

        try {
            Log.d(LOG_TAG, "Loading installed imports cache.");

            installedImportsCache = new ArrayList<String>();
            java.io.File file = context.getFileStreamPath("installedCache.txt");
            // Creating an empty file first keeps openFileInput from throwing FileNotFoundException
            // on first use.
            if (file != null && !file.exists()) {
                if (!file.createNewFile()) {
                    Log.e(LOG_TAG, "Failed to create file at path: " + file.getAbsolutePath());
                }
            }

            FileInputStream stream = context.openFileInput("installedCache.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            String item;
            while ((item = reader.readLine()) != null) {
                installedImportsCache.add(item);
            }

            reader.close();
            stream.close();
        } catch(Exception e) {
            // On a read error the cache keeps whatever lines were read. It is not reloaded later,
            // since it is no longer null.
            Log.e(LOG_TAG, "Failed to load installed imports cache: " + e.getMessage());
        }

        return installedImportsCache;
    }

    private static void closeExportDialog() {
        try {
            if(mExportDialog != null) {
                mExportDialog.dismiss();
                mExportDialog = null;
            }
        } catch(Exception e) {
            // ignored.
        }
    }

    private static void showExportDialog(Activity context, final String name) {
        closeExportDialog();

        mExportDialog = new ProgressDialog(context);
        String formatMessage = String.format(context.getString(R.string.exporting_message), name);
        mExportDialog.setMessage(formatMessage);
        mExportDialog.setIndeterminate(true);
        mExportDialog.setCancelable(false);
        mExportDialog.show();
    }

    /**
     * Exports the scene on a background thread. The handler notifies the user that the
     * export has completed and where the exported sound is, or sends it by email.
     */
    private static void startExportBackground(final Activity context, final SoundScene scene, final boolean sendEmail, final Uri storageUri) {

        // Show exporting dialog since this is writing files.
        showExportDialog(context, scene.name);
        // Handler() binds to the looper of the calling thread, so this must run on the UI thread
        // for the result dialogs to show there.
        final Handler messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                closeExportDialog();

                String info;
                String title;
                // what 0 carries the output path, and anything else carries the error text, as set
                // by runExport.
                if(msg.what == 0) {
                    String filePath = (String)msg.obj;
                    Log.d(LOG_TAG, "Export success.");

                    if (sendEmail == false) {
                        String appName = Utils.getAppName(context);
                        String folderPath = "ZENVIRA" + File.separatorChar + appName + File.separatorChar;
                        info = String.format(context.getString(R.string.android_export_success_message), scene.name, folderPath);

                        // Show alert dialog with exported file path to indicate success
                        title = context.getString(R.string.export_success_title);
                        Utils.showAlert(context, title, info);

                    } else {
                        // Attach this file to an email.
                        sendEmailWithScene(context, scene, filePath);
                    }

                } else {
                    String error = (String)msg.obj;
                    String errorTitle = context.getString(R.string.error_exporting_title);
                    info = String.format(context.getString(R.string.error_export_failed_message), scene.name);
                    String errorMessage = String.format("%1$s\n\n%2$s", info, error);
                    Utils.showAlert(context, errorTitle, errorMessage);

                    Log.d(LOG_TAG, "Export failed: " + error);
                }
            }
        };

        Runnable runnable = () -> runExport(context, scene, sendEmail, storageUri, messageHandler);
        try {
            // Launch export thread
            Thread importThread = new Thread(runnable);
            importThread.start();
            // join(100) waits at most 100 ms. The export keeps running afterwards and reports
            // through the handler.
            importThread.join(100);

        } catch(Exception e) {
            Log.e(LOG_TAG, "Error joining import thread.");
        }
    }


    private static void sendEmailWithScene(final Activity context, final SoundScene scene, final String filePath) {
        Log.d(LOG_TAG, "Sending email with path: " + filePath);

        File file = new File(filePath);
        // Archives over 1 MiB (1,048,576 bytes) ask for confirmation before the chooser opens.
        if(file.length() > (1024*1024)) {

            // Warn the user about the large attachment before sending it.
            String message = context.getString(R.string.error_large_backup_message);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.error_large_backup_title));
            builder.setMessage(message);
            builder.setPositiveButton(context.getString(R.string.send), (dialog, which) -> chooseEmailApp(context, scene, file, dialog, which));
            builder.setNegativeButton(context.getString(R.string.cancel), null);
            builder.create().show();
        } else {
            showEmailChooser(context, scene, file);
        }
    }

    /**
     * Shows a dialog containing email apps that would support sending this scene.
     */
    private static void showEmailChooser(final Activity context, SoundScene scene, File file) {
        try {
            String soundName = scene.name;
            String appName = Utils.getAppName(context);

            String urlformat = context.getString(R.string.share_html_format);
            String sharingUrl = Utils.getAppSharingUrl(context);
            String urlLink = String.format(urlformat, sharingUrl, sharingUrl);

            String linkformat = String.format(context.getString(R.string.share_message), soundName, appName, urlLink);
            String freeText = context.getString(R.string.share_message_free_download);
            freeText = String.format(freeText, urlLink);
            String templateText = "%1$s %2$s";
            String emailtext = String.format(templateText, linkformat, freeText);

            if(SoundInfoUtils.isMarketSound(scene)) {
                // Market sounds with a non-empty slug get the preview text instead of the
                // free-download text.
                String slug = SoundInfoUtils.createSlug(scene);
                String uid = scene.uid;
                if (slug.length() > 0) {
                    String urlPreview = "http://market.example/sound/" + slug + "?id=" + uid;
                    String urlPreviewLink = String.format(urlformat, urlPreview, urlPreview);
                    String previewFormat = context.getString(R.string.share_message_preview_format);
                    String freePreview = String.format(previewFormat, urlPreviewLink);

                    String linkformatPreview = String.format(context.getString(R.string.share_message), soundName, appName, urlLink);

                    emailtext = String.format(templateText, linkformatPreview, freePreview);
                }
            }

            // Create email intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailtext));
            intent.putExtra(Intent.EXTRA_SUBJECT, scene.name);

            // The authority must match the FileProvider declared for this package. getUriForFile
            // throws IllegalArgumentException for files outside its configured paths, and the
            // outer catch reports that with a toast.
            if (file != null && file.exists()) {
                // By using FileProvider, we translate direct file paths into
                // file URI objects.
                Uri photoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                if(photoUri != null) {
                    Log.d(LOG_TAG, "Attempting to share wna archive with uri: " + photoUri);

                    // The MIME type switches from plain text to the archive type only when a
                    // stream is attached.
                    intent.setType("application/whitenoise");
                    intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // On amazon we have to grant permission to all installed email clients.
                    if(Utils.isAmazon()) {
                        Utils.grantUriPermissionToInstalledApps(context, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                } else {
                    String photoMessage = context.getString(R.string.error_sending_photo);
                    Toast toast = Toast.makeText(context, photoMessage, Toast.LENGTH_SHORT);
                    toast.show();

                    Log.e(LOG_TAG, "Failed to resolve share uri for file: " + file.getAbsolutePath());
                }
            }

            // Allow selection of an email app from the chooser otherwise.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_via)));

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception sending email: " + e.getMessage());
            String errorSend = context.getString(R.string.error_sending_email);
            Toast toast = Toast.makeText(context, errorSend, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Returns a list of shared strings that should be returned to the market
    // in order to coordinate this scene with the proper scene on the market.
    private static List<String> shareSceneToMarket(Context context, SoundScene scene) {
        String sharedDirectory;
        List<String> resultList = new ArrayList<String>();
        try {
            // Read all of the files for uploading and start building the
            // directory that's needed.
            String dirPath = scene.uid;
            // Files are staged in "<preferred>/staging/<uid>/" as ".<uid>.plist", ".<uid>.jpg" and
            // ".<uid>.wnd". For example, uid "abc" gives ".abc.plist".
            String storedPath = Utils.getPreferredDataDirWithFile(context, "staging", dirPath);
            if (!storedPath.endsWith(File.separator)) {
                storedPath += File.separator;
            }

            String fileName = "." + scene.uid;
            sharedDirectory = storedPath;

            File file = new File(sharedDirectory);
            // The staging folder is wiped first so files from an earlier upload of the same uid
            // are not sent again.
            if (file.exists()) {

                // If the directory exists, delete all contents in the parent directory before proceeding
                boolean delete = Utils.fileRemoveDirectory(sharedDirectory);
                if(!delete) {
                    Log.w(LOG_TAG, "Failed to delete shared file at path: " + file.getAbsolutePath());
                }
            }

            // mkdirs also returns false when the folder still exists after a failed delete, which
            // ends the share here.
            if (!file.mkdirs()) {
                Log.e(LOG_TAG, "Failed to create shared directory: " + sharedDirectory);
                String errorTitle = context.getString(R.string.share_to_market);
                String message = context.getString(R.string.error_share_market_directory);
                Utils.showAlert(context, errorTitle, message);

                return null;
            }

            // Get the property list for the current sound and store it in the specified path
            String plistName = fileName + ".plist";
            String plistPath = sharedDirectory + plistName;

            // Generate plist data and save it, if possible. If there is no xml content,
            // a null is returned from this method.
            String plistFile = SoundInfoUtils.createPlistFile(context, scene);
            if(plistFile != null && plistFile.length() > 0) {
                boolean moved = Utils.fileMove(plistFile, plistPath);
                if (!moved) {
                    Log.e(LOG_TAG, "Failed to move plist to shared directory: " + plistPath);
                    return null;
                }
            } else {
                Log.e(LOG_TAG, "Failed to create plist file for market upload.");
                return null;
            }

            Log.d(LOG_TAG, "Saved property list file to: " + plistPath);

            // So far the property list has been saved to disk successfully.
            resultList.add(plistPath);

            // Now we save the image data for the sound or mix.
            String photoName = fileName + ".jpg";
            String photoPath = sharedDirectory + photoName;
            boolean tempResult = false;

            Bitmap photo;
            // Every failure below shows an alert and returns null. Callers treat null or an empty
            // list as nothing to upload.
            if(scene.isMix()) {

                // Every sound in the mix must be a stock sound or come from the market,
                // otherwise the mix cannot be shared.
                for(SoundInfo info : scene.sounds()) {
                    if (!SoundInfoUtils.isStockSound(context, info) && !SoundInfoUtils.isMarketSound(info)) {
                        Log.e(LOG_TAG, "Sharing to Market requires that all sounds in the mix are downloaded from the Market or available in the application.");
                        String errorTitle = context.getString(R.string.share_to_market);
                        String message = context.getString(R.string.error_share_market_mix_sounds);
                        Utils.showAlert(context, errorTitle, message);

                        return null;
                    }
                }

                // Generate the image for the mix.
                photo = SoundInfoUtils.getPictureForSceneWithSize(context, scene, 1024, 1024);
                // A mix without a generated image is still shared, with only the plist path in the
                // list.
                if(photo != null) {
                    tempResult = ImageUtils.saveBitmap(photo, photoPath, Bitmap.CompressFormat.JPEG);
                    if(tempResult) {
                        resultList.add(photoPath);
                    }

                    Log.d(LOG_TAG, "Generated image for market result: " + tempResult);
                }
            } else if(scene.isSound() && scene.size() == 1) {

                // Since this is a single scene, we can get the scene meta information from the sound.
                SoundInfo info = scene.get(0);
                if(info == null) {
                    Log.e(LOG_TAG, "Failed to find sound info for market upload!");
                    String errorTitle = context.getString(R.string.share_to_market);
                    String message = context.getString(R.string.error_share_market_files);
                    Utils.showAlert(context, errorTitle, message);
                    return null;
                }

                if(SoundInfoUtils.canDelete(context, info) == false) {
                    Log.e(LOG_TAG, "Sound in market upload does not support sharing!");
                    String errorTitle = context.getString(R.string.share_to_market);
                    String message = context.getString(R.string.error_share_market_files);
                    Utils.showAlert(context, errorTitle, message);
                    return null;
                }

                // Scan for the sound image for this sound and use it as the market image.
                String filePath = SoundInfoUtils.findImageForSound(context, info);
                if(filePath == null || filePath.length() <= 0) {
                    Log.e(LOG_TAG, "Failed to locate image file for sound: " + info.name);
                    String errorTitle = context.getString(R.string.share_to_market);
                    String message = context.getString(R.string.error_share_market_photo);
                    Utils.showAlert(context, errorTitle, message);
                    return null;
                }

                // Check the size of this image, if it is larger than 1024 x 1024, resample it
                // to fit that size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding bounds only reads the width and height without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);

                int maxSize = 1024;
                // The image is resampled only when a side exceeds 1024, e.g. 2048x1536. A
                // 1024x1024 image is copied as is, and a failed resample also falls back to
                // copying.
                if(options.outWidth > maxSize || options.outHeight > maxSize) {
                    photo = SoundInfoUtils.getPictureForSoundWithSize(context, info, maxSize, maxSize);
                    if(photo != null) {
                        tempResult = ImageUtils.saveBitmap(photo, photoPath, Bitmap.CompressFormat.JPEG);
                        if(tempResult) {
                            resultList.add(photoPath);
                        }

                        Log.d(LOG_TAG, "Saving resized image to: " + photoPath + " result: " + tempResult);
                    }
                }

                if(tempResult == false) {
                    tempResult = Utils.fileCopy(filePath, photoPath);
                    if(tempResult) {
                        resultList.add(photoPath);
                    }

                    Log.d(LOG_TAG, "Copied " + filePath + " to path " + photoPath + " result: " + tempResult);
                }

                filePath = SoundInfoUtils.findAudioFileWithName(context, info.filename);
                if(filePath == null || filePath.length() <= 0) {
                    Log.e(LOG_TAG, "Failed to locate audio file for sound: " + info.name);
                    String errorTitle = context.getString(R.string.share_to_market);
                    String message = context.getString(R.string.error_share_market_files);
                    Utils.showAlert(context, errorTitle, message);

                    return null;
                }

                // Save this file to the market staging directory
                String dataName = sharedDirectory + fileName + ".wnd";
                // The audio file is staged under the .wnd name whatever its original file name
                // was.
                tempResult = Utils.fileCopy(filePath, dataName);
                if(tempResult) {
                    resultList.add(dataName);
                }

                Log.d(LOG_TAG, "Copied " + filePath + " to path " + dataName + " result: " + tempResult);

            } else {
                // Unknown content?
                Log.e(LOG_TAG, "Attempted to share an unknown or invalid scene!");
                String errorTitle = context.getString(R.string.share_to_market);
                String message = context.getString(R.string.error_share_market_files);
                Utils.showAlert(context, errorTitle, message);

                return null;
            }

            // Done storing the needed files on disk, return the list to be passed around later
            return resultList;

        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to share sound with market: " + e.getMessage());
            String errorTitle = context.getString(R.string.share_to_market);
            String message = context.getString(R.string.error_share_market_files);
            Utils.showAlert(context, errorTitle, message);

            return null;
        }
    }

    private static void saveImportList(Context context, List<String> importList) {
        try {
            // Rewrites importCache.txt with one name per line, the format hasNewImportsAvailable
            // reads back.
            FileOutputStream stream = context.openFileOutput("importCache.txt", Context.MODE_PRIVATE);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream), 8192);
            String item;
            int i, count = importList.size();
            for(i = 0; i < count; i++) {
                item = importList.get(i);
                writer.write(item + "\n");
            }

            writer.close();
            stream.close();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Error saving import cache: " + e.getMessage());
        }
    }

    public static void removeInstalledFile(Context context, SoundScene scene) {
        // Get share name

        String shareName = scene.getDataString("shareName", "");
        // Uses the same name derivation as installImport so the recorded entry matches and is
        // removed.
        if(shareName == null || shareName.length() == 0) {
            shareName = createShareName(scene, "");
        }

        removeInstalledFile(context, shareName);
    }

    public static void removeInstalledFile(Context context, String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return;
        }

        // Ensure file name ends with wna
        String fileName;
        if (filePath.lastIndexOf(".wna") < 0) {
            fileName = filePath + ".wna";
        } else {
            fileName = filePath;
        }

        ArrayList<String> importList = loadInstalledList(context);
        if(importList.contains(fileName)) {
            Log.d(LOG_TAG, "Removing import file " + fileName + " from installed list.");
            importList.remove(fileName);
            saveInstalledList(context, importList);
        }
    }

    /**
     * Marks all current import files as seen and saves the list to the import cache.
     * Does nothing if the seen cache has not been loaded yet.
     */
    public static void markImportsAsSeen(Context context) {
        if(seenImportCache == null) {
            return;
        }

        List<String> importList = getImportList(context);
        for(String item : importList) {
            if(!seenImportCache.contains(item)){
                seenImportCache.add(item);
            }
        }

        saveImportList(context, importList);
    }

    private static void saveInstalledList(Context context, List<String> importList) {
        try {
            Log.d(LOG_TAG, "Saving installed imports cache.");

            // MODE_PRIVATE rewrites the whole file with one name per line, the format
            // loadInstalledList reads back.
            FileOutputStream stream = context.openFileOutput("installedCache.txt", Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            String item;
            int i, count = importList.size();
            for(i = 0; i < count; i++) {
                item = importList.get(i);
                writer.write(item + "\n");
            }

            writer.close();
            stream.close();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Failed to save installed imports cache: " + e.getMessage());
        }
    }

    private static void notifyApp(Context context, String action, String message) {
        android.content.Intent intent = new android.content.Intent(action);
        intent.putExtra("message", message);
        // Sent through LocalBroadcastManager, so only receivers registered in this process see it.
        // The text travels in the "message" extra.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void saveFileToZip(ZipOutputStream out, String absoluteFilePath) throws IOException {
        // Entries are flat and named after the last "/" segment, e.g. "/data/sounds/rain.wnd"
        // becomes "rain.wnd". Two paths with the same file name make a duplicate entry, which
        // ZipOutputStream rejects with ZipException.
        String fileName = absoluteFilePath.substring(absoluteFilePath.lastIndexOf("/") + 1);
        ZipEntry zipEntry = new ZipEntry(fileName);
        out.putNextEntry(zipEntry);

        // Copy the file data into the zip entry.
        FileInputStream fileInputStream = new FileInputStream(absoluteFilePath);
        try {
            byte[] bytes = new byte[1024]; // read buffer
            int length;
            // Copies until read returns 0 or -1. With the 1024-byte buffer, a 5,000-byte file takes
            // five reads: four full ones and one of 904 bytes.
            while ((length = fileInputStream.read(bytes)) > 0) {
                out.write(bytes, 0, length);
            }
        } finally {
            fileInputStream.close();
        }

        // Close zip entry and write its contents to disk
        out.closeEntry();
    }

    private static void chooseEmailApp(Activity context, SoundScene scene, File file, DialogInterface dialog, int index) {
        showEmailChooser(context, scene, file);
    }

    private static void runExport(Activity activity, SoundScene scene, boolean sendEmail, Uri uri, Handler handler) {
        String filePath;

        try {
            // The external flag is the inverse of sendEmail: email writes a local file, and a
            // plain export writes to the picked document.
            filePath = exportSoundScene(activity, scene, !sendEmail, uri);
            Message message = handler.obtainMessage();
            message.what = 0;
            message.obj = filePath;
            handler.sendMessage(message);

        } catch (Exception e) {
            Message message = handler.obtainMessage();
            message.what = 1;
            message.obj = e.getMessage();
            handler.sendMessage(message);
        }
    }

    private static void openMarketStore(Context context, DialogInterface dialog, int which) {
        Utils.openMarketStore(context);
    }

    private static void openMarketApp(Activity context, DialogInterface dialog, int which) {
        Utils.openURL(context, Utils.getMarketAppUrl());
    }

    private static void uploadSceneAndOpenMarket(Context context, SoundScene scene, DialogInterface dialog, int index) {
        List<String> files = shareSceneToMarket(context, scene);
        boolean result = false;
        if(files != null && files.size() > 0) {
            result = true;
        }

        Log.d(LOG_TAG, "Result of sharing scene for market upload: " + result);

        if(result) {
            // Open up market app with the share params being the path to the temp directory.
            Utils.openMarketShare(context, scene.uid, files);
        }
    }

    /**
     * Shows a simple share chooser and when selected, sends a text and image link to the email app.
     */
    public static void performShareMessage(Activity context) {
        performShareMessage(context, null, true);
    }

    /**
     * Shows a simple share chooser and when selected sends the share data to the target.
     *
     * @param scene the scene to share, or null for the playing scene
     * @param includeImage true to attach the scene's image
     */
    public static void performShareMessage(Activity context, SoundScene scene, boolean includeImage) {
        try {

            // Generate message text using the current message format,
            // setup by a placeholder.
            String message = buildShareMessage(context, scene);
            String category = "";

            // Resolve string placeholders to formatted messages
            final String appName = Utils.getAppName(context);

            // Create email intent
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putExtra(Intent.EXTRA_SUBJECT, appName);
            intent.setType("text/plain");

            Uri photoUri = null;

            // category stays empty for analytics when no image is requested or no scene is given.
            if (includeImage && scene != null) {
                category = scene.name;

                String photoFile;
                photoFile = scene.filename;

                String filePath = SoundInfoUtils.findGeneratedImageFile(context, photoFile);
                if (filePath == null) {
                    Bitmap image = SoundInfoUtils.getPictureForScene(context, scene);
                    if (image != null) {
                        // Generated images are cached as "<cacheDir>/photos/<filename>.jpg". If
                        // that path is outside the FileProvider's configured paths, getUriForFile
                        // throws and the outer catch ends the share without a chooser.
                        filePath = context.getCacheDir().getAbsolutePath() + File.separator + "photos" + File.separator + photoFile + ".jpg";
                        boolean result = ImageUtils.saveBitmap(image, filePath, Bitmap.CompressFormat.JPEG);
                        Log.d(LOG_TAG, "Save share photo to path: " + filePath + " result: " + result);
                    }
                }

                if (filePath != null) {
                    // By using FileProvider, we translate direct file paths into
                    // file URI objects.
                    File file = new File(filePath);
                    photoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                    if (photoUri != null) {
                        intent.setType("image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, photoUri);

                        // On amazon we have to grant permission to all installed apps.
                        if (Utils.isAmazon()) {
                            Utils.grantUriPermissionToInstalledApps(context, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                }

            }

            // Log share
            TMAnalytics.logEvent("social", "share_message", category);

            // Allow selection of an email app from the chooser otherwise.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));

        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to send share message: " + e.getMessage());
        }
    }

    public static String buildShareMessage(Context context) {
        return buildShareMessage(context, null);
    }

    public static String buildShareMessage(Context context, SoundScene scene) {
        final String appName = Utils.getAppName(context);
        final String sharingUrl = Utils.getAppSharingUrl(context);

        String format = context.getString(R.string.share_message_default);
        String message = String.format(format, "sounds");

        // Without a scene the currently playing one is used. Scenes of any other type keep the
        // default message.
        if(scene == null) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
            scene = engine.getPlayItem().scene();
        }

        if (scene != null) {
            String name = scene.name;
            if (scene.type == 1) {
                message = String.format(context.getString(R.string.share_message_mix), name, appName);
                message = String.format("%1$s  %2$s", message, sharingUrl);
            } else if (scene.type == 0) {
                message = String.format(context.getString(R.string.share_message_sound), name, appName);
                String url = Utils.getAppSharingUrl(context);

                if(SoundInfoUtils.isMarketSound(scene)) {
                    String slug = SoundInfoUtils.createSlug(scene);
                    String uid = scene.uid;

                    if(slug.length() > 0) {
                        url = "http://market.example/sound/" + slug + "?id=" + uid;
                    }
                }

                message = String.format("%1$s  %2$s", message, url);
            }
        }

        return message;
    }

    public static void performExportSoundScene(final Activity context, final SoundScene scene, final boolean sendEmail) {
        if(scene == null) { return; }

        if(SoundInfoUtils.canDeleteOrShare(context, scene) == false) {
            return;
        }

        // A plain export needs a picked folder. Cancelling the picker exports nothing.
        if(sendEmail == false) {
            StorageUtils.showExportPicker(context, new StorageUtils.StoragePickerResult() {
                @Override
                public void onPickerLocationSelected(Uri uri) {
                    startExportBackground(context, scene, false, uri);
                }

                @Override
                public void onPickerCancelled() {
                }
            });

        } else {
            startExportBackground(context, scene, true, null);
        }
    }

    public static void performShareAction(Activity context, String shareActionTitle, SoundScene scene) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        String shareMarket = context.getString(R.string.share_to_market);
        String sharePhoto = context.getString(R.string.share_photo);
        String shareEmail = context.getString(R.string.share_email_sound);
        String shareExport = context.getString(R.string.share_export_sound);

        // Titles are compared against the same resources getShareActionsForScene used. An unknown
        // title is only logged.
        if (shareMarket.equalsIgnoreCase(shareActionTitle)) {
            // Performs sharing the scene to the vendor market.

            boolean canShare = SoundInfoUtils.canUploadScene(context, scene);
            boolean allowSharing = engine.isMarketUploadEnabled();

            // Check if we can check if the market is installed.
            boolean marketInstalled = engine.isMarketInstalled();
            boolean marketCapable = engine.isMarketVersionSupportingUploads();

            // Show a message to the user that opting to share with market before opening the market
            String positiveOption = "";
            String errorTitle = "";
            String errorMessage = "";
            String negativeOption = context.getString(R.string.cancel);
            DialogInterface.OnClickListener clickListener = null;

            if(allowSharing == false || canShare == false) {
                // Sharing with the market is disabled
                Log.w(LOG_TAG, "Attempted to share to market, but sharing is disabled.");
                Toast toast = Toast.makeText(context, R.string.error_share_market_disabled, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // A missing market app takes precedence over an outdated one. Either case shows a
            // dialog instead of uploading.
            if (marketInstalled == false) {
                Log.e(LOG_TAG, "Failed to share to market because the market app is not installed");
                errorTitle = context.getString(R.string.share_to_market);
                errorMessage = context.getString(R.string.share_error_market_install);
                positiveOption = context.getString(R.string.download_market);
                clickListener = (dialog, which) -> openMarketApp(context, dialog, which);

            } else if (marketCapable == false) {
                Log.e(LOG_TAG, "Failed to share to market because the market app is outdated.");
                errorTitle = context.getString(R.string.share_to_market);
                errorMessage = context.getString(R.string.share_error_market_update);
                positiveOption = context.getString(R.string.update_market);
                clickListener = (dialog, which) -> openMarketApp(context, dialog, which);
            }

            if(errorTitle.length() > 0 && errorMessage.length() > 0) {

                // Show an alert explaining the dependency issue and the best resolution for it
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(errorTitle);
                builder.setMessage(errorMessage);
                builder.setPositiveButton(positiveOption, clickListener);
                builder.setNegativeButton(negativeOption, null);
                builder.create().show();
            } else {

                performShareSceneToMarket(context, scene);
            }
        } else if (sharePhoto.equalsIgnoreCase(shareActionTitle)) {
            WhiteNoiseShare.performShareMessage(context, scene, true);
        } else if (shareEmail.equalsIgnoreCase(shareActionTitle)) {
            performExportSoundScene(context, scene, true);
        } else if (shareExport.equalsIgnoreCase(shareActionTitle)) {
            performExportSoundScene(context, scene, false);
        } else {
            Log.w(LOG_TAG, "Unknown share action: " + shareActionTitle);
        }
    }

    public static void performShareSceneToMarket(final Context context, final SoundScene scene) {
        WhiteNoiseEngine.sharedInstance(context);

        if(SoundInfoUtils.canUploadScene(context, scene) == false) {
            // Scene not flagged to be able to upload or market sharing is disabled - nothing to do.
            Log.e(LOG_TAG, "Attempted to upload scene that cannot be shared or sharing is disabled.");
            return;
        }

        // We have to verify the market version before performing an upload task.
        int reqMarketVersion = Utils.getInstalledVersion(context, "com.zenvira.whitenoise.market");
        // Installed versions below 830 get an update prompt and no upload.
        if(reqMarketVersion < 830) {

            // Show alert asking the user to update the market app only before we show the market.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.update_market);
            builder.setMessage(R.string.android_error_update_market_uploading);
            builder.setPositiveButton(R.string.update, (dialog, which) -> openMarketStore(context, dialog, which));
            builder.setNegativeButton(R.string.cancel, null);
            builder.setCancelable(false);
            builder.create().show();

            return;
        }

        // Sounds are loaded asynchronously and the share continues in the callback. The scene
        // keeps the loaded sounds afterwards.
        if(scene.isLoaded() == false) {

            // First we get sound info for all sounds in the mix and then we can get
            // share message and fire the intent.
            WhiteNoiseDBAsync dbAsync = WhiteNoiseDBAsync.sharedInstance();
            dbAsync.getSounds(scene, new WhiteNoiseDBAsync.DatabaseResultsCallback<SoundInfo>() {
                @Override
                public void onCompleted(List<SoundInfo> object) {
                    scene.load(object);
                    goShareSceneToMarket(context, scene);
                }
            });

        } else {
            goShareSceneToMarket(context, scene);
        }
    }

    private static void goShareSceneToMarket(Context context, SoundScene scene) {
        // Recordings must be confirmed by the user before uploading.
        if(SoundInfoUtils.isRecording(context, scene)) {
            // Recordings are uploaded only after the user confirms in this dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.verify_recording);
            builder.setMessage(R.string.verify_message);
            builder.setPositiveButton(R.string.upload, (dialog, which) -> uploadSceneAndOpenMarket(context, scene, dialog, which));
            builder.setNegativeButton(R.string.cancel, null);
            builder.setCancelable(false);
            builder.create().show();

        } else {
            boolean result = false;
            List<String> files = shareSceneToMarket(context, scene);
            if (files != null && files.size() > 0) {
                result = true;
            }

            Log.d(LOG_TAG, "Result of sharing scene for market upload: " + result);

            if (result) {
                // Open up market app with the share params being the path to the temp directory.
                Utils.openMarketShare(context, scene.uid, files);
            }
        }
    }
}
