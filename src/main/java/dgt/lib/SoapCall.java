/*
 * Sends a SOAP 1.1 request built from a map of parameters and returns the raw reply text. call
 * builds a DOM envelope, serialises it and posts it, adding basic authentication when a user was
 * given. It then reads the body from the success or the error stream and turns a SOAP fault or an
 * HTTP error into an exception. findElementContent is public so callers can also pull values out
 * of the reply.
 */
package dgt.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Calls an operation of a SOAP web service over HTTP.
 */
public class SoapCall {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final String namespace;
    private final String url;
    /**
     * Header value worked out once in the constructor, or null when no user was given.
     */
    private final String authorization;

    public SoapCall(String namespace, String url) {
        this(namespace, url, null, null);
    }

    /**
     * A call that sends HTTP basic authentication with the user and password
     */
    public SoapCall(String namespace, String url, String user, String pass) {
        this.namespace = namespace;
        this.url = url;
        // For user u and password p, this is "Basic " followed by the Base64 of u:p.
        this.authorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Post the operation with its parameters (a nested Map gives nested elements)
     *
     * @param soapAction the SOAPAction header, or null for none
     * @return the reply
     * @throws Exception carrying the text of a SOAP fault or of an HTTP error
     */
    public String call(String operation, Map<String, ?> params, String soapAction) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element envelope = doc.createElementNS(SOAP_ENV, "soapenv:Envelope");
        doc.appendChild(envelope);
        Element body = doc.createElementNS(SOAP_ENV, "soapenv:Body");
        envelope.appendChild(body);
        // The operation element uses the service namespace under the prefix ns. Parameter children
        // are created without a namespace.
        Element op = doc.createElementNS(namespace, "ns:" + operation);
        body.appendChild(op);
        addParams(op, params);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // The default transformer writes UTF-8, which matches the Content-Type header set below.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(request));

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        if (soapAction != null) conn.setRequestProperty("SOAPAction", soapAction);
        if (authorization != null) conn.setRequestProperty("Authorization", authorization);
        try (OutputStream out = conn.getOutputStream()) {
            request.writeTo(out);
        }
        int status = conn.getResponseCode();
        // Statuses of 400 and above are read from the error stream, because getInputStream throws
        // for them. read turns a null error stream into an empty reply.
        String reply = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
        // The plain text check skips parsing replies that cannot hold a fault. The fault is
        // checked before the status, so a 500 fault reports its faultstring instead of the HTTP
        // line.
        String fault = reply.contains("Fault") ? findElementContent(reply, "faultstring") : null;
        if (fault != null) throw new Exception(fault);
        if (status >= 400) throw new Exception("HTTP " + status + " " + conn.getResponseMessage() + " " + reply);
        return reply;
    }

    private static void addParams(Element parent, Map<String, ?> params) {
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            Element child = parent.getOwnerDocument().createElement(entry.getKey());
            parent.appendChild(child);
            // A nested map gives nested elements, so {a={b=1}} becomes <a><b>1</b></a>. A null
            // value leaves an empty element.
            if (entry.getValue() instanceof Map) addParams(child, (Map<String, ?>) entry.getValue());
            else if (entry.getValue() != null) child.setTextContent(entry.getValue().toString());
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (InputStream input = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // All bytes are collected before decoding, so a UTF-8 character split across two
            // chunks stays whole.
            for (int n; (n = input.read(chunk)) > 0;) buf.write(chunk, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The text of the first element whose local name matches the regular expression names, or
     * null where there is none
     */
    public static String findElementContent(String reply, String names) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getLocalName return the name without its prefix. faultstring
        // then matches whatever prefix the reply uses.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            // names must match the whole local name, and elements come in document order.
            if (e.getLocalName().matches(names)) return e.getTextContent();
        }
        return null;
    }
}
