/*
 * Each public method builds one SOAP 1.1 request through call, which posts it on a fresh
 * HttpURLConnection and pulls the result text out of the reply by string search rather than with
 * an XML parser. Callers learn of a failure only as false or null, and the exceptions are logged.
 * uploadFile and getConversionStatus block the calling thread, while logPurchaseEvent starts a
 * thread of its own.
 */
package com.cyvetix.docxtodoc;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Speaks SOAP over HTTP with the conversion server whose address is the conversion_server_url
 * setting: uploads a shared file, asks for a job's status and reports purchase events.
 */
public class SoapHelper {

    private static final String TAG = "ConversionApp";
    /**
     * Used both as the operation element's namespace and as the prefix of the SOAPAction header.
     */
    private static final String NAMESPACE = "urn:docxtodoc:conversion";
    /**
     * Compared with the raw result text, so case and spelling must match what the server returns.
     */
    public static final String STATUS_DONE = "DONE";
    public static final String STATUS_FAILED = "FAILED";

    private final Context mContext;
    private final String mServerUrl;

    public SoapHelper(Context context) {
        mContext = context.getApplicationContext();
        mServerUrl = mContext.getString(R.string.conversion_server_url);
    }

    /**
     * Sends the file behind the item's Uri, in Base64, with what the server needs to convert it.
     * True only when the server accepts it; false on a refusal or any I/O error.
     */
    public boolean uploadFile(FileItem fileItem, String token) {
        try {
            InputStream inputStream = mContext.getContentResolver().openInputStream(Uri.parse(fileItem.getFileUri()));
            // The whole file is read into memory, and Base64 makes it a third larger, so a 3 MB
            // file becomes a 4 MB string. NO_WRAP keeps line breaks out of the XML element.
            String content = Base64.encodeToString(readAll(inputStream), Base64.NO_WRAP);
            String result = call("UploadFile",
                    new String[]{"jobId", "fileName", "inputExtension", "conversionType", "localConversionType", "token", "content"},
                    new String[]{fileItem.getJobID(), fileItem.getFilename(), fileItem.getInputExtension(),
                            fileItem.getConversionType(), fileItem.getLocalConversionType(), token, content});
            // Any other text counts as a refusal, as does null from a non-200 reply or a missing
            // result element.
            return "OK".equals(result);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Upload failed", e);
            return false;
        }
    }

    /**
     * The server's status of a job (STATUS_DONE, STATUS_FAILED or one of a running job), or null
     * when the server cannot be reached.
     */
    public String getConversionStatus(String jobId) {
        try {
            return call("GetConversionStatus", new String[]{"jobId"}, new String[]{jobId});
        } catch (IOException e) {
            Log.e(TAG, "Status request failed", e);
            return null;
        }
    }

    /**
     * Reports a purchase attempt to the server, on a thread of its own.
     */
    public void logPurchaseEvent(String conversion, String userId, String deviceId, String appVersion,
                                 String product, String installDate, String source, String conversions,
                                 String success, String lifetimeSkuIndex, String extensionSkuIndex, String country) {
        // Copied into a final array for the thread; its order must match the element names in run.
        final String[] values = {conversion, userId, deviceId, appVersion, product, installDate, source,
                conversions, success, lifetimeSkuIndex, extensionSkuIndex, country};
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    call("LogPurchaseEvent", new String[]{"conversion", "userId", "deviceId", "appVersion",
                            "product", "installDate", "source", "conversions", "success", "lifetimeSkuIndex",
                            "extensionSkuIndex", "country"}, values);
                } catch (IOException e) {
                    // A failed report is only logged and never retried.
                    Log.e(TAG, "Purchase event not sent", e);
                }
            }
        }).start();
    }

    /**
     * Posts one SOAP operation and returns the text of its "operationResult" element, or null when
     * the server does not answer with success.
     */
    private String call(String operation, String[] names, String[] values) throws IOException {
        StringBuilder envelope = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + operation + " xmlns=\"" + NAMESPACE + "\">");
        // Pairs names and values by index, so values needs at least as many entries as names.
        for (int i = 0; i < names.length; i++) {
            envelope.append('<').append(names[i]).append('>').append(escape(values[i]))
                    .append("</").append(names[i]).append('>');
        }
        envelope.append("</").append(operation).append("></soap:Body></soap:Envelope>");

        HttpURLConnection connection = (HttpURLConnection) new URL(mServerUrl).openConnection();
        try {
            // Allows 15 s to connect and 60 s to read; a timeout raises an IOException, which each
            // caller catches.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", NAMESPACE + "/" + operation);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(envelope.toString().getBytes("UTF-8"));
            outputStream.close();
            // A SOAP fault normally comes back with HTTP 500, so faults also end here as null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String response = new String(readAll(connection.getInputStream()), "UTF-8");
            String tag = operation + "Result";
            // Finds only the first plain open and close tags; a result element with a prefix or
            // attributes is not found.
            int start = response.indexOf("<" + tag + ">");
            int end = response.indexOf("</" + tag + ">");
            // Adding the tag length plus two steps over "<" and ">". For GetConversionStatus the
            // tag is 25 characters, so the text begins 27 characters past start. The text is
            // returned without unescaping.
            return start == -1 || end == -1 ? null : response.substring(start + tag.length() + 2, end);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A null value becomes an empty element; & is replaced first so that the entities added after
     * it are not escaped again.
     */
    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Copies in 8 KB chunks until the end of the stream and closes the stream even when a read
     * fails.
     */
    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
        return outputStream.toByteArray();
    }
}
