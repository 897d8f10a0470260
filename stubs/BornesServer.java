/*
 * Stand-in for the bornes web service (http://bornes.example/), which can't be reached here.
 * A small HTTP server on 127.0.0.1: GET getAllBorneData.php answers every borne of a data file as a
 * JSON array of rows of strings (0 number, 1 name, 2 latitude, 3 longitude, 4 PDF link, 5 image
 * link, 6 description, 7 and 8 empty, 9 summary); any other path is the file of that name beside
 * the data file, else 404. It answers proxy-form requests (GET http://bornes.example/...) too, so
 * the app keeps its URL and the JVM's http.proxyHost/http.proxyPort point it here.
 *
 * Data file: one borne a line, tab-separated: number, name, latitude, longitude, PDF link, image
 * link, description, summary. Lines starting with # are skipped.
 *
 * Run: java stubs/BornesServer.java stubs/bornes.tsv [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BornesServer {

    /** Starts the server on 127.0.0.1 (port 0: a free one, see getAddress().getPort()). */
    public static HttpServer start(Path donnees, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", echange -> repondre(echange, donnees.toAbsolutePath()));
        server.start();
        return server;
    }

    private static void repondre(HttpExchange echange, Path donnees) throws IOException {
        String nom = echange.getRequestURI().getPath().substring(1);
        byte[] corps;
        String type;
        if (nom.equals("getAllBorneData.php")) {
            corps = lesBornes(donnees).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        } else {
            Path fichier = donnees.getParent().resolve(nom).normalize();
            if (nom.isEmpty() || !fichier.startsWith(donnees.getParent()) || !Files.isRegularFile(fichier)) {
                echange.sendResponseHeaders(404, -1);
                echange.close();
                return;
            }
            corps = Files.readAllBytes(fichier);
            type = nom.endsWith(".pdf") ? "application/pdf" : nom.endsWith(".png") ? "image/png" : "application/octet-stream";
        }
        echange.getResponseHeaders().set("Content-Type", type);
        echange.sendResponseHeaders(200, corps.length);
        try (OutputStream out = echange.getResponseBody()) {
            out.write(corps);
        }
    }

    /** The data file as the service's JSON array: columns 7 and 8 empty, the summary in 9. */
    private static String lesBornes(Path donnees) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String ligne : Files.readAllLines(donnees, StandardCharsets.UTF_8)) {
            if (ligne.isBlank() || ligne.startsWith("#")) {
                continue;
            }
            String[] c = ligne.split("\t", -1);
            String[] rangee = {c[0], c[1], c[2], c[3], c[4], c[5], c[6], "", "", c[7]};
            json.append(json.length() > 1 ? ",[" : "[");
            for (int i = 0; i < rangee.length; i++) {
                json.append(i > 0 ? "," : "").append(chaine(rangee[i].trim()));
            }
            json.append("]");
        }
        return json.append("]").toString();
    }

    private static String chaine(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = start(Paths.get(args[0]), port);
        System.out.println("Bornes stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/getAllBorneData.php");
    }
}
