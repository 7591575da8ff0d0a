/*
 * Carries one conversion through the app as a plain bean with no logic. PersistantStorage copies
 * every field into a row and back, SoapHelper sends the naming and conversion fields on upload,
 * and PollService fills in the final status.
 */
package com.cyvetix.docxtodoc;

/**
 * One shared file and its conversion: what AcceptFileActivity learns of it, what the server is
 * asked to do with it and how far it has come.
 */
public class FileItem {

    /**
     * The number MainActivity shows: 2 is converting, 3 done and 8 failed, and any other value is
     * shown as uploading. PollService writes 3 or 8 when the server reports that a job has
     * finished.
     */
    private int mFileStatus;
    private String mMimeType;
    /**
     * Must be non-null before Utils looks up the kind, which lowercases it; an unlisted extension
     * is treated as word processing.
     */
    private String mInputExtension;
    private String mConversionStatus;
    /**
     * Primary key of each storage table and the key every lookup and delete goes by, so it must be
     * set and unique before the item is inserted.
     */
    private String mJobID;
    private String mFileUri;
    private String mFilename;
    private String mFileSize;
    private String mConversionType;
    private String mLocalConversionType;
    private long mUploadStartedAt;
    /**
     * PollService casts this to int and adds one to rebuild the request code of the job's alarm.
     */
    private long mConversionStartedAt;

    public int getFileStatus() {
        return mFileStatus;
    }

    public void setFileStatus(int fileStatus) {
        mFileStatus = fileStatus;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getInputExtension() {
        return mInputExtension;
    }

    public void setInputExtension(String inputExtension) {
        mInputExtension = inputExtension;
    }

    public String getConversionStatus() {
        return mConversionStatus;
    }

    public void setConversionStatus(String conversionStatus) {
        mConversionStatus = conversionStatus;
    }

    public String getJobID() {
        return mJobID;
    }

    public void setJobID(String jobID) {
        mJobID = jobID;
    }

    public String getFileUri() {
        return mFileUri;
    }

    public void setFileUri(String fileUri) {
        mFileUri = fileUri;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getFileSize() {
        return mFileSize;
    }

    public void setFileSize(String fileSize) {
        mFileSize = fileSize;
    }

    public String getConversionType() {
        return mConversionType;
    }

    public void setConversionType(String conversionType) {
        mConversionType = conversionType;
    }

    public String getLocalConversionType() {
        return mLocalConversionType;
    }

    public void setLocalConversionType(String localConversionType) {
        mLocalConversionType = localConversionType;
    }

    public long getUploadStartedAt() {
        return mUploadStartedAt;
    }

    public void setUploadStartedAt(long uploadStartedAt) {
        mUploadStartedAt = uploadStartedAt;
    }

    public long getConversionStartedAt() {
        return mConversionStartedAt;
    }

    public void setConversionStartedAt(long conversionStartedAt) {
        mConversionStartedAt = conversionStartedAt;
    }
}
