/*
 * Holds, for the life of the process, the state that the activities and UploadFileService hand
 * each other in memory: the conversion list, the items being uploaded or processed, the items
 * waiting on a purchase, the shown prices and the upload percentage. The first call to get builds
 * the one instance and fills the conversion list from PersistantStorage. Every later call returns
 * that same instance and ignores its context.
 */
package com.cyvetix.docxtodoc;

import android.content.Context;

import java.util.ArrayList;

/**
 * One instance for the process: what the activities and UploadFileService share while it runs.
 */
public class ConversionDataCenter {

    /**
     * Built lazily under the class lock in get, so two threads that start at once still share one
     * instance.
     */
    private static ConversionDataCenter sConversionDataCenter;

    /**
     * Read from the database only once, at construction. Rows written later through
     * PersistantStorage appear here only if a caller also adds them to this list.
     */
    private ArrayList<FileItem> mFileItems;
    private ArrayList<FileItem> mFileItemsUploading = new ArrayList<>();
    private ArrayList<FileItem> mFileItemsInProcess = new ArrayList<>();
    private ArrayList<FileItem> mUploadFileItems;
    private String mFastConversionPrice;
    private String mAllConversionsPrice;
    private int mUploadPercent;

    private ConversionDataCenter(Context context) {
        mFileItems = new PersistantStorage(context).loadFileItems();
    }

    public static synchronized ConversionDataCenter get(Context context) {
        if (sConversionDataCenter == null) {
            sConversionDataCenter = new ConversionDataCenter(context);
        }
        return sConversionDataCenter;
    }

    public ArrayList<FileItem> getFileItems() {
        return mFileItems;
    }

    public ArrayList<FileItem> getFileItemsUploading() {
        return mFileItemsUploading;
    }

    public void setFileItemsUploading(ArrayList<FileItem> fileItemsUploading) {
        mFileItemsUploading = fileItemsUploading;
    }

    public void setFileItemsInProcess(ArrayList<FileItem> fileItemsInProcess) {
        mFileItemsInProcess = fileItemsInProcess;
    }

    /**
     * The items waiting on a purchase before they are uploaded; null when none are.
     */
    public void setUploadFileItems(ArrayList<FileItem> uploadFileItems) {
        mUploadFileItems = uploadFileItems;
    }

    public String getFastConversionPrice() {
        return mFastConversionPrice;
    }

    public void setFastConversionPrice(String fastConversionPrice) {
        mFastConversionPrice = fastConversionPrice;
    }

    public String getAllConversionsPrice() {
        return mAllConversionsPrice;
    }

    public void setAllConversionsPrice(String allConversionsPrice) {
        mAllConversionsPrice = allConversionsPrice;
    }

    public void setUploadPercent(int uploadPercent) {
        mUploadPercent = uploadPercent;
    }
}
