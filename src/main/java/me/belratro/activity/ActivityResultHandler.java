/*
 * Abstract hook receiving an activity's result code, request code and Intent.
 */
package me.belratro.activity;

import android.content.Intent;

public abstract class ActivityResultHandler {
    public abstract boolean handleActivityResult(int resultCode, int requestCode, Intent data);
}
