package com.teltetro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.android.volley.*;
import com.android.volley.toolbox.*;
import java.net.*;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class H4TmpTlsTest {
  @Test public void volley() throws Exception {
    StubServer.Settings st = new StubServer.Settings(); st.port = 8443; StubServer s = StubServer.start(st);
    try {
      StubServer.trustStubCertificate();
      CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
      CookieHandler.setDefault(cm);
      RequestQueue q = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
      AtomicReference<Object> r = new AtomicReference<>();
      AtomicReference<Object> r2 = new AtomicReference<>();
      q.add(new StringRequest(Request.Method.GET, "https://localhost:8443/core/standalone/session_active.php", x -> r.set(x), e -> r.set(e)));
      long end = System.nanoTime() + 20_000_000_000L;
      while (r.get() == null && System.nanoTime() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
      System.out.println("H4 provider " + javax.net.ssl.SSLContext.getDefault().getProvider() + " session: " + r.get() + " cookies=" + cm.getCookieStore().getCookies());
      q.add(new JsonObjectRequest("https://localhost:8443/ws/teltetro/services/mobile/json/program?first=0&size=1&now=-1&include=CONF&channelId=1", null, x -> r2.set(x), e -> r2.set(e)));
      end = System.nanoTime() + 20_000_000_000L;
      while (r2.get() == null && System.nanoTime() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
      System.out.println("H4 program: " + String.valueOf(r2.get()).substring(0, Math.min(200, String.valueOf(r2.get()).length())));
      Assert.assertTrue(r2.get() instanceof org.json.JSONObject);
    } finally { s.stop(); }
  }
}
