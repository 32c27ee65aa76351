/*
 * Plays one movie chosen by its stream_id and extension extras, building the stream URL from the
 * saved account. The matching MovieModel is looked up in Realm. Its resume_position sets the start
 * point and is written back on every onPause.
 */
package com.fenvozo.livestore.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvozo.livestore.helper.GetSharedInfo;
import com.fenvozo.livestore.helper.PreferenceHelper;
import com.fenvozo.livestore.helper.RealmController;
import com.fenvozo.livestore.models.MovieModel;

import io.realm.Realm;

/** Player de filmes: continua de onde o usuário parou e guarda a posição ao pausar */
public class MoviePlayerActivity extends AppCompatActivity {

    private VideoView videoView;
    private MovieModel movie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        String streamId = getIntent().getStringExtra("stream_id");
        String extension = getIntent().getStringExtra("extension");
        // Without an extension extra the URL ends in .mp4.
        if (extension == null) extension = "mp4";
        PreferenceHelper prefs = new PreferenceHelper(this);
        videoView.setVideoURI(Uri.parse(GetSharedInfo.getMovieUrl(prefs.getSharedPreferenceServerUrl(),
                prefs.getSharedPreferenceUsername(), prefs.getSharedPreferencePassword(), streamId, extension)));
        movie = RealmController.with().realm.where(MovieModel.class).equalTo("stream_id", streamId).findFirst();
        // resume_position holds milliseconds from getCurrentPosition, cast to int for seekTo; a
        // value of 0 starts at the beginning.
        if (movie != null) videoView.seekTo((int) movie.getResume_position());
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without a stored row there is nothing to update.
        if (movie == null) return;
        Realm realm = RealmController.with().realm;
        // The row is a managed Realm object, so changing it needs an open transaction. After the
        // commit, a value above 0 puts the movie in RealmController's resume list.
        realm.beginTransaction();
        movie.setResume_position(videoView.getCurrentPosition());
        realm.commitTransaction();
    }
}
