/*
 * Bridges the activity to Dart through two channels. Method channel "ms_tool" handles three calls:
 * it returns the lock-screen or built-in wallpaper as image bytes, places a phone call, or
 * vibrates, and it reports any other method as not implemented. Event channel "flutter_key_event"
 * streams volume-up and volume-down presses, which the activity consumes. onCreate must run before
 * dialNumber, because it sets the static application context used to start the call. The most
 * recent method-call result is kept in a static field, and sendBackgroundImage answers through
 * that field.
 */
package com.dorsarel.moshu;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.d_2;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends d_2 {
    /**
     * Overwritten by every incoming call, so it holds whichever result arrived last.
     */
    public static MethodChannel.Result resultCallback;
    MethodChannel methodChannel;

    private EventChannel keyEventChannel;
    /**
     * Stays null until Dart starts listening. onKeyDown checks for null, so presses before then
     * are dropped.
     */
    public static EventChannel.EventSink keyEventSink;
    private EventChannel.StreamHandler keyEventHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plugins are registered before the channels are created. requireNonNull fails at once if
        // no engine is attached.
        GeneratedPluginRegistrant.registerWith(Objects.requireNonNull(getFlutterEngine()));
        BinaryMessenger messenger = getFlutterEngine().getDartExecutor().getBinaryMessenger();
        methodChannel = new MethodChannel(messenger, "ms_tool");
        // dialNumber is static and starts its activity through this context.
        appContext = getApplicationContext();
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
                // Stored before dispatch because sendBackgroundImage reads the static field rather
                // than taking the result as a parameter.
                resultCallback = result;
                // Arguments are read as a string-keyed map. Only the call and shake branches use
                // them.
                Map<String, Object> arguments = methodCall.arguments();
                if ("getBackgroundImage".equals(methodCall.method)) {
                    sendBackgroundImage();
                } else if ("call".equals(methodCall.method)) {
                    String phoneNumber = arguments.get("phoneNumber").toString();
					// The slot is fixed at 1 and is passed under every SIM extra key.
					int slot = 1;
                    // Passing true selects ACTION_CALL, which places the call directly instead of
                    // opening the dialer.
                    dialNumber(phoneNumber, true, slot);
                    result.success(null);
                } else if ("shake".equals(methodCall.method)) {
                    // The value is cast to int and then widened to long by vibrate.
                    int ms = (int) arguments.get("ms");
                    vibrate(ms);
                    result.success(null);
                } else {
                    result.notImplemented();
                }
            }
        });
        // 上下键监听
        keyEventChannel = new EventChannel(messenger, "flutter_key_event");
        // The sink handed over in onListen is kept in the static field so onKeyDown can emit
        // through it.
        keyEventHandler = new EventChannel.StreamHandler() {
            @Override

            public void onListen(Object arguments, EventChannel.EventSink events) {
                keyEventSink = events;

            }

            // Cancelling does nothing, so the stored sink stays set.
            @Override
            public void onCancel(Object arguments) {
            }

        };
        keyEventChannel.setStreamHandler(keyEventHandler);
    }

    private static Context appContext;

    // 拨打电话
    public static void dialNumber(String phoneNumber, boolean isCall, int simSlot) {
        // A null or empty number returns without starting anything.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return;
        }
        Intent intent = new Intent(isCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
        // In a URI, '#' would start the fragment and cut off the number. For example, *123#
        // becomes tel:*123%23.
        intent.setData(Uri.parse("tel:" + phoneNumber.replaceAll("#", "%23")));
        // Required because the activity is started from the application context rather than from
        // an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same slot value is attached under many extra keys. A receiver reads only the keys it
        // knows and ignores the rest.
        intent.putExtra("subscription", simSlot);
        intent.putExtra("Subscription", simSlot);
        intent.putExtra("com.android.phone.extra.slot", simSlot);
        intent.putExtra("phone", simSlot);
        intent.putExtra("com.android.phone.DialingMode", simSlot);
        intent.putExtra("simId", simSlot);
        intent.putExtra("phone_type", simSlot);
        intent.putExtra("simSlot", simSlot);
        intent.putExtra("sim_slot", simSlot);
        intent.putExtra("slot", simSlot);
        intent.putExtra("slot_id", simSlot);
        intent.putExtra("slotIdx", simSlot);
        intent.putExtra("extra_asus_dial_use_dualsim", simSlot);
        appContext.startActivity(intent);
    }

    /*
     * Drawable 转 byte[]
     * */
    public static byte[] drawableToBytes(Drawable drawable) {
        // The bitmap uses the drawable's intrinsic size. ARGB_8888 keeps alpha for non-opaque
        // drawables, and RGB_565 uses 2 bytes per pixel instead of 4 for opaque ones.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before drawing, because draw paints only within them.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the drawable's pixels are kept exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return outputStream.toByteArray();
    }

    //获取背景图片
    public void sendBackgroundImage() {
        // Every path calls success once, sending bytes or null.
        WallpaperManager manager = WallpaperManager.getInstance(this);
        // Below API 24, getWallpaperFile is unavailable, so older versions go straight to the null
        // reply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ParcelFileDescriptor pfd;
            // Without read permission for external storage, the reply is null.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                resultCallback.success(null);
                return;
            }
            // Returns null when no lock wallpaper file exists; that case falls through to the
            // built-in drawable.
            pfd = manager.getWallpaperFile(WallpaperManager.FLAG_LOCK);
            Log.e("权限3", "有锁频壁纸1");
            if (pfd != null) {

                // Decoding runs before the descriptor is closed. A failure to close is ignored.
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                try {
                    pfd.close();
                } catch (IOException ignored) {
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The lock-screen file is re-encoded as JPEG at quality 100. The built-in drawable
                // is sent as PNG.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] bytes = baos.toByteArray();
                resultCallback.success(bytes);
                return;
            }
            // With no lock-screen file, the built-in drawable, when present, is sent as PNG.
            Drawable builtInDrawable = manager.getBuiltInDrawable();
            if (builtInDrawable != null) {
                Log.e("权限2", "有锁频壁纸0");
                byte[] bytes = drawableToBytes(builtInDrawable);
                resultCallback.success(bytes);
                return;
            }
        }
        // Reached on API levels below 24, or when there is neither a lock-screen file nor a
        // built-in drawable.
        resultCallback.success(null);
    }

    public void vibrate(long milliseconds) {
        // Vibrates once for the given duration using the system vibrator service.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the volume keys, so the system volume does not change. Every
        // other key goes to the superclass.
        Log.e("音量按键", "----------监听到" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Log.e("音量按键", "----------2:" + (keyEventSink != null));
            if (keyEventSink != null) {
                keyEventSink.success("KEYCODE_VOLUME_DOWN");

            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Log.e("音量按键", "----------3:" + (keyEventSink != null));
            if (keyEventSink != null) {
                keyEventSink.success("KEYCODE_VOLUME_UP");
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
