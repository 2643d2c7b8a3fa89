/*
 * Stand-in for the firmware download servers that the code names (https://firmware.example/…,
 * https://downloads.example/…), which can't be had here. A plain JDK HTTP server on 127.0.0.1 at
 * an ephemeral port serves a folder that holds each host of the code's addresses as its first
 * path segment (see DownloadServer, whose setting start() points at this server): GET /<host>/<path>
 * answers the file <folder>/<host>/<path>, 404 when it is missing. It is not part of the app.
 *
 * Firmware images are not kept as binaries: a text file "<name>.recipe" holding "<version> <size>"
 * stands for <name>.bin, <name>.WFFirmware and <name>.zip, made from it on request. The image is
 * <size> bytes: the version in ASCII, a zero byte, then bytes (i * 7 + 3) & 0xFF at index i. Its
 * forms: .bin the bytes themselves (FCP_HelperGen3); .WFFirmware the bytes as a TI-TXT text at
 * @8000, 16 a line, then "q" (FCP_HelperGen2, WBCodeImage); .zip a Nordic DFU package with
 * manifest.json, application.bin (the bytes) and application.dat, the legacy init packet (device
 * type, revision, application version and soft device "any", CRC-16/CCITT of the bytes)
 * (StagesDfuActivity and the Nordic DFU library). A version is added by listing it in the versions
 * list and adding its file or recipe, and removed by taking either away.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.prinonor.connector.util.net.DownloadServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FirmwareServer {

    /** The versions lists and recipes that the start command serves (basedir: set by surefire). */
    public static final File FOLDER = new File(System.getProperty("basedir", "."), "stubs/run/firmware");

    /** Where the downloads go while no server runs: this machine, where nothing answers. */
    public static final String OFFLINE = "http://127.0.0.1:9";

    private final HttpServer mServer;
    private final File mFolder;

    private FirmwareServer(File folder) throws IOException {
        mFolder = folder.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
    }

    /** Serves the folder and points the download setting at this server. */
    public static FirmwareServer start(File folder) throws IOException {
        final FirmwareServer server = new FirmwareServer(folder);
        server.mServer.start();
        System.setProperty(DownloadServer.PROPERTY, server.url());
        return server;
    }

    /** Stops serving; the downloads fail from then on. */
    public void stop() {
        System.setProperty(DownloadServer.PROPERTY, OFFLINE);
        mServer.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        final byte[] body = read(exchange.getRequestURI().getPath());
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The file's bytes, or those made from its recipe; null when there is neither. */
    private byte[] read(String path) throws IOException {
        final File file = new File(mFolder, path).getCanonicalFile();
        if (!file.toPath().startsWith(mFolder.toPath())) {
            return null;
        }
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        final File recipe = new File(file.getParentFile(), name.substring(0, Math.max(dot, 0)) + ".recipe");
        if (dot < 0 || !recipe.isFile()) {
            return null;
        }
        final String[] fields = new String(Files.readAllBytes(recipe.toPath()), StandardCharsets.US_ASCII).trim().split("\\s+");
        final byte[] image = image(fields[0], Integer.parseInt(fields[1]));
        switch (name.substring(dot + 1)) {
            case "bin":
                return image;
            case "WFFirmware":
                return tiTxt(image);
            case "zip":
                return dfuZip(image);
            default:
                return null;
        }
    }

    private static byte[] image(String version, int size) {
        final byte[] image = new byte[size];
        for (int i = 0; i < size; i++) {
            image[i] = (byte) (i * 7 + 3);
        }
        final byte[] text = version.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, image, 0, text.length);
        image[text.length] = 0;
        return image;
    }

    private static byte[] tiTxt(byte[] image) {
        final StringBuilder text = new StringBuilder("@8000\n");
        for (int i = 0; i < image.length; i++) {
            text.append(String.format("%02X", image[i] & 0xFF)).append(i % 16 == 15 ? "\n" : " ");
        }
        return text.append("\nq\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] dfuZip(byte[] image) throws IOException {
        final int crc = MeterFirmware.crc16(image);
        final byte[] init = {-1, -1, -1, -1, -1, -1, -1, -1, 1, 0, (byte) 0xFE, (byte) 0xFF, (byte) crc, (byte) (crc >> 8)};
        final String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\"}}}";
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "manifest.json", manifest.getBytes(StandardCharsets.US_ASCII));
            entry(zip, "application.bin", image);
            entry(zip, "application.dat", init);
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
