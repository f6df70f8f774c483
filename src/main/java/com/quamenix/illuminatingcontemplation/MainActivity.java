/*
 * Plays music through ForegroundService and shows info pages in a WebView. If a network connection
 * exists at creation, it wires the playback, skip, tab and loop controls and downloads two text
 * resources in background tasks. The info download is parsed as a JSON object whose keys become
 * the clickable song list. Picking a song records it in static fields, loads that song's "html"
 * page and presses play, which stops and restarts the service. A local broadcast on
 * "com.osmosis.buffer_stop" hides the buffering view that play shows.
 */
package com.quamenix.illuminatingcontemplation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Song names in list order; musicListToLayout replaces this list on each build, and a clicked
     * name's index comes from it.
     */
    public static List<String> items = new ArrayList<>();
    /**
     * Name of the selected song, overwritten when a list entry is clicked.
     */
    public static String SONG = "WhoseConsentIsBeingManufactured.mp3";
    /**
     * Raw text of the info download, empty until MusicInfoUrlToJsonTask finishes; it is reparsed
     * as JSON on every song pick.
     */
    static String audioInfoJson = "";
    /**
     * Page for the song tab: the main page at first, then the "html" value of the last song whose
     * info was found.
     */
    static String htmlUrl = "https://media-host.example/illuminating-meditation/pages/main.html";

    final int HIGHLIGHT_COLOR = Color.parseColor("#1bc8a9");

    /**
     * Row highlighted in the song list; it is null before the first pick and restyled as
     * unselected on the next pick.
     */
    public static View currentView;


    RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;

    static String audioUrlDomain = "https://media-host.example/illuminating-meditation/music/";
    String audioInfoUrl = "https://media-host.example/illuminating-meditation/info/info.txt";

    /**
     * Static so the static musicInfoJsonToLayout can click aboutSongButton.
     */
    private static Button aboutButton, aboutSongButton;
    private static Button leftSkipButton, rightSkipButton;
    Button playButton;
    Button stopButton;

    CheckBox loopListCheckBox;
    /**
     * Mirrors the loop checkbox; it keeps this default until the box is toggled, whatever the box
     * first shows.
     */
    public static boolean shouldLoopList = true;
    /**
     * Index in items of the last song clicked.
     */
    public static int musicListPosition = 0;

    static WebView myWebView;

    /**
     * Seeked by the skip buttons; it is not assigned in this class, so skips do nothing while it
     * is null.
     */
    public static SimpleExoPlayer player;
    /**
     * In seconds; multiplied by 1000 because player positions are in milliseconds.
     */
    final int SKIP_INTERVAL = 10;

    /**
     * Held so onDestroy can unregister the same receiver instance.
     */
    private BroadcastReceiver bufferStopReceiver;

    /**
     * The play highlight stays until another nav button clears it.
     */
    private View.OnClickListener playOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playButtonClicked();
            clearNavSelectColors();
            playButton.setBackgroundColor(HIGHLIGHT_COLOR);
        }
    };

    private View.OnClickListener stopOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopButtonClicked();
            clearNavSelectColors();
            stopButton.setBackgroundColor(HIGHLIGHT_COLOR);
        }
    };

    /**
     * Skip buttons flash the highlight for 1000 ms, then return to black, while seeking 10
     * seconds.
     */
    private View.OnClickListener skipOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_skip_right:
                    rightSkipButton.setBackgroundColor(HIGHLIGHT_COLOR);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rightSkipButton.setBackgroundColor(Color.BLACK);
                        }
                    }, 1000);
                    skipButtonClicked(false);
                    break;
                case R.id.btn_skip_left:
                    skipButtonClicked(true);
                    leftSkipButton.setBackgroundColor(HIGHLIGHT_COLOR);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            leftSkipButton.setBackgroundColor(Color.BLACK);
                        }
                    }, 1000);
                    break;
            }
        }
    };

    /**
     * Loads the fixed main page rather than htmlUrl, so a picked song's page stays stored for the
     * song tab.
     */
    private View.OnClickListener aboutButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            aboutSongButton.setBackgroundResource(R.drawable.list_item_bg);
            aboutSongButton.setTextColor(Color.WHITE);
            aboutButton.setBackgroundResource(R.drawable.list_item_selected_bg);
            aboutButton.setTextColor(Color.BLACK);
            myWebView.loadUrl("https://media-host.example/illuminating-meditation/pages/main.html");
        }
    };

    private View.OnClickListener aboutSongButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            aboutSongButton.setBackgroundResource(R.drawable.list_item_selected_bg);
            aboutSongButton.setTextColor(Color.BLACK);
            aboutButton.setBackgroundResource(R.drawable.list_item_bg);
            aboutButton.setTextColor(Color.WHITE);
            // Until a song is picked, htmlUrl still holds the main page address.
            myWebView.loadUrl(htmlUrl);
        }
    };

    /**
     * Resets all four nav buttons so that only the one clicked next is highlighted.
     */
    private void clearNavSelectColors() {
        playButton.setBackgroundColor(Color.BLACK);
        stopButton.setBackgroundColor(Color.BLACK);
        leftSkipButton.setBackgroundColor(Color.BLACK);
        rightSkipButton.setBackgroundColor(Color.BLACK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView installs the layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_main);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected = false;
        // getActiveNetworkInfo returns null when there is no network, which leaves isConnected
        // false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            isConnected = true;
        }

        // Without a connection none of the controls are wired, the connection view is not hidden
        // and nothing is downloaded.
        if (isConnected == true) {
            aboutButton = findViewById(R.id.btnAboutApp);
            aboutButton.setBackgroundResource(R.drawable.list_item_selected_bg);
            aboutButton.setTextColor(Color.BLACK);
            aboutButton.setOnClickListener(aboutButtonOnClickListener);
            aboutSongButton = findViewById(R.id.btnAboutSong);
            aboutSongButton.setOnClickListener(aboutSongButtonClickedListener);

            playButton = findViewById(R.id.btn_play);
            playButton.setOnClickListener(playOnClickListener);

            stopButton = findViewById(R.id.btn_stop);
            stopButton.setOnClickListener(stopOnClickListener);

            leftSkipButton = findViewById(R.id.btn_skip_left);
            leftSkipButton.setOnClickListener(skipOnClickListener);

            rightSkipButton = findViewById(R.id.btn_skip_right);
            rightSkipButton.setOnClickListener(skipOnClickListener);

            loopListCheckBox = findViewById(R.id.loopListCheckBox);
            loopListCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        shouldLoopList = true;
                    }
                    else {
                        shouldLoopList = false;
                    }
                }
            });

            Log.d("aaa", "music list to layout on create");

            myWebView = findViewById(R.id.webView);
            // Overview mode with a wide viewport zooms the page out to fit the view's width.
            myWebView.getSettings().setLoadWithOverviewMode(true);
            myWebView.getSettings().setUseWideViewPort(true);
            myWebView.setVisibility(View.VISIBLE);
            myWebView.loadUrl("https://media-host.example/illuminating-meditation/pages/main.html");

            TextView connectionView = findViewById(R.id.connection_view);
            connectionView.setVisibility(View.GONE);


            // The two downloads run independently; only the info task builds the song list.
            new MusicUrlToLayoutTask().execute();
            new MusicInfoUrlToJsonTask().execute();
        }

        // Registered whether or not a connection was found, and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(bufferStopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                findViewById(R.id.bufferView).setVisibility(View.GONE);
            }
        }, new IntentFilter("com.osmosis.buffer_stop"));

    }

    /**
     * ContextCompat starts it as a foreground service on API 26 and later, and as an ordinary
     * service before that.
     */
    public void startService() {
        Intent serviceIntent = new Intent(this, ForegroundService.class);
        serviceIntent.putExtra("inputExtra", "Foreground Service Example in Android");

        ContextCompat.startForegroundService(this, serviceIntent);

    }

    /**
     * The no-argument overload builds the intent and calls Context.stopService with it.
     */
    public void stopService() {
        Intent serviceIntent = new Intent(this, ForegroundService.class);
        stopService(serviceIntent);
    }

    /**
     * Shows the buffering view, then stops before starting so a running service restarts; the
     * buffer-stop broadcast later hides the view.
     */
    private void playButtonClicked() {
        findViewById(R.id.bufferView).setVisibility(View.VISIBLE);
        stopButtonClicked();
        startService();
    }

    /**
     * Moves 10000 ms back or forward. Left from 7000 ms goes to 0, from 25000 to 15000. Right from
     * 55000 in a 60000 ms track would pass the end, so it jumps to 0; from 40000 it goes to 50000.
     */
    private void skipButtonClicked(boolean left) {
        if (player == null) return;
        long current = player.getCurrentPosition();
        if (left) {
            if (current < SKIP_INTERVAL * 1000) {
                player.seekTo(0);
            }
            else {
                player.seekTo(current - (SKIP_INTERVAL * 1000));
            }
        }
        else {
            if ((current + (SKIP_INTERVAL * 1000)) > player.getDuration()) {
                player.seekTo(0);
            }
            else {
                player.seekTo(current + (SKIP_INTERVAL * 1000));
            }
        }
    }

    private void stopButtonClicked() {
        stopService();
    }

    /**
     * Returns the response body with line breaks removed ("a\nb" becomes "ab"), an empty string
     * for an empty body, or null on any exception.
     */
    private String readFromUrl(String stringUrl) {
        URL url;
        InputStream is;
        BufferedInputStream bis;
        BufferedReader br = null;
        String line;
        StringBuilder strBuilder = new StringBuilder();
        try {
            Log.d("aaa url", stringUrl);
            url = new URL(stringUrl);
            // Blocking network I/O, so callers run this from an AsyncTask's background thread.
            URLConnection uc = url.openConnection();
            is = uc.getInputStream();
            bis = new BufferedInputStream(is);
            br = new BufferedReader(new InputStreamReader(bis));

            while ((line = br.readLine()) != null) {
                strBuilder.append(line);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                // Closing the reader also closes the wrapped buffered and raw streams.
                if (br != null) br.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return strBuilder.toString();
    }

    /** Fills the song list from the given song names; clicking a song shows its info and plays it. */
    private void musicListToLayout(Iterator<String> allMusic) {

        // A fresh list for each build, handed to the new adapter below.
        items = new ArrayList<>();

        Log.d("aaa", "music list to layout");

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        try {
            allMusic.forEachRemaining((fileName)->{
                items.add(fileName);
            });



            // The click callback receives the song name and the row view that was clicked.
            recyclerView.setAdapter(new ContentAdapter(items, (item, view) -> {
                musicListPosition = items.indexOf(item);
                Log.d("aaa index of item --- ", ""+items.indexOf(item)+"");
                // On the first pick there is no earlier row to restyle.
                if(currentView != null) {
                    currentView.setBackgroundResource(R.drawable.list_item_bg);
                    ((TextView) currentView).setTextColor(Color.WHITE);

                }
                currentView = view;
                currentView.setBackgroundResource(R.drawable.list_item_selected_bg);
                ((TextView) currentView).setTextColor(Color.BLACK);
                // Song state and its info page are updated before the play click below restarts
                // the service.
                SONG = item;
                musicInfoJsonToLayout(item);


                // Runs the play listener as if tapped: highlights play, then stops and restarts
                // the service.
                playButton.callOnClick();
            }));
        } catch (Exception e) {
            // Any failure leaves the list as far as it was built.
            Log.d("aaa", "ERRROOOORRR!!!!");
        }
    }

    /**
     * Static and driven by static fields, so it works only after onCreate has set aboutSongButton
     * and the info text has arrived.
     */
    public static void musicInfoJsonToLayout(String item) {
        try {
            // Looks up the entry keyed by the song name. A missing key throws JSONException, which
            // is caught, leaving htmlUrl at its previous page.
            JSONObject audioInfo = new JSONObject(audioInfoJson).getJSONObject(item);
            Log.d("aaa JSON!!!!",audioInfo.toString());

            // getString throws JSONException when "html" is absent, which is caught and leaves
            // htmlUrl unchanged.
            htmlUrl = audioInfo.getString("html");
            Log.d("aaa HTML!!!!",htmlUrl);
            // Clicking the song tab loads the new htmlUrl and moves the tab highlight to it.
            aboutSongButton.performClick();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering releases the activity from the broadcast manager; stopping the service
        // ends playback along with the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bufferStopReceiver);
        stopService();
    }

    private class MusicUrlToLayoutTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Reads the music address's text on the background thread; onPostExecute below does
            // nothing with it.
            return readFromUrl(audioUrlDomain);
        }

        @Override
        protected void onPostExecute(String result) {}
    }

    private class MusicInfoUrlToJsonTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Downloads the info text on the background thread; onPostExecute runs on the UI
            // thread with the result.
            return readFromUrl(audioInfoUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed download (null) leaves the song list empty.
            if (result == null) return;
            // Stored before the list is built so later song clicks can look up their entries.
            audioInfoJson = result;
            try {
                Log.d("aaa json keeeyyyss!!!",""+new JSONObject(audioInfoJson).keys().next());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Each top-level key of the info object becomes one entry in the song list.
                musicListToLayout(new JSONObject(audioInfoJson).keys());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
