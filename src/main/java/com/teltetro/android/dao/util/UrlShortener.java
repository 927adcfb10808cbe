/*
 * Sends one URL to a remote shortening service and returns the short form. The constructor only
 * stores the long URL; shorten() posts it as a JSON object with a single longUrl field, reads the
 * whole reply as UTF-8, parses it as JSON and returns its id field.
 */
package com.teltetro.android.dao.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class UrlShortener {
  private static final String LONGURL = "longUrl";
  private static final String BASEURL = "https://www.googleapis.com/urlshortener/v1/url";
  
  private final String longUrl;
  
  public UrlShortener(String longUrl) {
    this.longUrl = longUrl;
  }

  public String shorten() throws Exception {

    JSONObject jsonObj = new JSONObject();

    jsonObj.put(LONGURL, longUrl);

    URL url = new URL(BASEURL);
    URLConnection urlConnection = url.openConnection();

    urlConnection.setDoInput(true);
    urlConnection.setDoOutput(true);
    urlConnection.setUseCaches(false);
    urlConnection.setRequestProperty("Content-Type", "application/json");

    PrintWriter printWriter = new PrintWriter(urlConnection.getOutputStream());
    printWriter.println(jsonObj.toString());
    printWriter.flush();

    StringWriter jsonStringWriter = new StringWriter();

    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), Charset.forName("UTF-8")), 16 * 1024);
    // Lines are joined with no separator; JSON treats line breaks only as whitespace, so parsing
    // is unaffected.
    String s = bufferedReader.readLine();
    while (s != null) {
      jsonStringWriter.write(s);
      s = bufferedReader.readLine();
    }

    bufferedReader.close();
    printWriter.close();

    JSONObject json = new JSONObject(jsonStringWriter.toString());

    // getString throws when the reply has no id, so a reply without an id ends in an exception,
    // never a null result.
    return json.getString("id");
  }
}
