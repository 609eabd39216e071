/*
 * Takes the LoginRequest parked by whoever sent the user here, or makes a fresh one. On the button
 * it checks the two fields before passing them to the request's signIn. The callback shows the
 * spinner while the request holds its progress, and closes the screen with RESULT_OK once a user
 * name comes back.
 */
package me.belratro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.georgiy.hardon.R;

import me.belratro.callback.ProgressCallback;
import me.belratro.request.LoginRequest;

/**
 * Signs in with a login and a password, for the request that was parked to wait for it.
 */
public class LoginActivity extends Activity {
    private LoginRequest request;
    private EditText login;
    private EditText password;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_login);
        request = LoginRequest.takePendingLogin();
        if (request == null)
            request = new LoginRequest();
        login = (EditText) findViewById(R.id.login);
        password = (EditText) findViewById(R.id.password);
        progress = findViewById(R.id.progress);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        for (EditText field : new EditText[]{login, password}) {
            // Stops at the first empty field, so the login is flagged before the password and only
            // one error shows at a time.
            if (field.getText().toString().isEmpty()) {
                field.setError(getString(R.string.empty_field));
                return;
            }
        }
        // The activity is passed along with the callback. onFirstRetain and onLastRelease come in
        // pairs, so the progress view stays visible from the first retain to the last release.
        request.signIn(login.getText().toString(), password.getText().toString(), this, new ProgressCallback<String>() {
            @Override
            public void onResult(String userName) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onFirstRetain() {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onLastRelease() {
                progress.setVisibility(View.GONE);
            }
        });
    }
}
