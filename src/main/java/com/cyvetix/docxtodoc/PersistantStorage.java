/*
 * Every public read or write opens the database through one helper, runs a single query, insert,
 * update or delete, and closes it again, so no connection is kept between calls. Items are copied
 * between FileItem and rows by toContentValues and load, which must agree on the column names that
 * DatabaseHelper creates. Moving an item from one stage to the next is up to the caller, because
 * no call here touches more than one table. Flags are written with commit, so the value is on disk
 * before the setter returns.
 */
package com.cyvetix.docxtodoc;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * What outlives the process: the conversions in SQLite, in three tables (all items, those still to
 * upload and those the server is processing), keyed by job ID, and the flags in
 * SharedPreferences.
 */
public class PersistantStorage {

    private static final String PREFERENCES = "conversion_preferences";
    /**
     * All three tables share one schema, so the same FileItem can be inserted into any of them.
     */
    private static final String TABLE_ALL = "file_items";
    private static final String TABLE_UPLOADING = "file_items_uploading";
    private static final String TABLE_PROCESSING = "file_items_processing";

    /**
     * Keys into the preferences file; the flags read false and the SKU indexes read "0" until they
     * are first stored.
     */
    private static final String KEY_FILE_CANCELED = "file_canceled";
    private static final String KEY_FILE_IN_PROCESS = "file_in_process";
    private static final String KEY_FAST_CONVERSIONS = "fast_conversions_purchased";
    private static final String KEY_ALL_CONVERSIONS = "all_conversions_purchased";
    private static final String KEY_PLAY_SERVICES = "play_services_available";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_LIFETIME_SKU_INDEX = "lifetime_sku_index";
    private static final String KEY_EXTENSION_SKU_INDEX = "extension_sku_index";

    /**
     * The application context, so keeping this object never keeps an activity alive.
     */
    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final DatabaseHelper mDatabaseHelper;

    public PersistantStorage(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mDatabaseHelper = new DatabaseHelper(mContext);
    }

    public ArrayList<FileItem> loadFileItems() {
        return load(TABLE_ALL);
    }

    public ArrayList<FileItem> loadFileItemsUploading() {
        return load(TABLE_UPLOADING);
    }

    public ArrayList<FileItem> loadFileItemsProcessing() {
        return load(TABLE_PROCESSING);
    }

    public void insertFileItem(FileItem fileItem) {
        insert(TABLE_ALL, fileItem);
    }

    public void insertFileItemUploading(FileItem fileItem) {
        insert(TABLE_UPLOADING, fileItem);
    }

    public void insertFileItemProcessing(FileItem fileItem) {
        insert(TABLE_PROCESSING, fileItem);
    }

    /**
     * Changes only the all-items table, matching by job ID. A job ID with no row updates nothing,
     * and the copies in the uploading and processing tables keep their old values.
     */
    public void updateFileItem(FileItem fileItem) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            db.update(TABLE_ALL, toContentValues(fileItem), "job_id = ?", new String[]{fileItem.getJobID()});
        } finally {
            db.close();
        }
    }

    public void deleteFileItemUploading(FileItem fileItem) {
        delete(TABLE_UPLOADING, fileItem);
    }

    public void deleteFileItemProcessing(FileItem fileItem) {
        delete(TABLE_PROCESSING, fileItem);
    }

    /**
     * Nothing stores a subscription of its own: all conversions is what lifts the one-file,
     * one-at-a-time limits of the free user, so it is what "subscribed" reads.
     */
    public boolean loadSubscribed() {
        return areAllConversionsPurchased();
    }

    public boolean loadFileCanceled() {
        return mPreferences.getBoolean(KEY_FILE_CANCELED, false);
    }

    public void storeFileCanceled(boolean canceled) {
        // commit writes to disk before returning, unlike apply, so the stored value survives a
        // process death right after this call.
        mPreferences.edit().putBoolean(KEY_FILE_CANCELED, canceled).commit();
    }

    public boolean loadFileInProcess() {
        return mPreferences.getBoolean(KEY_FILE_IN_PROCESS, false);
    }

    public void storeFileInProcess(boolean inProcess) {
        mPreferences.edit().putBoolean(KEY_FILE_IN_PROCESS, inProcess).commit();
    }

    public boolean areFastConversionsPurchased() {
        return mPreferences.getBoolean(KEY_FAST_CONVERSIONS, false);
    }

    public void storeFastConversionsPurchase(boolean purchased) {
        mPreferences.edit().putBoolean(KEY_FAST_CONVERSIONS, purchased).commit();
    }

    public boolean areAllConversionsPurchased() {
        return mPreferences.getBoolean(KEY_ALL_CONVERSIONS, false);
    }

    public void storeAllConversionsPurchase(boolean purchased) {
        mPreferences.edit().putBoolean(KEY_ALL_CONVERSIONS, purchased).commit();
    }

    public boolean loadPlayServicesAvailable() {
        return mPreferences.getBoolean(KEY_PLAY_SERVICES, false);
    }

    public void storePlayServicesAvailable(boolean available) {
        mPreferences.edit().putBoolean(KEY_PLAY_SERVICES, available).commit();
    }

    /**
     * A random ID, made the first time it is asked for and kept from then on.
     */
    public String getUserId() {
        // The ID is created on the first call and stored with commit, so every later call and
        // process gets the same value; clearing app data makes a new one.
        String userId = mPreferences.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            mPreferences.edit().putString(KEY_USER_ID, userId).commit();
        }
        return userId;
    }

    public String getDeviceId() {
        // Read from the system on each call and not stored here.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAppVersion() {
        try {
            // versionName from the manifest, or an empty string if the package lookup fails.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getInstallDate() {
        try {
            // firstInstallTime is in milliseconds since the epoch and is returned as its decimal
            // digits; the result is empty if the lookup fails.
            return String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Kept as text; index 0 means the plain SKU in Utils.getLifetimeSku.
     */
    public String getLifetimeSkuIndex() {
        return mPreferences.getString(KEY_LIFETIME_SKU_INDEX, "0");
    }

    public String getExtensionSkuIndex() {
        return mPreferences.getString(KEY_EXTENSION_SKU_INDEX, "0");
    }

    public String getCountry() {
        // The default locale's country code, which is an empty string when the locale has none.
        return Locale.getDefault().getCountry();
    }

    /**
     * Reads a whole table in rowid order, which is the order of insertion; an empty table gives an
     * empty list, not null.
     */
    private ArrayList<FileItem> load(String table) {
        ArrayList<FileItem> fileItems = new ArrayList<>();
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = db.query(table, null, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                FileItem fileItem = new FileItem();
                // Columns are found by name, so their order in the table does not matter.
                fileItem.setJobID(cursor.getString(cursor.getColumnIndex("job_id")));
                fileItem.setFileStatus(cursor.getInt(cursor.getColumnIndex("file_status")));
                fileItem.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                fileItem.setInputExtension(cursor.getString(cursor.getColumnIndex("input_extension")));
                fileItem.setConversionStatus(cursor.getString(cursor.getColumnIndex("conversion_status")));
                fileItem.setFileUri(cursor.getString(cursor.getColumnIndex("file_uri")));
                fileItem.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                fileItem.setFileSize(cursor.getString(cursor.getColumnIndex("file_size")));
                fileItem.setConversionType(cursor.getString(cursor.getColumnIndex("conversion_type")));
                fileItem.setLocalConversionType(cursor.getString(cursor.getColumnIndex("local_conversion_type")));
                fileItem.setUploadStartedAt(cursor.getLong(cursor.getColumnIndex("upload_started_at")));
                fileItem.setConversionStartedAt(cursor.getLong(cursor.getColumnIndex("conversion_started_at")));
                fileItems.add(fileItem);
            }
        } finally {
            // The cursor is closed before the database it came from.
            cursor.close();
            db.close();
        }
        return fileItems;
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing when a row breaks the job_id key. A
     * second insert of the same job ID therefore leaves the first row as it was; updateFileItem is
     * the way to change it.
     */
    private void insert(String table, FileItem fileItem) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            db.insert(table, null, toContentValues(fileItem));
        } finally {
            db.close();
        }
    }

    /**
     * Removes the row with this item's job ID from one table; deleting a job that is not there
     * does nothing.
     */
    private void delete(String table, FileItem fileItem) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            db.delete(table, "job_id = ?", new String[]{fileItem.getJobID()});
        } finally {
            db.close();
        }
    }

    /**
     * Fills every column, job ID included, so one set of values serves both insert and update.
     */
    private static ContentValues toContentValues(FileItem fileItem) {
        ContentValues values = new ContentValues();
        values.put("job_id", fileItem.getJobID());
        values.put("file_status", fileItem.getFileStatus());
        values.put("mime_type", fileItem.getMimeType());
        values.put("input_extension", fileItem.getInputExtension());
        values.put("conversion_status", fileItem.getConversionStatus());
        values.put("file_uri", fileItem.getFileUri());
        values.put("filename", fileItem.getFilename());
        values.put("file_size", fileItem.getFileSize());
        values.put("conversion_type", fileItem.getConversionType());
        values.put("local_conversion_type", fileItem.getLocalConversionType());
        values.put("upload_started_at", fileItem.getUploadStartedAt());
        values.put("conversion_started_at", fileItem.getConversionStartedAt());
        return values;
    }

    /**
     * Creates conversions.db with all three tables on first open; the file stays at version 1.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "conversions.db";
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String table : new String[]{TABLE_ALL, TABLE_UPLOADING, TABLE_PROCESSING}) {
                // job_id is the primary key in each table, so each table keeps at most one row per
                // job.
                db.execSQL("CREATE TABLE " + table + " (job_id TEXT PRIMARY KEY, file_status INTEGER,"
                        + " mime_type TEXT, input_extension TEXT, conversion_status TEXT, file_uri TEXT,"
                        + " filename TEXT, file_size TEXT, conversion_type TEXT, local_conversion_type TEXT,"
                        + " upload_started_at INTEGER, conversion_started_at INTEGER)");
            }
        }

        /**
         * Raising DATABASE_VERSION runs this method, and as written it leaves the existing tables
         * untouched.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
