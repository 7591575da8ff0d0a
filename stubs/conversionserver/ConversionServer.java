/*
 * Stand-in for the conversion server (not to be had here): a small HTTP server that answers the SOAP
 * operations SoapHelper sends. An upload is decoded and stored under its job ID in a folder (one
 * without a job ID or content is refused); a status answer comes from what it holds (a stored job
 * is DONE, an unknown one FAILED); a purchase event is appended to purchases.log in the folder.
 * It converts no document: that would outgrow all its callers.
 *
 * Start it by hand with: java stubs/conversionserver/ConversionServer.java [port] [folder]
 */
package conversionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class ConversionServer {

    private static final String NAMESPACE = "urn:docxtodoc:conversion";
    private static final String[] PURCHASE_FIELDS = {"conversion", "userId", "deviceId", "appVersion", "product",
            "installDate", "source", "conversions", "success", "lifetimeSkuIndex", "extensionSkuIndex", "country"};

    private final HttpServer mServer;
    private final File mFolder;

    private ConversionServer(int port, File folder) throws IOException {
        mFolder = folder;
        mFolder.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        mServer.start();
    }

    public static ConversionServer start(int port, File folder) throws IOException {
        return new ConversionServer(port, folder);
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "conversion-server-data");
        start(port, folder);
        System.out.println("Conversion server stand-in on http://localhost:" + port + "/, storing in " + folder.getAbsolutePath());
    }

    private void answer(HttpExchange exchange) throws IOException {
        String request;
        try (InputStream body = exchange.getRequestBody()) {
            request = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
        String operation;
        String result;
        if (request.contains("<UploadFile ")) {
            operation = "UploadFile";
            result = upload(request);
        } else if (request.contains("<GetConversionStatus ")) {
            operation = "GetConversionStatus";
            result = new File(mFolder, value(request, "jobId")).isDirectory() ? "DONE" : "FAILED";
        } else if (request.contains("<LogPurchaseEvent ")) {
            operation = "LogPurchaseEvent";
            result = logPurchase(request);
        } else {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] response = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + operation + "Response xmlns=\"" + NAMESPACE + "\"><" + operation + "Result>" + result
                + "</" + operation + "Result></" + operation + "Response></soap:Body></soap:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private String upload(String request) throws IOException {
        String jobId = value(request, "jobId");
        String content = value(request, "content");
        if (jobId.isEmpty() || content.isEmpty()) {
            return "REFUSED";
        }
        byte[] file;
        try {
            file = Base64.getDecoder().decode(content);
        } catch (IllegalArgumentException e) {
            return "REFUSED";
        }
        String fileName = new File(value(request, "fileName")).getName();
        File jobFolder = new File(mFolder, jobId);
        jobFolder.mkdirs();
        Files.write(new File(jobFolder, fileName.isEmpty() ? "upload" : fileName).toPath(), file);
        return "OK";
    }

    private synchronized String logPurchase(String request) throws IOException {
        StringBuilder line = new StringBuilder();
        for (String field : PURCHASE_FIELDS) {
            line.append(field).append('=').append(value(request, field)).append(field.equals("country") ? "\n" : "\t");
        }
        try (FileWriter writer = new FileWriter(new File(mFolder, "purchases.log"), true)) {
            writer.write(line.toString());
        }
        return "OK";
    }

    /**
     * The unescaped text of the first element with this name, or "" when there is none.
     */
    private static String value(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        int end = xml.indexOf("</" + name + ">");
        if (start == -1 || end == -1) {
            return "";
        }
        return xml.substring(start + name.length() + 2, end).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
