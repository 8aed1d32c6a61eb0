/*
 * Part of StubServer, the stand-in for the app's own server and Google's web APIs used by tests
 * and the start command. A small multipart/form-data parser: it splits the body on the boundary,
 * enough for Volley-style uploads (form fields plus file parts).
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

    /** One part: a form field (filename null) or a file. */
    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]+)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private Multipart() {
    }

    static List<Part> parse(byte[] body, String contentType) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) throw new IllegalArgumentException("multipart body without a boundary");
        String b = m.group(2) != null ? m.group(2) : m.group(1);
        byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<Part>();
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;  // closing delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            Part p = part(body, start, next);
            if (p != null) parts.add(p);
            at = next;
        }
        return parts;
    }

    /** The part between one delimiter's end and the next delimiter's start. */
    private static Part part(byte[] body, int from, int to) {
        from = skipNewline(body, from);
        int end = to;   // drop the line break that belongs to the next delimiter
        if (end > from && body[end - 1] == '\n') end--;
        if (end > from && body[end - 1] == '\r') end--;
        int sep = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
        if (sep < 0 || sep > end) return null;
        String headers = new String(body, from, sep - from, StandardCharsets.UTF_8);
        Part p = new Part();
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                Matcher n = NAME.matcher(line);
                if (n.find()) p.name = n.group(1);
                Matcher f = FILENAME.matcher(line);
                if (f.find()) p.filename = f.group(1);
            } else if (lower.startsWith("content-type:")) {
                p.contentType = line.substring("content-type:".length()).trim();
            }
        }
        if (p.name == null) return null;
        int dataStart = Math.min(sep + 4, end);
        p.data = new byte[end - dataStart];
        System.arraycopy(body, dataStart, p.data, 0, p.data.length);
        return p;
    }

    private static int skipNewline(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
