/*
 * Plays sound assets when the stored sound setting is on, and binds a TextView that shows and
 * toggles that setting. An unset setting reads as false, so sound stays off until it is first
 * turned on.
 */
package com.telrelia.treeofwords.util;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.telrelia.treeofwords.MyApplication;
import com.telrelia.treeofwords.R;

public class SoundUtils {

    private static boolean isSoundOn() {
        return SharedPreferenceUtil.readBoolean(MyApplication.getStaticContext(), Constant.SOUND_KEY);
    }

    /**
     * Plays an asset when sound is on.
     */
    public static void play(String assetName) {
        if (!isSoundOn()) {
            return;
        }
        try {
            AssetFileDescriptor descriptor = MyApplication.getStaticContext().getAssets().openFd(assetName);
            // A new player for each call lets sounds overlap, and each player releases itself on
            // completion.
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // The descriptor is closed as soon as setDataSource has been given its file.
            descriptor.close();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            // prepare runs synchronously on the calling thread. A missing asset or a playback
            // error is logged and the sound is skipped.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception ex) {
            Util.logError(ex);
        }
    }

    /**
     * Shows whether sound is on; a click toggles it and stores the choice.
     */
    public static void initTextView(final TextView textView) {
        textView.setText(isSoundOn() ? R.string.sound_on : R.string.sound_off);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferenceUtil.saveBoolean(MyApplication.getStaticContext(), Constant.SOUND_KEY, !isSoundOn());
                // apply updates the in-memory value at once, so this read already sees the toggled
                // setting.
                textView.setText(isSoundOn() ? R.string.sound_on : R.string.sound_off);
            }
        });
    }
}
