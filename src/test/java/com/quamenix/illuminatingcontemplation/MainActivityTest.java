/*
 * Robolectric tests that drive MainActivity through its views. Song lists and audio come from a
 * local HTTP server that serves the stubs/mediahost folder. Each test starts an activity with
 * setup's static fields in place, clicks rows and buttons, and checks colours, the web view's last
 * URL and the static playback state. Playback tests build ForegroundService from the intent the
 * activity started. They then poll with idleUntil while ExoPlayer loads and plays real files from
 * the server.
 */
package com.quamenix.illuminatingcontemplation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String PAGES = "https://media-host.example/illuminating-meditation/pages/";
    /**
     * ARGB colours that the tests expect for a highlighted control and for an unselected row or
     * tab.
     */
    static final int SELECTED = 0xff1bc8a9, PLAIN = 0xff333333;
    /**
     * Base address returned by MediaHost.start, ending in a slash, so paths such as "music/" are
     * appended directly.
     */
    static String host;

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<ForegroundService> service;

    @BeforeClass
    public static void startMediaHost() throws Exception {
        // Started once for the class; the folder is resolved against the working directory the
        // tests run in.
        host = MediaHost.start(Paths.get("stubs/mediahost").toAbsolutePath());
    }

    @Before
    public void setUp() {
        // Makes executed AsyncTasks run inline on the calling thread, so their work is finished by
        // the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // These MainActivity fields are static, so each test sets them before an activity starts.
        MainActivity.htmlUrl = PAGES + "main.html";
        MainActivity.shouldLoopList = true;
    }

    @After
    public void tearDown() {
        // Destroying the service runs onDestroy, which releases the player that a test started.
        if (service != null) service.destroy();
    }

    private void start() {
        start("info/info.txt");
    }

    private void start(String infoPath) {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        // Set between build and setup, so the values are in place before the lifecycle callbacks
        // run.
        activity.audioInfoUrl = host + infoPath;
        MainActivity.audioUrlDomain = host + "music/";
        controller.setup();
        // Runs work the activity posted to the main looper during startup.
        shadowOf(getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private TextView row(int position) {
        // Uses the child index, which matches the song's position here because all three rows are
        // laid out unscrolled.
        return (TextView) ((RecyclerView) view(R.id.recycler_view)).getChildAt(position);
    }

    private static int background(View view) {
        // Handles the two drawable types the views use; any other non-null background fails with a
        // ClassCastException.
        return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor()
                : ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    private String shownPage() {
        return shadowOf(MainActivity.myWebView).getLastLoadedUrl();
    }

    private ForegroundService startService() {
        // Takes the next intent the activity started, which is a precondition: a song must have
        // been picked first. Reading the intent removes it from the shadow's queue.
        service = Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return service.get();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds, each advancing looper time 10 ms and sleeping 10 ms of real time. The
        // sleep lets ExoPlayer's threads and the HTTP server make progress, so a wait can last
        // about 30 s before the final assert fails.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startsOnlineOnTheAboutTab() {
        start();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(SELECTED, background(view(R.id.btnAboutApp)));
        assertEquals(Color.BLACK, ((TextView) view(R.id.btnAboutApp)).getCurrentTextColor());
        assertEquals(PAGES + "main.html", shownPage());
        assertEquals(View.GONE, view(R.id.connection_view).getVisibility());
        assertEquals(3, MainActivity.items.size());

        // A song list that returns 404 must still leave the offline view hidden, because the
        // network itself is up.
        start("info/missing.txt");
        assertEquals(View.GONE, view(R.id.connection_view).getVisibility());
    }

    @Test
    public void startsOfflineWithNoControlWired() {
        // No active network makes the activity start offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        assertEquals(View.VISIBLE, view(R.id.connection_view).getVisibility());
        assertFalse(view(R.id.btn_play).hasOnClickListeners());
    }

    @Test
    public void listsTheSongsOfInfoTxtInItsOrder() {
        start();
        List<String> songs = List.of("Stillness.mp3", "Dawn.mp3", "Dusk.mp3");
        assertEquals(songs, MainActivity.items);
        for (int i = 0; i < songs.size(); i++) assertEquals(songs.get(i), row(i).getText().toString());
    }

    @Test
    public void pickingASongHighlightsItShowsItsPageAndPlaysIt() {
        start();
        // Row 1 is picked first so the test can check that it loses its highlight when row 2 is
        // picked.
        row(1).performClick();
        row(2).performClick();
        assertEquals(PLAIN, background(row(1)));
        assertEquals(Color.WHITE, row(1).getCurrentTextColor());
        assertEquals(SELECTED, background(row(2)));
        assertEquals(Color.BLACK, row(2).getCurrentTextColor());
        assertEquals("Dusk.mp3", MainActivity.SONG);
        assertEquals(PAGES + "dusk.html", shownPage());
        assertEquals(SELECTED, background(view(R.id.btnAboutSong)));
        assertEquals(SELECTED, background(view(R.id.btn_play)));
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A song outside the list must leave the last page shown.
        MainActivity.musicInfoJsonToLayout("Unlisted.mp3");
        assertEquals(PAGES + "dusk.html", shownPage());
    }

    @Test
    public void aboutTabsSwapTheirHighlightAndShowTheirPages() {
        start();
        // Before any song is picked, the song tab shows the main page.
        view(R.id.btnAboutSong).performClick();
        assertEquals(PAGES + "main.html", shownPage());
        assertEquals(SELECTED, background(view(R.id.btnAboutSong)));
        assertEquals(PLAIN, background(view(R.id.btnAboutApp)));
        assertEquals(Color.WHITE, ((TextView) view(R.id.btnAboutApp)).getCurrentTextColor());
        row(1).performClick();
        view(R.id.btnAboutApp).performClick();
        assertEquals(PAGES + "main.html", shownPage());
        assertEquals(PLAIN, background(view(R.id.btnAboutSong)));
        view(R.id.btnAboutSong).performClick();
        assertEquals(PAGES + "dawn.html", shownPage());
    }

    @Test
    public void playNotifiesStreamsTheSongAndHidesTheBufferMessageOnceReady() throws Exception {
        start();
        row(1).performClick();
        // The buffering message appears as soon as a song is picked, before the service runs.
        assertEquals(View.VISIBLE, view(R.id.bufferView).getVisibility());
        Notification notification = shadowOf(startService()).getLastForegroundNotification();
        // The notification text is whatever the activity put in the intent's inputExtra.
        assertEquals("Foreground Service Example in Android", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(host + "music/Dawn.mp3", MainActivity.player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Hidden only after the player reaches STATE_READY and the service's broadcast is handled.
        idleUntil(() -> view(R.id.bufferView).getVisibility() == View.GONE);
    }

    @Test
    public void stopAndClosingStopTheServiceWhichReleasesThePlayer() {
        start();
        row(0).performClick();
        startService();
        // Discards any earlier stop record, so the next read comes from the stop button.
        shadowOf(app).getNextStoppedService();
        view(R.id.btn_stop).performClick();
        assertEquals(SELECTED, background(view(R.id.btn_stop)));
        assertEquals(Color.BLACK, background(view(R.id.btn_play)));
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        assertNull(MainActivity.player);
        // Closing the activity must stop the service again.
        controller.destroy();
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void skipsClampAtTheStartWrapPastTheEndAndFlashTheirButton() throws Exception {
        start();
        // Skipping with no song picked and no player must not throw.
        view(R.id.btn_skip_left).performClick();
        row(0).performClick();
        startService();
        SimpleExoPlayer player = MainActivity.player;
        // Waits for the duration to be known, which happens only after the media has loaded.
        idleUntil(() -> player.getDuration() > 14000);
        player.seekTo(12000);
        view(R.id.btn_skip_left).performClick();
        // A skip moves 10000 ms: 12000 - 10000 = 2000. From 2000 the result clamps to 0, and 0 +
        // 10000 gives 10000.
        assertEquals(2000, player.getCurrentPosition());
        view(R.id.btn_skip_left).performClick();
        assertEquals(0, player.getCurrentPosition());
        view(R.id.btn_skip_right).performClick();
        assertEquals(10000, player.getCurrentPosition());
        player.seekTo(8000);
        view(R.id.btn_skip_right).performClick();
        // 8000 + 10000 goes past the end of the song, which the test expects to wrap to position
        // 0.
        assertEquals(0, player.getCurrentPosition());
        assertEquals(SELECTED, background(view(R.id.btn_skip_right)));
        // After one second of looper time the button's highlight is expected to revert.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Color.BLACK, background(view(R.id.btn_skip_right)));
    }

    @Test
    public void endedSongGoesOnToTheNextAndWrapsAfterTheLast() throws Exception {
        start();
        row(1).performClick();
        startService();
        // Dawn is at position 1; its end makes playNext load Dusk at 2, and Dusk's end wraps to 0
        // because looping is on.
        idleUntil(() -> MainActivity.musicListPosition == 2);
        assertEquals("Dusk.mp3", MainActivity.SONG);
        assertEquals(PAGES + "dusk.html", shownPage());
        assertEquals(host + "music/Dusk.mp3", MainActivity.player.getCurrentMediaItem().localConfiguration.uri.toString());
        idleUntil(() -> MainActivity.musicListPosition == 0);
        assertEquals("Stillness.mp3", MainActivity.SONG);
    }

    @Test
    public void withLoopListUncheckedTheServiceStopsAfterTheLastSong() throws Exception {
        start();
        ((CheckBox) view(R.id.loopListCheckBox)).setChecked(false);
        // Starting at the last song means its end finds no next song once looping is off.
        row(2).performClick();
        ForegroundService playing = startService();
        idleUntil(() -> shadowOf(playing).isStoppedBySelf());
        // playNext returns before changing the song, so it stays on the last one.
        assertEquals("Dusk.mp3", MainActivity.SONG);
    }
}
