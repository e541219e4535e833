// Stand-in for the timetable server that Lukkari downloads from and uploads to (no package serves it):
// a small working replacement on Java SE. It serves the files of one folder and stores what the app uploads.
//
//   java stubs/TimetableServer.java <port> <folder>      (listens on 127.0.0.1)
//
// GET  <base>/<name>             the file <name> of the folder <base>; 404 when there is none
// GET  <base>/.lukkari_list      the names of the files in <base>, one a line; 404 when <base> is no folder
// POST <base>/?name=<name>       multipart/form-data with one part: its text is stored as the file
//                                <base>/<name>; 400 when the body is no such multipart
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TimetableServer {

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("timetable server: http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        byte[] body;
        if (exchange.getRequestMethod().equals("POST")) {
            String query = exchange.getRequestURI().getQuery();
            String name = query.substring(query.indexOf("name=") + 5).split("&")[0];
            // multipart/form-data; boundary=B  ->  --B CRLF headers CRLF CRLF text CRLF --B-- CRLF
            String[] type = exchange.getRequestHeaders().getFirst("Content-Type").split(";");
            String delimiter = "\r\n--" + type[type.length - 1].trim().replaceFirst("^boundary=", "");
            // ISO-8859-1 keeps the bytes as they came
            String content = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            int start = content.indexOf("\r\n\r\n", delimiter.length());
            int end = content.indexOf(delimiter + "--\r\n", start);
            if (!type[0].equals("multipart/form-data") || !content.startsWith(delimiter + "\r\n") || start < 0 || end < 0) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String text = content.substring(start + 4, end);
            file.mkdirs();
            Files.write(new File(file, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
            body = new byte[0];
        } else if (file.getName().equals(".lukkari_list") && file.getParentFile().isDirectory()) {
            String[] names = file.getParentFile().list((dir, n) -> !n.startsWith(".") && new File(dir, n).isFile());
            Arrays.sort(names);
            body = String.join("\n", names).concat("\n").getBytes(StandardCharsets.ISO_8859_1);
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }
}
