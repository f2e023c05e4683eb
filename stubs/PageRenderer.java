/*
 * Stand-in for the page renderer. The real browser gets its pages already laid
 * out by a rendering server; this plain stand-in takes the HTML itself, drops the
 * markup and hands the page's text to the PageSession as lines: each link and
 * each form field becomes a line of its own that the user selects.
 */
public final class PageRenderer {
    private PageRenderer() {
    }

    public static void render(PageSession page, String html, String base) {
        StringBuffer line = new StringBuffer();
        Icons form = new Icons(0, base, "");
        Icons link = null;
        boolean skip = false;
        int i = 0;
        while (i < html.length()) {
            char c = html.charAt(i);
            if (c != '<') {
                int end = html.indexOf('<', i);
                if (end == -1)
                    end = html.length();
                if (!skip)
                    line.append(entities(html.substring(i, end)));
                i = end;
                continue;
            }
            int end = html.indexOf('>', i);
            if (end == -1)
                break;
            String tag = html.substring(i + 1, end);
            String name = tagName(tag);
            i = end + 1;
            if (name.equals("script") || name.equals("style")) {
                skip = true;
            } else if (name.equals("/script") || name.equals("/style")) {
                skip = false;
            } else if (name.equals("title")) {
                int close = html.toLowerCase().indexOf("</title>", i);
                if (close != -1) {
                    page.title = entities(html.substring(i, close)).trim();
                    i = close + 8;
                }
            } else if (name.equals("a") && attribute(tag, "href") != null) {
                flush(page, line);
                String href = attribute(tag, "href");
                link = new Icons(href.startsWith("sms:") ? Icons.SMS : Icons.LINK, PageSession.resolve(base, href), "");
            } else if (name.equals("/a") && link != null) {
                link.alt = collapse(line.toString());
                line.setLength(0);
                page.addItem(link);
                link = null;
            } else if (name.equals("form")) {
                flush(page, line);
                String a = attribute(tag, "action");
                // each form keeps its action and method, and its fields point at it
                form = new Icons(0, PageSession.resolve(base, a == null ? base : a), "");
                form.properties = String.valueOf(attribute(tag, "method")).toLowerCase();
            } else if (name.equals("input") || name.equals("textarea")) {
                flush(page, line);
                field(page, tag, name, form, name.equals("textarea") ? textarea(html, i) : null);
                int close = html.toLowerCase().indexOf("</textarea>", i);
                if (name.equals("textarea") && close != -1)
                    i = close + 11;
            } else if (" br p /p div /div li tr h1 h2 h3 h4 h5 h6 /h1 /h2 /h3 /h4 /h5 /h6 hr ".indexOf(AppConfig.concat3(" ", name, " ")) != -1) {
                flush(page, line);
            }
        }
        flush(page, line);
    }

    private static void field(PageSession page, String tag, String name, Icons form, String text) {
        String type = name.equals("textarea") ? "text" : String.valueOf(attribute(tag, "type")).toLowerCase();
        String field = AppConfig.nonNull(attribute(tag, "name"));
        String value = text != null ? text : AppConfig.nonNull(attribute(tag, "value"));
        int kind = type.equals("color") ? Icons.COLOR : type.equals("file") ? Icons.FILE
                : type.equals("submit") ? Icons.SUBMIT : type.equals("hidden") ? Icons.HIDDEN : Icons.TEXT;
        if (kind == Icons.COLOR)
            value = String.valueOf(AppConfig.parseInt(value.startsWith("#") ? String.valueOf(Integer.parseInt(value.substring(1), 16)) : value, 0));
        Icons item = new Icons(kind, form.source, kind == Icons.SUBMIT ? AppConfig.concat3("[", value.length() > 0 ? value : "Submit", "]")
                : AppConfig.concat3(field, ": ", kind == Icons.COLOR ? AppConfig.concat("#", AppConfig.toHex(AppConfig.parseInt(value, 0))) : value));
        item.endpoint = form.source;
        item.form = form;
        item.properties = type;
        item.query = AppConfig.concat4("n=", field, "&c=", kind == Icons.COLOR ? value : TextUtil.encode(value));
        if (kind == Icons.HIDDEN)
            page.hidden.addElement(item);
        else
            page.addItem(item);
    }

    private static String textarea(String html, int from) {
        int close = html.toLowerCase().indexOf("</textarea>", from);
        return close == -1 ? "" : entities(html.substring(from, close));
    }

    private static void flush(PageSession page, StringBuffer line) {
        String text = collapse(line.toString());
        if (text.length() > 0)
            page.addLine(text);
        line.setLength(0);
    }

    private static String collapse(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i) <= ' ' ? ' ' : s.charAt(i);
            if (c != ' ' || sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ')
                sb.append(c);
        }
        return sb.toString().trim();
    }

    private static String tagName(String tag) {
        int end = 0;
        while (end < tag.length() && tag.charAt(end) > ' ' && tag.charAt(end) != '>')
            end++;
        String name = tag.substring(0, end).toLowerCase();
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    /** The value of an attribute of a tag, quoted or not, or null. */
    static String attribute(String tag, String name) {
        String lower = tag.toLowerCase();
        int i = 0;
        while ((i = lower.indexOf(name, i)) != -1) {
            int eq = i + name.length();
            while (eq < tag.length() && tag.charAt(eq) == ' ')
                eq++;
            if (lower.charAt(i - 1) <= ' ' && eq < tag.length() && tag.charAt(eq) == '=') {
                int start = eq + 1;
                while (start < tag.length() && tag.charAt(start) == ' ')
                    start++;
                char quote = start < tag.length() ? tag.charAt(start) : ' ';
                if (quote == '"' || quote == '\'') {
                    int end = tag.indexOf(quote, start + 1);
                    return entities(tag.substring(start + 1, end == -1 ? tag.length() : end));
                }
                int end = start;
                while (end < tag.length() && tag.charAt(end) > ' ' && tag.charAt(end) != '/')
                    end++;
                return entities(tag.substring(start, end));
            }
            i = eq;
        }
        return null;
    }

    private static String entities(String s) {
        if (s.indexOf('&') == -1)
            return s;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            int semi = s.indexOf(';', i);
            if (s.charAt(i) == '&' && semi != -1 && semi - i < 8) {
                String e = s.substring(i + 1, semi);
                char c = e.equals("amp") ? '&' : e.equals("lt") ? '<' : e.equals("gt") ? '>' : e.equals("quot") ? '"'
                        : e.equals("nbsp") ? ' ' : e.startsWith("#") ? (char) AppConfig.parseInt(e.substring(1), '?') : 0;
                if (c != 0) {
                    sb.append(c);
                    i = semi;
                    continue;
                }
            }
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }
}
