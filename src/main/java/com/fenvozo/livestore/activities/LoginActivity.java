/*
 * Collects server, username and password, saves them and hands over to the splash, which does the
 * actual login check against the server.
 */
package com.fenvozo.livestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvozo.livestore.MainActivity;
import com.fenvozo.livestore.R;
import com.fenvozo.livestore.helper.PreferenceHelper;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String server = text(R.id.et_server);
        String username = text(R.id.et_username);
        String password = text(R.id.et_password);
        // Fields are trimmed first, so one holding only spaces counts as empty; then nothing is
        // saved and the screen stays.
        if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.fill_all, Toast.LENGTH_SHORT).show();
            return;
        }
        PreferenceHelper prefs = new PreferenceHelper(this);
        prefs.setSharedPreferenceServerUrl(server);
        prefs.setSharedPreferenceUsername(username);
        prefs.setSharedPreferencePassword(password);
        // No check happens here; MainActivity finds the saved username and tries the server,
        // returning to this screen if that fails.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
