/*
 * Static helpers with no shared state beyond the keyword table. They cover writing and reading
 * subject text as AES-encrypted files in the app's files folder, anonymous Firebase sign-in, short
 * sound clips released on a Handler timer, and a random ad keyword. The two file methods must
 * agree on one layout: a 16-byte IV, then the cipher text, both handled by cipher with the same
 * key.
 */
package com.norvavik.corioclasses;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the screens and Cache: the encrypted subject files, sign-in, sounds and ad
 * keywords.
 */
public class Utils {

    private static final String TAG = "Utils";

    private static final String[] AD_KEYWORDS = {"education", "quiz", "school", "science", "learning"};

    /**
     * AES cipher whose key is derived from the package name. The file holds a random 16-byte IV
     * followed by the cipher text.
     */
    private static Cipher cipher(Context context, int mode, byte[] iv) throws GeneralSecurityException {
        // SHA-256 of the package name gives 32 bytes. Only the first 16 are used, so the key is
        // AES-128 and is the same on every install of this package.
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Returns the decrypted text of the file in the app's files folder, or null when it is missing
     * or unreadable.
     */
    public static String readFromEncFile(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists())
            return null;
        try {
            // Arrays.copyOf takes the first 16 bytes as the IV, and doFinal decrypts everything
            // after them. A file that is too short or cut off fails in doFinal and ends as null
            // through the catch.
            byte[] data = Files.readAllBytes(file.toPath());
            byte[] plain = cipher(context, Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16))
                    .doFinal(data, 16, data.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            Log.e(TAG, "Cannot read " + name, e);
            return null;
        }
    }

    /**
     * Encrypts the text into the named file in the app's files folder, replacing it.
     */
    public static void writeToEncFile(Context context, String name, String text) {
        byte[] iv = new byte[16];
        // A new random IV is drawn for each write and stored in front of the cipher text, where
        // readFromEncFile takes it from.
        new SecureRandom().nextBytes(iv);
        // FileOutputStream replaces any old contents, and try-with-resources closes the stream
        // even on failure. A failure is only logged, so callers cannot tell that it happened.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(iv);
            out.write(cipher(context, Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "Cannot write " + name, e);
        }
    }

    /**
     * Signs in anonymously unless a user is already signed in. The result reaches the activity
     * through its auth state listener.
     */
    public static void authenticate(Activity activity, FirebaseAuth auth) {
        if (auth.getCurrentUser() == null)
            auth.signInAnonymously();
    }

    public static void playAchievementSound(Context context, Handler handler, int ms) {
        playSound(context, handler, R.raw.achievement, ms);
    }

    public static void playFlopSound(Context context, Handler handler, int ms) {
        playSound(context, handler, R.raw.flop, ms);
    }

    /**
     * Plays the raw sound and stops it after ms milliseconds.
     */
    private static void playSound(Context context, Handler handler, int resId, int ms) {
        // MediaPlayer.create returns null when the clip cannot be prepared; then nothing plays and
        // no release is scheduled.
        final MediaPlayer player = MediaPlayer.create(context, resId);
        if (player == null)
            return;
        player.start();
        // The release runs on the caller's Handler after ms milliseconds, cutting off any longer
        // clip. Each call owns its own player.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                player.release();
            }
        }, ms);
    }

    /**
     * One keyword picked at random, for the interstitial ad request.
     */
    public static String getRandomAdString() {
        // A new Random on each call picks evenly among the five keywords.
        return AD_KEYWORDS[new Random().nextInt(AD_KEYWORDS.length)];
    }
}
