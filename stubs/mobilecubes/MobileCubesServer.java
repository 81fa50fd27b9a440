/*
 * Stand-in for the company's MobileCubes server, which can't be had here. It takes the app's
 * command documents, encrypted as MobileCubesClientApiHandler.EncryptBlob does, on the app's upload
 * address and answers the commands the app sends:
 * - RalraVex.Data.Construction.RequestFavoriteProjects: the diary catalog of stubs/diarycatalog.xml;
 * - RalraVex.Data.Construction.RequestDiaryReceivers: the users of stubs/users.xml;
 * - RalraVex.Data.Construction.CreateDiaryReport: stores the decrypted document as a file in
 *   stubs/reports/ and prints where.
 * Start it from the project's root: java stubs/mobilecubes/MobileCubesServer.java [port]
 * It listens on this machine's loopback address, port 8090 unless another is given.
 */
package mobilecubes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MobileCubesServer {

    public static final String SENDBLOBPATH = "/mobilecubes/sendblob";
    private static final byte[] KEY = "RalraVex-MCubes!".getBytes(StandardCharsets.UTF_8);
    private static final Pattern COMMAND_NAME = Pattern.compile("<command>\\s*<name>([^<]*)</name>");

    private final HttpServer myServer;
    private final File myDataDir;
    private final File myReportDir;
    private final List<File> myReports = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        MobileCubesServer server = new MobileCubesServer(port, new File("stubs"), new File("stubs/reports"));
        System.out.println("MobileCubes stand-in listening on http://localhost:" + server.getPort());
    }

    public MobileCubesServer(int port, File dataDir, File reportDir) throws IOException {
        myDataDir = dataDir;
        myReportDir = reportDir;
        myServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        myServer.createContext(SENDBLOBPATH, this::handle);
        myServer.start();
    }

    public int getPort() {
        return myServer.getAddress().getPort();
    }

    /** The reports stored so far, oldest first. */
    public List<File> getReports() {
        return myReports;
    }

    public void stop() {
        myServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        try {
            String command = new String(decrypt(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8);
            Matcher name = COMMAND_NAME.matcher(command);
            switch (name.find() ? name.group(1) : "") {
                case "RalraVex.Data.Construction.RequestFavoriteProjects":
                    reply = Files.readAllBytes(new File(myDataDir, "diarycatalog.xml").toPath());
                    break;
                case "RalraVex.Data.Construction.RequestDiaryReceivers":
                    reply = Files.readAllBytes(new File(myDataDir, "users.xml").toPath());
                    break;
                case "RalraVex.Data.Construction.CreateDiaryReport":
                    File report = store(command);
                    reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><croco version=\"1\"><stored>"
                            + report.getName() + "</stored></croco>").getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    status = 400;
                    reply = "unknown command".getBytes(StandardCharsets.UTF_8);
            }
        } catch (GeneralSecurityException e) {
            status = 400;
            reply = "the blob can't be decrypted".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }

    /** The blob is the 16-byte IV followed by the AES/CBC cipher text. */
    private static byte[] decrypt(byte[] blob) throws GeneralSecurityException {
        if (blob.length < 16)
            throw new GeneralSecurityException("blob too short");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(blob, 16)));
        return cipher.doFinal(blob, 16, blob.length - 16);
    }

    private File store(String report) throws IOException {
        myReportDir.mkdirs();
        File file = Files.createTempFile(myReportDir.toPath(), "report-", ".xml").toFile();
        Files.write(file.toPath(), report.getBytes(StandardCharsets.UTF_8));
        myReports.add(file);
        System.out.println("Stored diary report in " + file.getPath());
        return file;
    }
}
