/*
 * Replacement of the Tradesk SOAP server, for the three operations the wizard calls
 * (addDocument, searchDocuments, replaceDocument). It keeps each document for real in
 * FOLDER/<UID>/: the decoded file and reference.properties with its reference fields.
 *
 *   java stubs/TradeskServer.java PORT FOLDER [USER PASS]
 *
 * It listens on localhost:PORT; started with USER and PASS it refuses (HTTP 401) any request
 * without that basic authentication.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TradeskServer {

    static final String[] SEARCH_KEYS = { "requester", "year", "number", "part", "version", "subpart", "language", "documentType" };
    static File folder;
    static String authorization;

    public static void main(String[] args) throws Exception {
        folder = new File(args[1]);
        folder.mkdirs();
        if (args.length > 3)
            authorization = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", TradeskServer::handle);
        server.start();
        System.out.println("Tradesk replacement on localhost:" + args[0] + ", documents in " + folder);
    }

    static void handle(HttpExchange ex) {
        try {
            if (authorization != null && !authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Tradesk\"");
                reply(ex, 401, "Unauthorized");
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
            Element op = firstElement(firstElement(envelope));
            Properties params = new Properties();
            collect(op, params);
            try {
                reply(ex, 200, envelope(answer(op.getLocalName(), params)));
            } catch (IllegalArgumentException e) {
                reply(ex, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + e.getMessage()
                        + "</faultstring></soap:Fault>"));
            }
        } catch (Exception e) {
            try { reply(ex, 400, "Bad request: " + e); } catch (Exception ignored) { }
        }
    }

    static String answer(String operation, Properties params) throws Exception {
        if ("addDocument".equals(operation)) {
            String uid = UUID.randomUUID().toString();
            store(new File(folder, uid), params);
            return "<addDocumentResponse><documentUID>" + uid + "</documentUID></addDocumentResponse>";
        }
        if ("searchDocuments".equals(operation)) {
            for (File dir : folder.listFiles()) {
                Properties ref = load(dir);
                boolean same = true;
                for (String key : SEARCH_KEYS) same &= params.getProperty(key, "").equals(ref.getProperty(key));
                if (same) return "<searchDocumentsResponse><docUID>" + dir.getName() + "</docUID></searchDocumentsResponse>";
            }
            return "<searchDocumentsResponse/>";
        }
        if ("replaceDocument".equals(operation)) {
            String uid = params.getProperty("documentUID", "");
            File dir = new File(folder, uid);
            if (uid.isEmpty() || uid.contains("/") || !dir.isDirectory()) throw new IllegalArgumentException("Unknown documentUID " + uid);
            Properties ref = load(dir);
            new File(dir, ref.getProperty("filename")).delete();
            ref.putAll(params);
            store(dir, ref);
            return "<replaceDocumentResponse><documentUID>" + uid + "</documentUID></replaceDocumentResponse>";
        }
        throw new IllegalArgumentException("Unknown operation " + operation);
    }

    /** Writes the decoded file under its name and the other fields as reference.properties */
    static void store(File dir, Properties params) throws Exception {
        dir.mkdirs();
        String name = new File(params.getProperty("filename", "document")).getName();
        Files.write(new File(dir, name).toPath(), Base64.getDecoder().decode(params.getProperty("file", "").trim()));
        Properties ref = new Properties();
        ref.putAll(params);
        ref.remove("file");
        ref.setProperty("filename", name);
        try (OutputStream out = new FileOutputStream(new File(dir, "reference.properties"))) {
            ref.store(out, "Tradesk document");
        }
    }

    static Properties load(File dir) throws Exception {
        Properties ref = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dir, "reference.properties"))) {
            ref.load(in);
        }
        return ref;
    }

    /** Each leaf element gives one field, named by its local name; nesting is flattened */
    static void collect(Element e, Properties params) {
        boolean leaf = true;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                leaf = false;
                collect((Element) n, params);
            }
        }
        if (leaf) params.setProperty(e.getLocalName(), e.getTextContent());
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        throw new IllegalStateException("no element in " + parent.getLocalName());
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    static void reply(HttpExchange ex, int status, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
