/*
 * Plays the episode list that PreferenceHelper holds, starting at the index in the position extra
 * and moving on when one ends. onCompletion advances position and calls play, which builds the
 * series stream URL for that episode.
 */
package com.fenvozo.livestore.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.models.EpisodeModel;

import java.util.List;

/** Player de episódios: toca a lista salva a partir de "position" e passa ao próximo no fim */
public class SeriesPlayerActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener {

    private VideoView videoView;
    private PreferenceHelper prefs;
    private List<EpisodeModel> episodes;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        prefs = new PreferenceHelper(this);
        episodes = prefs.getSharedPreferenceEpisodeModels();
        // play reads episodes.get(position), so the list must hold at least position + 1 entries.
        position = getIntent().getIntExtra("position", 0);
        videoView.setOnCompletionListener(this);
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With 3 episodes and position 1, the end of episode 1 plays episode 2. The end of episode
        // 2 stops playback, because 3 is not below the size.
        if (position + 1 < episodes.size()) {
            position++;
            play();
        }
    }

    private void play() {
        EpisodeModel episode = episodes.get(position);
        String extension = episode.getContainer_extension();
        // An episode with no container_extension is requested as .mp4.
        if (extension == null) extension = "mp4";
        videoView.setVideoURI(Uri.parse(GetSharedInfo.getSeriesUrl(prefs.getSharedPreferenceServerUrl(),
                prefs.getSharedPreferenceUsername(), prefs.getSharedPreferencePassword(), episode.getId(), extension)));
        videoView.start();
    }
}
