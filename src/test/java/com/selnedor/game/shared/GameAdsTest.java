/*
 * Builds the launcher activity under Robolectric with the AdColony and Audience Network
 * inventories stocked. It then drives the main looper and the GL thread's looper by hand and
 * checks what reaches the log tagged game, where the native calls appear. A local HTTP server,
 * started once per class, serves generated PNGs so the native ad's icon and cover downloads really
 * happen. The inventories are static maps shared by all tests, so each test restocks them before
 * launch.
 */
package com.selnedor.game.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.adcolony.sdk.a_2;
import com.adcolony.sdk.k;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.selnedor.game.ads.AdColonySDKSupport;
import com.selnedor.game.ads.FacebookAdSDKSupport;
import com.selnedor.game.ads.NativeAdInfo;
import com.selnedor.submarine.SubmarineActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Runs the launcher activity with the ad stand-ins' inventory set; {@link #start()} is the app's
 * start, and prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class GameAdsTest {
    /**
     * Base URL of the image server, ending in a slash; set once in serveImages.
     */
    private static String images;
    private GameActivityBase activity;
    private AdColonySDKSupport adColony;
    private FacebookAdSDKSupport facebook;

    /** Serves a PNG of W by H pixels at /WxH, and 404 for anything else. */
    @BeforeClass
    public static void serveImages() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Example: /1200x628 splits into 1200 and 628. /missing gives one part, so nothing is
            // written and a 404 goes out.
            String[] size = exchange.getRequestURI().getPath().substring(1).split("x");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (size.length == 2) {
                ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                        BufferedImage.TYPE_INT_RGB), "png", png);
            }
            // A length of -1 tells HttpServer there is no body; the 404 makes the app's download
            // fail.
            exchange.sendResponseHeaders(png.size() > 0 ? 200 : 404, png.size() > 0 ? png.size() : -1);
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        images = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Before
    public void stockInventory() {
        ShadowLog.stream = System.out;
        // Clearing first keeps one test's changes from reaching the next.
        a_2.INVENTORY.clear();
        // A null value keeps the zone fillable but without a reward, unlike a zone that is absent.
        a_2.INVENTORY.put("zone_interstitial", null);
        // Rewards of 10, 20 and 1 belong to placements 0, 1 and 2. true marks the view as earned.
        a_2.INVENTORY.put("zone_rewarded", new k(10, true));
        a_2.INVENTORY.put("zone_double_coins", new k(20, true));
        a_2.INVENTORY.put("zone_continue_game", new k(1, true));
        // A landscape cover. Tests that need another cover restock before launch, which replaces
        // this entry.
        stockNativeAd("1200x628", 1200, 628);
    }

    /**
     * The icon is always a 64x64 image from the server; only the cover varies.
     */
    private static void stockNativeAd(String cover, int width, int height) {
        NativeAd.INVENTORY.put("placement_native", new NativeAd(
                new NativeAd.Image(images + "64x64", 64, 64), new NativeAd.Image(images + cover, width, height),
                "Dive", "Deeper", "Explore the sea", "Play", "Friends play"));
    }

    private void launch() {
        // setup runs create, start and resume, so onCreate has built both supports and both have
        // already requested ads.
        activity = Robolectric.buildActivity(SubmarineActivity.class).setup().get();
        adColony = activity.adColonySDKSupport;
        facebook = activity.facebookAdSDKSupport;
        // Idling delivers what the ad SDKs posted to the main looper during setup.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleGl(long millis) {
        // Runs GL-thread tasks that fall due within millis of the looper's current time, so
        // delayed posts can be checked at exact boundaries.
        shadowOf(activity.glThread.getLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the native ad is ready and its images are in, for up to 10 s. */
    private boolean nativeAdReady() throws InterruptedException {
        // Sleeping lets the HTTP downloads progress on their own threads, and each idle delivers
        // whatever they posted back to the main looper.
        for (int i = 0; i < 200 && !facebook.isNativeAdReady(); i++) {
            Thread.sleep(50);
            idle();
        }
        return facebook.isNativeAdReady();
    }

    private static String game() {
        // Joins every message with the tag game using newlines, so contains can match a call
        // together with its arguments.
        return ShadowLog.getLogsForTag("game").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void start() throws Exception {
        launch();
        assertTrue(game().contains("nativeSetAdColony(app_submarine, zone_interstitial, zone_rewarded, "
                + "zone_double_coins, zone_continue_game)"));
        assertTrue(adColony.isInterstitialVideoAdAvailable());
        // Placements 0 to 2 are the three rewarded zones.
        for (int placement = 0; placement < 3; placement++) {
            assertTrue(adColony.isRewardedVideoAdAvailable(placement));
        }
        assertTrue(nativeAdReady());
        assertTrue(game().contains("nativeFacebookNativeAdLoaded()"));
    }

    @Test
    public void interstitialIsShownOnceThenRequestedAgain() {
        launch();
        adColony.showInterstitialAd();
        idle();
        // Showing an ad logs "show" followed by its zone under the AdColony tag.
        assertTrue(ShadowLog.getLogsForTag("AdColony").stream().anyMatch(item -> item.msg.equals("show zone_interstitial")));
        // Showing uses up the ad. The idle that follows delivers the fill for the request made
        // again after the show.
        assertFalse(adColony.isInterstitialVideoAdAvailable());
        idle();
        assertTrue(adColony.isInterstitialVideoAdAvailable());
    }

    @Test
    public void rewardReachesTheGameAfterOneSecondOnTheGlThread() {
        launch();
        int[] amounts = {10, 20, 1};
        for (int placement = 0; placement < 3; placement++) {
            String told = "nativeAdColonyDidCompleteRewardedVideo(" + amounts[placement] + ", " + placement + ")";
            adColony.showRewardedAd(placement);
            idle();
            // 999 ms is not enough and one more millisecond makes 1000, which pins the reward to a
            // one-second delay on the GL thread.
            idleGl(999);
            assertFalse(game().contains(told));
            idleGl(1);
            assertTrue(game().contains(told));
        }
        // Placement 3 has no zone, so it is not available.
        assertFalse(adColony.isRewardedVideoAdAvailable(3));
    }

    @Test
    public void skippedRewardedVideoFailsAtOnce() {
        // success false marks a skipped view. With idleGl(0) only tasks already due run, so the
        // failure must be posted without delay.
        a_2.INVENTORY.put("zone_double_coins", new k(20, false));
        launch();
        adColony.showRewardedAd(AdColonySDKSupport.REWARD_PLACEMENT_DOUBLE_COINS);
        idle();
        idleGl(0);
        assertTrue(game().contains("nativeAdColonyFailedRewardedVideo()"));
    }

    @Test
    public void zoneWithoutFillStaysUnavailable() {
        // An absent zone is answered with onRequestNotFilled; checking again after idling shows
        // that no fill arrives later either.
        a_2.INVENTORY.remove("zone_continue_game");
        launch();
        assertFalse(adColony.isRewardedVideoAdAvailable(AdColonySDKSupport.REWARD_PLACEMENT_CONTINUE_GAME));
        idle();
        assertFalse(adColony.isRewardedVideoAdAvailable(AdColonySDKSupport.REWARD_PLACEMENT_CONTINUE_GAME));
    }

    @Test
    public void personalizationIsForwardedAtSetupAndOnChange() {
        launch();
        assertEquals("0", a_2.options.personalization);
        // The new value reaches AdColony without idling, within setAdPersonalizationEnabled
        // itself.
        activity.setAdPersonalizationEnabled(true);
        assertEquals("1", a_2.options.personalization);
    }

    @Test
    public void verticalNativeAdIsRejected() {
        stockNativeAd("600x1200", 600, 1200);
        launch();
        // The content check receives the cover's size, vertical banners disallowed and provider
        // FB, and its arguments appear in the log.
        assertTrue(game().contains(", 600, 1200, false, FB)"));
        // Outside a debug build a rejected ad is dropped, so no info is given.
        assertFalse(facebook.isNativeAdReady());
        assertNull(facebook.getNativeAdInfo());
    }

    @Test
    public void debugBuildKeepsRejectedNativeAdWithItsReason() throws Exception {
        stockNativeAd("600x1200", 600, 1200);
        // This is the application info the activity reads in onCreate, so setting the flag before
        // launch makes IS_DEBUG true.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        assertTrue(nativeAdReady());
        assertEquals("vertical image", facebook.getNativeAdInfo().filtered_out_reason);
    }

    @Test
    public void nativeAdInfoAndViewReachTheGame() throws Exception {
        launch();
        assertTrue(nativeAdReady());
        NativeAdInfo info = facebook.getNativeAdInfo();
        assertEquals("Dive", info.title);
        assertEquals("Play", info.call_to_action);
        assertEquals(64, info.icon.width);
        assertEquals(1, info.images.size());
        // The cover is scaled to the display's longer side. For example, with a 470 pixel long
        // side, 1200x628 becomes 470x246.
        assertEquals(NativeAdInfo.getMaxNativeBannerImageSize("f"), info.images.get(0).width);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The ad view is expected to be the last child added to the content frame, with the
        // AdChoices view as its own first child.
        ViewGroup adView = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertTrue(adView.getChildAt(0) instanceof AdChoicesView);
        // Repeated getNativeAdInfo calls are expected to return the same bridge.
        assertSame(info.ad_view_bridge, facebook.getNativeAdInfo().ad_view_bridge);

        // The test runs on the main thread, where runOnUiThread runs the click at once, so no idle
        // is needed before the check.
        info.ad_view_bridge.performClick();
        assertTrue(game().contains("nativeFacebookNativeAdClicked()"));

        facebook.terminate();
        idle();
        // Terminating detaches the ad view and leaves the ad not ready.
        assertNull(adView.getParent());
        assertFalse(facebook.isNativeAdReady());
    }

    @Test
    public void placementWithoutAdFails() {
        NativeAd.INVENTORY.clear();
        launch();
        assertTrue(game().contains("nativeFacebookNativeAdFailed()"));
        assertFalse(facebook.isNativeAdReady());
    }

    @Test
    public void failedImageDownloadCountsAsFinished() throws Exception {
        // /missing has no x, so the server answers 404. The cover download fails, yet the ad still
        // becomes ready with its icon and no images.
        stockNativeAd("missing", 1200, 628);
        launch();
        assertTrue(nativeAdReady());
        assertNull(facebook.getNativeAdInfo().images);
        assertEquals(64, facebook.getNativeAdInfo().icon.width);
    }

    @Test
    public void nativeAdExpiresAfterThirtyMinutes() throws Exception {
        launch();
        assertTrue(nativeAdReady());
        // the controller takes its ad's age from the wall clock, which Robolectric doesn't move
        Field controllerField = FacebookAdSDKSupport.class.getDeclaredField("nativeAdController");
        controllerField.setAccessible(true);
        Object controller = controllerField.get(facebook);
        Field loaded = controller.getClass().getDeclaredField("m_native_ad_loaded_timestamp");
        loaded.setAccessible(true);
        // Moves the load time back 31 minutes (1,860,000 ms), past the 30 minute limit. setDouble
        // requires the field to be a double.
        loaded.setDouble(controller, loaded.getDouble(controller) - 31 * 60 * 1000);
        assertFalse(facebook.isNativeAdReady());
        // After expiry, a fresh ad is expected to load without any further call from the test.
        assertTrue(nativeAdReady());
    }
}
