/*
 * Static helpers, mainly for sorting a shared file by its extension into one of five kinds. Each
 * kind gives a local conversion code, a display name and an icon. The class also builds SKU names,
 * finds items by job ID and checks connectivity. The kind and job ID lookups are linear scans over
 * small arrays and lists.
 */
package com.cyvetix.docxtodoc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;

public class Utils {

    private static final String SKU_FAST_CONVERSIONS = "com.cyvetix.docxtodoc.lifetime";
    private static final String SKU_ALL_CONVERSIONS = "com.cyvetix.docxtodoc.businessextension";

    /**
     * The kinds of document that convert to PDF: their extensions, the local conversion code, the
     * conversion's name and the icon. A kind's row in each array is the same; an extension that no
     * kind lists is taken as word processing.
     */
    private static final String[][] KIND_EXTENSIONS = {
            {"doc", "docx", "odt", "rtf", "mht", "mhtml"},
            {"xls", "xlsx", "ods"},
            {"ppt", "pptx", "pps", "odp"},
            {"bmp", "jpeg", "jpg", "gif", "png", "tiff", "tif"},
            {"txt", "log"}};
    /**
     * Indexed by kind, so adding a kind means adding a row at the same position in each of the
     * four arrays.
     */
    private static final String[] KIND_LOCAL_CONVERSIONS = {"DOC2PDF", "XLS2PDF", "PPT2PDF", "JPG2PDF", "TXT2PDF"};
    private static final int[] KIND_NAMES = {R.string.word_to_pdf, R.string.excel_to_pdf,
            R.string.powerpoint_to_pdf, R.string.image_to_pdf, R.string.text_to_pdf};
    private static final int[] KIND_ICONS = {R.drawable.ic_word_processing, R.drawable.ic_spreadsheet,
            R.drawable.ic_presentation, R.drawable.ic_image, R.drawable.ic_text};

    public static boolean isNetworkAvailableAndConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as not connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Unknown SKUs give an empty string; sku must not be null.
     */
    public static String getPurchaseToastTextFromSKU(String sku, Context context) {
        if (sku.equals(SKU_FAST_CONVERSIONS)) {
            return context.getString(R.string.fast_conversions_purchased);
        }
        if (sku.equals(SKU_ALL_CONVERSIONS)) {
            return context.getString(R.string.all_conversions_purchased);
        }
        return "";
    }

    /**
     * Index 0 is the plain SKU, any other index the numbered variant "SKU_i".
     */
    public static String getLifetimeSku(int index) {
        // For example, index 2 gives the plain SKU followed by "_2".
        return index == 0 ? SKU_FAST_CONVERSIONS : SKU_FAST_CONVERSIONS + "_" + index;
    }

    public static String getExtensionSku(int index) {
        return index == 0 ? SKU_ALL_CONVERSIONS : SKU_ALL_CONVERSIONS + "_" + index;
    }

    /**
     * Returns the first item whose job ID equals jobId, or null. Every item must have a non-null
     * job ID, while a null jobId simply finds nothing.
     */
    public static FileItem findFileItemByJobIdInArray(String jobId, ArrayList<FileItem> fileItems) {
        for (FileItem fileItem : fileItems) {
            if (fileItem.getJobID().equals(jobId)) {
                return fileItem;
            }
        }
        return null;
    }

    public static boolean isFileItemInArray(ArrayList<FileItem> fileItems, FileItem fileItem) {
        return findFileItemByJobIdInArray(fileItem.getJobID(), fileItems) != null;
    }

    public static int getIconResourceIdFromInputExtension(FileItem fileItem) {
        return KIND_ICONS[getKind(fileItem)];
    }

    public static String getConversionNameFromInputExtension(FileItem fileItem, Context context) {
        return context.getString(KIND_NAMES[getKind(fileItem)]);
    }

    public static String getLocalConversionFromInputExtension(FileItem fileItem) {
        return KIND_LOCAL_CONVERSIONS[getKind(fileItem)];
    }

    /**
     * Matches the lowercased extension against each kind in order. "PNG" gives kind 3 and so
     * JPG2PDF, while "pdf" is in no list and falls back to kind 0, which is DOC2PDF with the word
     * processing icon.
     */
    private static int getKind(FileItem fileItem) {
        String extension = fileItem.getInputExtension().toLowerCase();
        for (int kind = 0; kind < KIND_EXTENSIONS.length; kind++) {
            if (Arrays.asList(KIND_EXTENSIONS[kind]).contains(extension)) {
                return kind;
            }
        }
        return 0;
    }
}
