/*
 * Stand-in for Crosswalk's cookie manager (org.xwalk.core): cookies kept in memory per host.
 */
package org.xwalk.core;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class XWalkCookieManager {
    private static final Map<String, Map<String, String>> cookies = new LinkedHashMap<String, Map<String, String>>();

    public synchronized void removeSessionCookie() {
        cookies.clear();
    }

    public synchronized void setCookie(String url, String value) {
        String host = Uri.parse(url).getHost();
        if (!cookies.containsKey(host)) {
            cookies.put(host, new LinkedHashMap<String, String>());
        }
        String pair = value.split(";")[0];
        int eq = pair.indexOf('=');
        cookies.get(host).put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
    }

    public synchronized String getCookie(String url) {
        Map<String, String> hostCookies = cookies.get(Uri.parse(url).getHost());
        if (hostCookies == null || hostCookies.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : hostCookies.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
