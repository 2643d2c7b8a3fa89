package com.prinonor.connector.util.net;

/**
 * The server that firmware lists and files are downloaded from. By default each address is used as
 * the code gives it. The system property "firmware.server" (e.g. "http://127.0.0.1:8080") names
 * another server, which holds each host of the code's addresses as its first path segment: with
 * it, "https://downloads.example/powermeter/firmware" becomes
 * "http://127.0.0.1:8080/downloads.example/powermeter/firmware".
 */
public class DownloadServer {

    public static final String PROPERTY = "firmware.server";

    public static String url(String url) {
        final String server = System.getProperty(PROPERTY);
        return server == null ? url : server + "/" + url.substring(url.indexOf("://") + 3);
    }
}
