// Stand-in for the app's REST backend: parser for the multipart/form-data bodies the app sends.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Splits a multipart/form-data body into its parts (name, optional filename, content type, bytes). */
public class Multipart {
	public static class Part {
		public String name, filename, contentType;
		public byte[] data;
		public String text() { return new String(data, StandardCharsets.UTF_8); }
	}

	/** Boundary from a Content-Type header such as {@code multipart/form-data; boundary="END_OF_PART"}. */
	public static String boundary(String contentType) {
		if (contentType == null) return null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				String b = p.substring(9).trim();
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() >= 2) b = b.substring(1, b.length() - 1);
				return b;
			}
		}
		return null;
	}

	public static List<Part> parse(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
			int next = indexOf(body, delim, start);
			if (next < 0) next = body.length;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
			int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (hdrEnd >= 0 && hdrEnd <= end) {
				Part part = new Part();
				String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
				for (String h : headers.split("\r\n")) {
					String lower = h.toLowerCase();
					if (lower.startsWith("content-disposition:")) {
						part.name = param(h, "name");
						part.filename = param(h, "filename");
					} else if (lower.startsWith("content-type:")) {
						part.contentType = h.substring(13).trim();
					}
				}
				int dataStart = hdrEnd + 4;
				part.data = new byte[Math.max(0, end - dataStart)];
				System.arraycopy(body, dataStart, part.data, 0, part.data.length);
				if (part.name != null) parts.add(part);
			}
			pos = next < body.length ? next : -1;
		}
		return parts;
	}

	private static String param(String header, String key) {
		for (String p : header.split(";")) {
			p = p.trim();
			if (p.startsWith(key + "=")) {
				String v = p.substring(key.length() + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}
}
