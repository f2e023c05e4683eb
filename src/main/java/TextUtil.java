/** Text helpers for addresses, file names and paths. */
public final class TextUtil {
    private TextUtil() {
    }

    /** Decodes the %XX escapes of an address or file name. */
    public static String decode(String s) {
        if (s == null || s.indexOf('%') == -1)
            return s;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                }
            }
            byte[] b = AppConfig.toUtf8(String.valueOf(c));
            out.write(b, 0, b.length);
        }
        try {
            return new String(out.toByteArray(), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Escapes a form value: letters, digits and -_.~ stay, the rest as %XX of its UTF-8 bytes. */
    public static String encode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes = AppConfig.toUtf8(s);
        for (int i = 0; i < bytes.length; i++) {
            char c = (char) (bytes[i] & 0xff);
            if (c < 0x80 && (Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c) || "-_.~".indexOf(c) != -1))
                sb.append(c);
            else
                sb.append('%').append(AppConfig.hexByte(bytes[i]));
        }
        return sb.toString();
    }

    /** A file name with the characters that file systems refuse replaced by '_'. */
    public static String sanitize(String name) {
        StringBuffer sb = new StringBuffer(AppConfig.nonNull(name));
        for (int i = 0; i < sb.length(); i++)
            if ("\\/:*?\"<>|".indexOf(sb.charAt(i)) != -1 || sb.charAt(i) < ' ')
                sb.setCharAt(i, '_');
        return sb.length() == 0 ? "index.html" : sb.toString();
    }

    /** An address as a cache key: trimmed and without its #fragment. */
    public static String normalize(String s) {
        s = AppConfig.nonNull(s).trim();
        int hash = s.indexOf('#');
        return hash == -1 ? s : s.substring(0, hash);
    }

    /** A path without its scheme, for labels. */
    public static String shortenPath(String path) {
        path = AppConfig.nonNull(path);
        int i = path.indexOf("://");
        return i == -1 ? path : path.substring(i + 3);
    }
}
