package com.rennozo.spark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativePlayerActivity extends Activity {
  private ExoPlayer player;
  private final ArrayList<String> urls = new ArrayList<String>();
  private int index = 0;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    try {
      JSONArray list = new JSONObject(getIntent().getStringExtra("payload")).optJSONArray("urls");
      for (int idx = 0; list != null && idx < list.length(); idx++) {
        String url = list.optString(idx, "");
        if (url.length() > 0 && !urls.contains(url)) urls.add(url);
      }
    } catch (Exception ignored) {}
    // Sem URL (ou payload inválido) não há o que tocar.
    if (urls.isEmpty()) { finish(); return; }

    PlayerView pv = new PlayerView(this);
    player = new ExoPlayer.Builder(this)
        .setMediaSourceFactory(new DefaultMediaSourceFactory(
            new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android TV) rennoZoSpark/3.5.2")
                .setAllowCrossProtocolRedirects(true)))
        .build();
    pv.setPlayer(player);
    player.addListener(new Player.Listener() {
      @Override public void onPlayerError(PlaybackException error) {
        // Tenta a próxima variante.
        play(index + 1);
      }
    });
    setContentView(pv);
    play(0);
  }

  private void play(int next) {
    if (next >= urls.size()) return;
    index = next;
    player.setMediaItem(MediaItem.fromUri(urls.get(next)));
    player.prepare();
    player.play();
  }

  @SuppressWarnings("deprecation")
  @Override public void onBackPressed() {
    // Volta para a lista de canais da página.
    setResult(RESULT_OK, new Intent().putExtra("action", "channels"));
    finish();
  }

  @Override protected void onDestroy() {
    if (player != null) player.release();
    super.onDestroy();
  }
}
