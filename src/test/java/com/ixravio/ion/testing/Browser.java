package com.ixravio.ion.testing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plays the user's browser (the login WebView's page, the SSO Custom Tab): it opens a sign-in page,
 * fills its form and posts it, keeping its own cookies as a browser does, and hands back where the
 * page sends the user next.
 */
public final class Browser {
    private static final Pattern INPUT = Pattern.compile("<input[^>]*>");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]+)\"");
    private static final Pattern VALUE = Pattern.compile("value=\"([^\"]*)\"");
    private static final Pattern ACTION = Pattern.compile("<form[^>]*action=\"([^\"]*)\"");

    private final List<Cookie> cookies = new ArrayList<>();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .followRedirects(false)
            .cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> received) {
                    for (Cookie cookie : received) {
                        cookies.removeIf(c -> c.name().equals(cookie.name()));
                        cookies.add(cookie);
                    }
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    return new ArrayList<>(cookies);
                }
            })
            .build();

    /** The last page's status code and body. */
    public int status;
    public String body;

    /**
     * Opens the page, fills the named fields of its form and submits it. Returns the Location the
     * answer redirects to, or null when it does not redirect (e.g. a wrong password shows the form again).
     */
    public String signIn(String pageUrl, String username, String password) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("username", username);
        fields.put("password", password);
        return submit(pageUrl, fields);
    }

    public String submit(String pageUrl, Map<String, String> values) throws IOException {
        String page = open(pageUrl);
        if (page == null) {
            return null;
        }
        FormBody.Builder form = new FormBody.Builder();
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher input = INPUT.matcher(page);
        while (input.find()) {
            Matcher name = NAME.matcher(input.group());
            Matcher value = VALUE.matcher(input.group());
            if (name.find()) {
                fields.put(name.group(1), value.find() ? value.group(1).replace("&amp;", "&") : "");
            }
        }
        fields.putAll(values);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            form.add(field.getKey(), field.getValue());
        }
        Matcher action = ACTION.matcher(page);
        HttpUrl target = HttpUrl.get(pageUrl);
        if (action.find() && !action.group(1).isEmpty()) {
            target = target.resolve(action.group(1));
        }
        return send(new Request.Builder().url(target).post(form.build()).build());
    }

    /** GETs a page; returns its body, or null when it redirects (then {@link #location} holds where). */
    public String open(String url) throws IOException {
        location = send(new Request.Builder().url(url).get().build());
        return location == null ? body : null;
    }

    public String location;

    private String send(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            status = response.code();
            body = response.body() == null ? "" : response.body().string();
            return response.isRedirect() ? response.header("Location") : null;
        }
    }
}
