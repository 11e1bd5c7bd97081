/*
 * Drives MainActivity through the stub messenger the way the Dart side would. Each test launches
 * the activity from the package's launcher intent, calls methods on the ms_tool channel, and
 * listens on flutter_key_event. Method replies and key events are appended to the one answers list
 * in arrival order, so a test either compares the whole list or takes answers one at a time
 * through backgroundImage. The static keyEventSink is cleared before every launch, because a new
 * activity does not reset a static field left set by an earlier test.
 */
package com.dorsarel.moshu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.KeyEvent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Shared by the method Result and the event sink; a success(null) is kept as a null element,
     * which is how tests count replies that carry no value.
     */
    private final List<Object> answers = new ArrayList<>();
    private Intent launch;
    private MainActivity activity;
    private BinaryMessenger dart;
    /**
     * Only success and notImplemented are recorded, since the stub Result declares no error
     * method.
     */
    private final MethodChannel.Result reply = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
            answers.add(result);
        }

        @Override
        public void notImplemented() {
            answers.add("notImplemented");
        }
    };

    /** A device with no built-in wallpaper. */
    @Implements(WallpaperManager.class)
    public static class NoBuiltInWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getBuiltInDrawable() {
            return null;
        }
    }

    @Before
    public void launch() {
        MainActivity.keyEventSink = null;
        // The intent is resolved from the manifest's launcher entry, not built for MainActivity
        // directly, so the first test can check which activity that entry names.
        launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // setup() runs create through resume; invokeMethod and listen look up handlers at once, so
        // the channels must be set by the time setup() returns.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * Exactly one answer per call is required, so a reply sent twice or not at all fails here, and
     * removing it leaves answers empty for the next call.
     */
    private Object backgroundImage() {
        dart.invokeMethod("ms_tool", "getBackgroundImage", null, reply);
        assertEquals(1, answers.size());
        return answers.remove(0);
    }

    private boolean press(int keyCode) {
        // Only ACTION_DOWN is sent; the return value tells whether the activity consumed the key.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void startsFromTheLauncherWithBothChannelsSet() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The listen call itself proves the event channel has a handler, since the stub throws on
        // a channel without one. The single-element list then shows that the unknown method
        // answered notImplemented and that listening emitted nothing at once.
        dart.invokeMethod("ms_tool", "unknown", null, reply);
        dart.listen("flutter_key_event", null, answers::add);
        assertEquals(Collections.singletonList("notImplemented"), answers);
    }

    @Test
    public void callDialsTheNumberOnSimSlotOne() {
        dart.invokeMethod("ms_tool", "call", Collections.singletonMap("phoneNumber", "*21#"), reply);
        Intent call = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number '*21#' reads back as tel:*21%23: the '#' is escaped, since unescaped it would
        // start a URI fragment, while '*' stays as is.
        assertEquals("tel:*21%23", call.getDataString());
        // Exactly FLAG_ACTIVITY_NEW_TASK, with no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, call.getFlags());
        assertEquals(13, call.getExtras().size());
        for (String key : call.getExtras().keySet()) {
            // Each of the 13 extras must be an int equal to 1; the key is passed as the failure
            // message so a wrong extra is named.
            assertEquals(key, 1, call.getIntExtra(key, 0));
        }

        // An empty number starts no activity but still replies, so there is one null answer for
        // each of the two calls.
        dart.invokeMethod("ms_tool", "call", Collections.singletonMap("phoneNumber", ""), reply);
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals(Arrays.asList(null, null), answers);
    }

    @Test
    public void shakeVibratesForTheGivenMilliseconds() {
        dart.invokeMethod("ms_tool", "shake", Collections.singletonMap("ms", 250), reply);
        // Robolectric's vibrator shadow records the last duration, which must be the 'ms' argument
        // unchanged.
        assertEquals(250, shadowOf((Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(Collections.singletonList(null), answers);
    }

    @Test
    public void backgroundImageWithNoLockWallpaperIsTheBuiltInAsPng() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] png = (byte[]) backgroundImage();
        // The first four bytes of the PNG signature, from the built-in wallpaper, since no lock
        // wallpaper was set.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    public void backgroundImageIsTheLockWallpaperAsJpegOnlyWithStoragePermission() throws IOException {
        // A lock-screen bitmap set with no crop hint; without the storage permission the answer is
        // still null.
        WallpaperManager.getInstance(application).setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null, true, WallpaperManager.FLAG_LOCK);
        assertNull(backgroundImage());

        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] jpeg = (byte[]) backgroundImage();
        // The JPEG start marker: with the permission granted, the lock wallpaper wins over the
        // built-in one.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
    }

    @Test
    @Config(shadows = NoBuiltInWallpaper.class)
    public void backgroundImageIsNullWithNeitherWallpaper() {
        // The permission is granted, so the null comes from having neither wallpaper and not from
        // a denied read.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNull(backgroundImage());
    }

    @Test
    public void volumeKeysGoToTheListenerAndAreConsumed() {
        // The key is consumed even before anyone listens, and the list below shows this first
        // press was not kept for a later listener.
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        dart.listen("flutter_key_event", null, answers::add);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        // Events arrive as the key codes' constant names, in press order.
        assertEquals(Arrays.asList("KEYCODE_VOLUME_DOWN", "KEYCODE_VOLUME_UP"), answers);
        // Other keys are not consumed.
        assertFalse(press(KeyEvent.KEYCODE_A));
    }
}
