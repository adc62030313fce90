/*
 * Hosts a fullscreen TV web app from bundled assets in a WebView and gives it a JavaScript bridge
 * that plays media natively. The bridge posts UI work to the main thread. Fullscreen playback
 * launches NativePlayerActivity with the JSON payload. Previews build an ExoPlayer inside an
 * overlay sized from page coordinates, and on error they fall back through a list of URLs. D-pad,
 * enter and back keys become calls to page-defined JavaScript functions instead of native focus
 * moves. Every path that leaves the page or the foreground calls stopPreviewInternal first, so at
 * most one preview player exists at a time.
 */
package com.rennozo.spark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private WebView webView;
  private FrameLayout previewLayer;
  private FrameLayout root;
  /**
   * The current preview player. It is null whenever no preview is running, and
   * playPreviewCandidate checks for that before using it.
   */
  private ExoPlayer previewPlayer;
  /**
   * Candidate stream URLs for the current preview, tried in order and rebuilt on each startPreview
   * call.
   */
  private ArrayList<String> previewUrls = new ArrayList<String>();
  /**
   * Index into previewUrls of the candidate now loading; the error listener reads it to pick the
   * next one.
   */
  private int previewIndex = 0;

  @SuppressWarnings("deprecation")
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setContentView, because window features cannot be requested once content is
    // set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

  // Hides the status and navigation bars; the sticky immersive flag lets a swipe reveal them
  // briefly before they hide again.
  getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_FULLSCREEN
  );

    root = new FrameLayout(this);
    webView = new WebView(this);
    root.setBackgroundColor(Color.BLACK);
    webView.setBackgroundColor(Color.BLACK);

    // Preview fica cortado dentro de retângulo, sem ocupar tela inteira.
    previewLayer = new FrameLayout(this);
previewLayer.setVisibility(View.GONE);
// Fundamental: quando INVISIBLE/VISIBLE, nunca pode capturar D-pad do WebView.
previewLayer.setClickable(false);
previewLayer.setFocusable(false);

    root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Added after the WebView so the preview overlay draws on top of the page; startPreview
    // replaces these full-size params with the preview rectangle.
    root.addView(previewLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);

    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(true);

  // Pages loaded from file URLs cannot read other origins, and HTTPS pages never load HTTP
  // subresources.
  s.setAllowUniversalAccessFromFileURLs(false);
  s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

s.setLoadWithOverviewMode(true);
s.setUseWideViewPort(true);
s.setSupportZoom(false);
s.setBuiltInZoomControls(false);
s.setDisplayZoomControls(false);
s.setTextZoom(100);
    s.setJavaScriptCanOpenWindowsAutomatically(true);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    try { s.setUserAgentString(s.getUserAgentString() + " PH3IP DIAMOND/4.0.1 TVMobile"); } catch (Exception ignored) {}
    webView.setWebViewClient(new WebViewClient() {
      @Override
public boolean shouldOverrideUrlLoading(WebView view, String url) {
  // A null URL is left to the WebView. Any URL outside the bundled asset folder is dropped by
  // returning true without loading it, and asset URLs are loaded explicitly.
  if (url == null) return false;
  if (!url.startsWith("file:///android_asset/")) return true;
  view.loadUrl(url);
  return true;
}
    });
    webView.setWebChromeClient(new WebChromeClient() {
      // Returning true marks console messages as handled, so page logs are not written to the
      // system log.
      public boolean onConsoleMessage(ConsoleMessage cm) { return true; }
    });
    // Page script sees this object as window.NativeBridge, and its methods run on a WebView
    // background thread, not the UI thread.
    webView.addJavascriptInterface(new NativeBridge(), "NativeBridge");
webView.setFocusable(true);
webView.setFocusableInTouchMode(true);
// Neither previewLayer nor its PlayerView can take focus, so key focus stays on the WebView.
webView.requestFocus();
    webView.loadUrl("file:///android_asset/webapp/index.html");
  }

  /**
   * Methods reachable from page JavaScript. Void methods that touch views or activities post a
   * Runnable to the UI thread and return at once. The String-returning ones run on the calling
   * bridge thread and block page script until they return.
   */
  public class NativeBridge {
    @JavascriptInterface public void playFullscreen(final String json) {
      runOnUiThread(new Runnable() { public void run() {
        // Stops the preview before launching the player so two players never run together; request
        // code 343 must match the check in onActivityResult.
        stopPreviewInternal();
        Intent i = new Intent(MainActivity.this, NativePlayerActivity.class);
        i.putExtra("payload", json);
        startActivityForResult(i, 343);
      }});
    }

    @JavascriptInterface public void playPreview(final String json) {
      runOnUiThread(new Runnable() { public void run() {
        startPreview(json);
      }});
    }

    @JavascriptInterface public void stopPreview() {
      runOnUiThread(new Runnable() { public void run() { stopPreviewInternal(); }});
    }

    @JavascriptInterface public void finishApp() {
      runOnUiThread(new Runnable() { public void run() { finish(); }});
    }

    @JavascriptInterface public String getDeviceCode() {
      try {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Example: ANDROID_ID 9f3ab27c4d10e5aa is uppercased, stripped of non-alphanumerics and
        // cut to eight characters, giving RENNOZO-9F3AB27C. An absent ID gives RENNOZO-000000, and
        // any exception gives RENNOZO-DEVICE.
        if (id == null || id.length() == 0) id = "000000";
        return "RENNOZO-" + id.toUpperCase().replaceAll("[^A-Z0-9]", "").substring(0, Math.min(8, id.length()));
      } catch (Exception e) { return "RENNOZO-DEVICE"; }
    }

    @JavascriptInterface public void copyText(String value) {
      try {
        android.content.ClipboardManager cb = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // A null value is copied as an empty string, and clipboard errors are swallowed.
        if (cb != null) cb.setPrimaryClip(android.content.ClipData.newPlainText("PH3IP DIAMOND", value == null ? "" : value));
      } catch (Exception ignored) {}
    }

    /**
     * Synchronous GET for page script. It blocks the bridge thread for up to 12 s to connect plus
     * 12 s per read, and returns the body as one string.
     */
    @JavascriptInterface public String httpGet(final String endpoint) {
      java.net.HttpURLConnection conn = null; java.io.BufferedReader br = null;
      try {
        // A blank endpoint returns an empty string without connecting; the same empty string also
        // signals any failure below, so callers cannot tell the two apart.
        if (endpoint == null || endpoint.trim().length() == 0) return "";
        conn = (java.net.HttpURLConnection) new URL(endpoint).openConnection();
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Accept", "application/json,text/plain,*/*");
        conn.setConnectTimeout(12000); conn.setReadTimeout(12000);
        conn.setRequestProperty("User-Agent", "PH3IP DIAMOND/4.0.1 TVMobileApi");
        // getInputStream throws for HTTP error statuses, and the catch turns that into an empty
        // result.
        br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder(); String line;
        while ((line = br.readLine()) != null) sb.append(line);
        return sb.toString();
      } catch (Exception ignored) { return ""; }
      finally { try { if (br != null) br.close(); } catch (Exception ignored) {} try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {} }
    }

    @JavascriptInterface public void confirmExit() {
      // Building a dialog needs the UI thread, which is why this is posted.
      runOnUiThread(new ExitRunnable(MainActivity.this));
    }
  }

  /**
   * Payload fields are urls (the candidate list), x, y, w and h (the rectangle in page units), and
   * vw, vh and dpr (the page viewport and pixel ratio). Parse or layout errors abort silently and
   * keep whatever state was reached.
   */
  private void startPreview(String json){
    try {
      JSONObject o = new JSONObject(json);
      JSONArray urls = o.optJSONArray("urls");
      previewUrls.clear();
      if (urls != null) {
        for (int idx = 0; idx < urls.length(); idx++) {
          String url = urls.optString(idx, "");
          // Blank entries and repeats are skipped, and first-seen order is kept.
          if (url.length() > 0 && !previewUrls.contains(url)) previewUrls.add(url);
        }
      }
      // With no usable URL this returns before stopping the current player, so any running preview
      // is left alone.
      if (previewUrls.isEmpty()) return;
double vw = o.optDouble("vw", 0);
double vh = o.optDouble("vh", 0);
double dpr = o.optDouble("dpr", 1);
// O payload do preview pode vir em escala diferente da WebView atual.
// Converte vw/vh/dpr para pixels reais antes de posicionar o ExoPlayer.
double sx = vw > 0 ? (root.getWidth()/vw) : Math.max(1, dpr);
double sy = vh > 0 ? (root.getHeight()/vh) : sx;
int x = Math.max(0, (int)Math.round(o.optDouble("x",0)*sx));
int y = Math.max(0, (int)Math.round(o.optDouble("y",0)*sy));
// A missing w or h defaults to a third of the root size, which is still multiplied by the scale;
// floors of 120 and 80 pixels keep the box visible.
int w = Math.max(120, (int)Math.round(o.optDouble("w",root.getWidth()/3.0)*sx));
int h = Math.max(80, (int)Math.round(o.optDouble("h",root.getHeight()/3.0)*sy));
// Mantém preview sempre dentro do retângulo real da tela.
if (x + w > root.getWidth()) w = Math.max(120, root.getWidth() - x);
if (y + h > root.getHeight()) h = Math.max(80, root.getHeight() - y);
      // Releases the previous player before the new one is built; this also resets previewLayer's
      // params, which are set again further down.
      stopPreviewInternal();
      previewIndex = 0;

      PlayerView pv = new PlayerView(this);
      pv.setUseController(false);
      pv.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
      // Not focusable or clickable, so the player view cannot take D-pad focus from the WebView.
      pv.setFocusable(false);
      pv.setClickable(false);
      // An HTTP data source with a fixed user agent that follows redirects between http and https.
      previewPlayer = new ExoPlayer.Builder(MainActivity.this)
.setMediaSourceFactory(new DefaultMediaSourceFactory(
      new DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Linux; Android TV) rennoZoSpark/3.5.2")
        .setAllowCrossProtocolRedirects(true)
    ))
        .build();
      pv.setPlayer(previewPlayer);
      previewPlayer.setVolume(1f);
      // On any playback error the listener moves to the next URL; past the last one
      // playPreviewCandidate returns and the overlay is left as it is.
      previewPlayer.addListener(new Player.Listener() {
        @Override
public void onPlayerError(PlaybackException error) {
          // Tenta a próxima variante.
          playPreviewCandidate(previewIndex + 1);
        }
      });

      // Margins place the overlay inside root, a FrameLayout, so they count in pixels from its
      // top-left corner.
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
      lp.leftMargin = x; lp.topMargin = y;
      previewLayer.setLayoutParams(lp);
      // Não pinta fundo opaco. A WebView continua visível ao redor; o ExoPlayer desenha apenas no retângulo final do preview.
previewLayer.setClipChildren(true);
previewLayer.setClipToPadding(true);
previewLayer.removeAllViews();
      previewLayer.addView(pv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      previewLayer.setVisibility(View.VISIBLE);
// Raises the overlay above the WebView in root's child order.
previewLayer.bringToFront();

      playPreviewCandidate(0);
    } catch (Exception ignored) {}
  }

  /**
   * Loads one candidate into the shared player. An out-of-range index ends the fallback chain
   * silently, and a synchronous failure recurses to the next index, at most previewUrls.size()
   * calls deep.
   */
  private void playPreviewCandidate(int index) {
    if (previewPlayer == null) return;
    if (index < 0 || index >= previewUrls.size()) return;
    // Recorded before loading, so an asynchronous error from this item advances from the right
    // position.
    previewIndex = index;
    try {
      MediaItem item = MediaItem.fromUri(previewUrls.get(index));
      previewPlayer.setMediaItem(item);
      previewPlayer.prepare();
      previewPlayer.play();
    } catch (Exception e) {
      playPreviewCandidate(index + 1);
    }
  }

  /**
   * Tears the preview down and works even when no player exists, leaving previewLayer hidden,
   * empty and full-size. It is called before fullscreen playback, on back, on pause and on
   * destroy.
   */
  private void stopPreviewInternal(){
    try { if (previewPlayer != null) { previewPlayer.stop(); previewPlayer.release(); } } catch (Exception ignored) {}
    // Cleared even if stop or release threw, so later calls never reuse a released player.
    previewPlayer = null;
    if (previewLayer != null) { previewLayer.removeAllViews(); previewLayer.setVisibility(View.GONE);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      previewLayer.setLayoutParams(lp);
    }
  }

  /**
   * Forwards a key name to window.rennozoKey only when the page defines it; the names come only
   * from the fixed literals in onKeyDown.
   */
  private void sendJsKey(String key) {
    if (webView == null) return;
    String js = "window.rennozoKey && window.rennozoKey('" + key + "');";
    webView.evaluateJavascript(js, null);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Auto-repeat events for any held key are consumed, so holding a direction sends one move.
    if (event.getRepeatCount() > 0) {
      return true;
    }
    // D-pad and enter keys go to page script instead of native focus handling, and every other key
    // falls through to the default handling.
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP: sendJsKey("ArrowUp"); return true;
      case KeyEvent.KEYCODE_DPAD_DOWN: sendJsKey("ArrowDown"); return true;
      case KeyEvent.KEYCODE_DPAD_LEFT: sendJsKey("ArrowLeft"); return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT: sendJsKey("ArrowRight"); return true;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
        sendJsKey("Enter");
        return true;
      case KeyEvent.KEYCODE_BACK:
        // Back closes any preview, then steps back through WebView history; with no history left
        // it asks the page through window.rennozoBack.
        stopPreviewInternal();
        if (webView != null && webView.canGoBack()) {
          webView.goBack();
        } else {
          webView.evaluateJavascript("window.rennozoBack && window.rennozoBack();", null);
        }
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 343 is the request code from playFullscreen; a "channels" action returned by the player
    // makes the page navigate to its live section.
    if (requestCode == 343 && resultCode == RESULT_OK && data != null) {
      String action = data.getStringExtra("action");
      if ("channels".equals(action) && webView != null) {
        webView.evaluateJavascript("window.nav && window.nav('live');", null);
      }
    }
  }

  @Override public void onBackPressed() {
    // Same back behavior as the KEYCODE_BACK branch of onKeyDown.
    stopPreviewInternal();
    if (webView != null && webView.canGoBack()) { webView.goBack(); return; }
    webView.evaluateJavascript("window.rennozoBack && window.rennozoBack();", null);
  }
  /**
   * Preview playback stops whenever the activity leaves the foreground, including while
   * NativePlayerActivity is shown.
   */
  @Override protected void onPause(){ super.onPause(); stopPreviewInternal(); }
  @Override protected void onDestroy(){ stopPreviewInternal(); super.onDestroy(); }

  public void showExitDialog() {
    // No dialog is built once the activity is finishing.
    if (isFinishing()) return;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Sair do aplicativo");
    builder.setMessage("Deseja sair do aplicativo?");
    // The dialog cannot be cancelled, so only its two buttons close it.
    builder.setCancelable(false);
    builder.setPositiveButton("SIM", new ExitPositiveListener(MainActivity.this));
    builder.setNegativeButton("NÃO", new ExitNegativeListener());
    builder.show();
  }
}
