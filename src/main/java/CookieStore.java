/*
 * Keeps one cookie string per key in a static table shared by all callers. setCookie parses a
 * header into name/value pairs and keeps the stored pairs the header does not override. It then
 * drops attribute names such as Path and Expires and stores the rebuilt "name=value; name=value"
 * string, which getCookie returns.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class CookieStore {
    private static Hashtable cookies = new Hashtable<>();

    public static void clearCookies() {
	cookies.clear();
    }

    public static String getCookie(String name) {
	if (name != null && cookies.containsKey(name)) {
	    return (String) cookies.get(name);
	}
	return null;
    }

    // Merges the cookies of a header into those stored under the key, dropping attributes.
    public static void setCookie(String key, String header) {
	if (key != null && header != null) {
	    String cookieString = null;
	    Hashtable parsed;
	    if ((parsed = parseCookies(header)) != null) {
		Hashtable existing;
		// Example: a stored "a=1; b=2" with the header "b=3; Path=/" leaves a=1 and b=3, so the
		// header's value wins.
		if ((existing = parseCookies(getCookie(key))) != null) {
		    Enumeration enumeration = existing.keys();
		    while (enumeration.hasMoreElements()) {
			String name = (String) enumeration.nextElement();
			String value = (String) existing.get(name);
			if (!parsed.containsKey(name)) {
			    parsed.put(name, value);
			}
		    }
		}
		parsed.remove("path");
		parsed.remove("Path");
		parsed.remove("Domain");
		parsed.remove("Secure");
		parsed.remove("HttpOnly");
		parsed.remove("Expires");
		StringBuffer buffer = new StringBuffer();
		if (parsed != null) {
		    // The pairs come out in Hashtable enumeration order, not header order.
		    Enumeration enumeration = parsed.keys();
		    while (enumeration.hasMoreElements()) {
			String name = (String) enumeration.nextElement();
			String value = (String) parsed.get(name);
			if (name != null && value != null) {
			    if (buffer.length() > 0)
				buffer.append("; ");
			    buffer.append(name).append("=").append(value);
			}
		    }
		}
		cookieString = buffer.toString();
	    }
	    if (cookies.containsKey(key))
		cookies.remove(key);
	    if (cookieString != null) {
		cookies.put(key, cookieString);
	    }
	}
    }

    private static Hashtable parseCookies(String header) {
	Hashtable parsed = new Hashtable<>();
	String[] pairs;
	if ((pairs = AppConfig.split(header, "; ")) != null) {
	    for (int i = 0; i < pairs.length; i++) {
		String[] pair;
		if ((pair = AppConfig.split(pairs[i], "=")) != null && AppConfig.hasText(pair[0])) {
		    // The value is everything after the first '=', so "t=x=y" keeps "x=y"; a name with no
		    // '=' gets an empty value.
		    parsed.put(pair[0], pair.length > 1 ? pairs[i].substring(pair[0].length() + 1) : "");
		}
	    }
	}
	return parsed;
    }
}
