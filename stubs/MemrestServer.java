/*
 * Replacement of the TeamBase memrest server, for the four commands global-config.properties
 * names (list, createdb, omegat-tm, dropdb under /memrest/, with name, src, tra and update in
 * the query). It keeps each memory for real as the folder FOLDER/<src>-<tra>/<name>; without
 * FOLDER it uses a new temporary folder.
 *
 *   java stubs/MemrestServer.java PORT [FOLDER]
 *
 * It listens on localhost:PORT and answers plain text lines.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class MemrestServer {

    static File folder;

    public static void main(String[] args) throws Exception {
        folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("memrest").toFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/memrest/", MemrestServer::handle);
        server.start();
        System.out.println("memrest replacement on localhost:" + args[0] + ", memories in " + folder);
    }

    static void handle(HttpExchange ex) {
        try {
            Map<String, String> q = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null)
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            String command = ex.getRequestURI().getPath().substring("/memrest/".length());
            File pair = new File(folder, q.getOrDefault("src", "") + "-" + q.getOrDefault("tra", ""));
            String name = q.getOrDefault("name", "");
            File memory = new File(pair, name);
            boolean valid = !name.isEmpty() && !name.contains("/") && !name.startsWith(".");
            boolean known = valid && memory.isDirectory();
            StringBuilder out = new StringBuilder();
            if ("list".equals(command)) {
                File[] all = pair.listFiles();
                if (all != null) for (File f : all) out.append("name='").append(f.getName()).append("'\n");
            } else if ("createdb".equals(command)) {
                if (known || !valid) out.append("createdb failed: cause = '" + name + " exists already or is no valid name'\n");
                else if (memory.mkdirs()) out.append("created '" + name + "'\n");
                else out.append("createdb failed: cause = 'cannot create " + name + "'\n");
            } else if ("omegat-tm".equals(command)) {
                if (!known) out.append("project not found: " + name + "\n");
                else out.append("name=" + name + "\nsource=" + q.get("src") + "\ntarget=" + q.get("tra") + "\nurl=http://"
                        + ex.getRequestHeaders().getFirst("Host") + "/memrest/\nupdate=" + q.getOrDefault("update", "false") + "\n");
            } else if ("dropdb".equals(command)) {
                if (known && memory.delete()) out.append("dropped '" + name + "'\n");
                else out.append("dropdb failed: cause = 'no memory " + name + "'\n");
            } else {
                out.append("failed: cause = 'unknown command " + command + "'\n");
            }
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception e) {
            ex.close();
        }
    }
}
