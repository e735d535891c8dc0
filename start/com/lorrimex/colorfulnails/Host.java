package com.lorrimex.colorfulnails;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.lorrimex.colorfulnails.platform.ContextHandler;
import com.lorrimex.colorfulnails.platform.service.ContextService;
import com.lorrimex.colorfulnails.platform.service.IContextService;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import picserver.PictureServer;

/**
 * The host's part of running the app under Robolectric: the picture-server stand-in on this
 * machine, ContextService created and its own binder handed to bindService, and the sounds made
 * known to Robolectric's MediaPlayer.
 */
public final class Host {

    public static HttpServer server;
    public static ContextService service;
    public static IContextService binder;

    public static void prepare() throws IOException {
        // start gives null when the port is already served, leaving server null so a later call
        // tries again.
        if (server == null)
            server = PictureServer.start(Properties.SERVER_HOST);
        // Robolectric's MediaPlayer fails on a data source it has no MediaInfo for. Every sound
        // here gets 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ContextService.class).create().get();
        binder = (IContextService) service.onBind(null);
        // Activities binding to ContextService get this same service's binder, not a second
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ContextService.class), binder.asBinder());
    }

    /**
     * Another user logs in through the service and shares the pictures; the service's session is
     * then forgotten, so that the gallery's next start logs in as a new user. Gives that user's id.
     */
    public static String anotherUserShares(Bitmap... pictures) {
        ContextHandler other = service.getContextHandler();
        other.loginAutomatically();
        for (Bitmap picture : pictures)
            other.uploadPic(picture);
        // Forgetting user_id makes the next automatic login create a new user.
        service.getFrameworkDatabase().setOption("user_id", null);
        return other.getCurrentUserId();
    }

    public static Bitmap picture(int width, int height) {
        Bitmap hand = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.hand_loading);
        return Bitmap.createScaledBitmap(hand, width, height, true);
    }

    /** Runs the main looper, while the app's threads work, until done holds (10 s at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 20 ms sleep give the 10 s limit, not counting the time spent idling.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("the app did not get there in 10 s");
    }
}
