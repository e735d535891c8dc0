/*
 * Runs a picture puzzle screen that cuts an image into a PuzzleView, shuffles it, and times the
 * player with background music and sound effects. When the launching intent carries extras, it
 * binds to ContextService and loads the picture named by picId in an AsyncTask; otherwise it plays
 * with a bundled image at once. The game must not start until mOrigBitmap is set, because
 * initGame, initMusic and the timer run only after that. Timer ticks pass from timerCallback
 * through mHandler into the time text view. Window focus pauses and resumes the timer and music,
 * and the solved callback shows a dialog that ends the activity.
 */
package com.lorrimex.colorfulnails.jigsaw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorrimex.colorfulnails.CustomProgressDialog;
import com.lorrimex.colorfulnails.R;
import com.lorrimex.colorfulnails.jigsaw.utils.PlayTimer;
import com.lorrimex.colorfulnails.jigsaw.view.PuzzleView;
import com.lorrimex.colorfulnails.jigsaw.view.TileView;
import com.lorrimex.colorfulnails.platform.service.ContextService;
import com.lorrimex.colorfulnails.platform.service.IContextService;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Jigsaw extends Activity {

    /**
     * The game state flags are shared by the listeners, dialogs and callbacks below. done becomes
     * true only when the puzzle is solved, and start becomes true once the picture is ready and
     * the game is built.
     */
    int sofarscore = 0;
    boolean done = false;
    boolean start = false;
    private static final int DIALOGUE_EXIT_ID = 100;
    private static final int DIALOGUE_DONE_ID = 101;
    private static final int DIALOGUE_PAUSE_ID = 102;

    /**
     * Holds the latest formatted play time from the timer, which the finish dialog reuses.
     */
    CharSequence time;
    RelativeLayout playself_layout;

    boolean playself;

    private String picId;
    ImageView avatar1;
    private ImageButton ib_pause;
    private ImageButton ib_music;

    /**
     * This is static, so every instance and the static sound methods share one mute setting;
     * onCreate sets it back to true each time.
     */
    static boolean sound = true;
    MediaPlayer background_sound;
    /**
     * These are static so correct_sound and move_sound can play without an instance; they stay
     * null until initMusic runs.
     */
    private static SoundPool pool;
    private static HashMap<Integer, Integer> soundPoolMap;
    /**
     * These values are only keys into soundPoolMap; load priorities of 3 and 5 are also passed in
     * initMusic.
     */
    public static final int sourceid_success = 3;
    public static final int sourceid_move = 5;
    static int streamVolume;

    private PuzzleView mGameView = null;
    private LinearLayout mPuzzleLayout = null;
    private Bitmap mOrigBitmap = null;
    private TextView mTxtView = null;
    /**
     * Both sides are set in onCreate before any view or bitmap is built, and the picture is scaled
     * to mGameViewHeight on both sides.
     */
    private int mGameViewWidth = 0;
    private int mGameViewHeight = 0;
    private PlayTimer mTimer = new PlayTimer();
    private IContextService svc;
    private ServiceConnection conn;
    private static final String PLAY_TIME = "play_time";

    public static final int CMD_SEND_MSG = 17;
    private static final int TIMER_MESSAGE = 1;

    protected Handler handler;
    protected Timer timer;
    protected TimerTask task;

    // handle the information from thread
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // TIMER_MESSAGE is the only message acted on. Its bundle holds the time string under
            // PLAY_TIME, which is stored in time and formatted into the str_time_consume text.
            switch (msg.what) {
                case TIMER_MESSAGE:
                    time = msg.getData().getCharSequence(PLAY_TIME);
                    String timeConsume = Jigsaw.this.getString(R.string.str_time_consume);
                    String strTime = String.format(timeConsume, time);
                    mTxtView.setText(strTime);
                    break;
                default:
                    break;
            }
        }
    };

    // pass the elapsed time on to the UI handler
    private PlayTimer.TimerCallBack timerCallback = new PlayTimer.TimerCallBack() {
        @Override
        public boolean updateTime(String time) {
            // The tick is wrapped in a message so mHandler, created with the activity, applies it
            // on its own thread rather than the one that called updateTime.
            Message msg = mHandler.obtainMessage(TIMER_MESSAGE);

            Bundle data = new Bundle();
            data.putCharSequence(PLAY_TIME, time);

            msg.setData(data);

            mHandler.sendMessage(msg);
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // These fields are reset because sound is static and may still hold false from an earlier
        // game.
        sound = true;
        done = false;
        start = false;

        setContentView(R.layout.game_layout);
        playself_layout = (RelativeLayout) findViewById(R.id.playself_layout);
        handler = new Handler();

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        int dheight;
        int dwidth;

        // The shorter screen side makes the board square; for example, on a 480 by 800 screen both
        // sides become 480. bannerHeight then works out to 480 minus 480, which is 0, so the cap
        // at 80 does not change it and mGameViewHeight stays 480.
        dwidth = Math.min(metric.heightPixels, metric.widthPixels); // portrait
        dheight = dwidth;

        mGameViewWidth = dheight;

        int bannerHeight;
        bannerHeight = dheight - mGameViewWidth;
        if (bannerHeight > 80)
            bannerHeight = 80;
        mGameViewHeight = dheight - bannerHeight;
        Bundle bundle = getIntent().getExtras();
        // Any extras bundle leads to the service path, where picId comes from the "picId" string;
        // a null bundle leads to self-play with the hand_loading drawable.
        if (bundle != null) {
            playself = false;
            picId = bundle.getString("picId");
            initControllers();
        } else {
            Drawable dbmp = getResources().getDrawable(R.drawable.hand_loading);
            mOrigBitmap = ((BitmapDrawable) dbmp).getBitmap();
            // The bundled image is scaled to a square of mGameViewHeight on each side, the same
            // size used for a picture from the service.
            mOrigBitmap = Bitmap.createScaledBitmap(mOrigBitmap, mGameViewHeight, mGameViewHeight,
                    true);
            playself = true;
            initGame();
            initMusic();
            // The game starts at once here, while the service path starts it only in
            // onPostExecute.
            playself_layout.setVisibility(View.VISIBLE);
            start = true;
            if (start) {
                mTimer.startTimer();
                if (sound)
                    background_sound.start();
            }
        }
    }

    private void initMusic() {
        background_sound = MediaPlayer.create(this, R.raw.bg);
        background_sound.setLooping(true);
        // The pool allows up to 100 streams at once. The map turns the keys sourceid_success and
        // sourceid_move into the sound IDs that load returns.
        pool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<Integer, Integer>();
        AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The current music stream volume is read once here and reused as the volume of every
        // later effect.
        streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        soundPoolMap.put(sourceid_success, pool.load(this, R.raw.congratulation, 3));
        soundPoolMap.put(sourceid_move, pool.load(this, R.raw.select, 5));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // conn is set when the service is bound for a chosen picture, whether or not it connected.
        if (conn != null) {
            // conn is non-null even when bindService returned false, so this also runs after the
            // failed-bind path.
            unbindService(conn);
        }
        // The music and sounds exist once initMusic has run.
        if (background_sound != null) {
            background_sound.release();
            pool.release();
        }
    }

    private void initControllers() {
        conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                svc = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast straight to IContextService, so the service must return that
                // object from onBind.
                svc = (IContextService) service;
                AsyncTask<Void, Integer, Bitmap> task = new AsyncTask<Void, Integer, Bitmap>() {

                    private CustomProgressDialog progress;

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        // The dialog is dismissed before the game is built whether or not the
                        // picture arrived.
                        progress.dismiss();
                        if (result != null) {
                            mOrigBitmap = result;
                        } else {
                            Drawable dbmp = getResources()
                                    .getDrawable(R.drawable.hand_loading);
                            mOrigBitmap = ((BitmapDrawable) dbmp).getBitmap();
                            mOrigBitmap = Bitmap.createScaledBitmap(mOrigBitmap, mGameViewHeight,
                                    mGameViewHeight, true);
                        }
                        initGame();
                        initMusic();
                        start = true;
                        if (start) {
                            mTimer.startTimer();
                            if (sound)
                                background_sound.start();
                        }

                        // The avatar is fetched on a separate thread and posted to the main
                        // handler, because only that thread may touch avatar1. avatar1 stays unset
                        // if PuzzleView.init failed, and nothing is set when the service returns
                        // null.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    final Bitmap avatarBitmap = svc.getAvatar(picId);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (avatarBitmap != null)
                                                avatar1.setImageBitmap(avatarBitmap);
                                        }
                                    });
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The dialog cannot be cancelled, so the player waits until doInBackground
                        // returns.
                        progress = CustomProgressDialog.createDialog(Jigsaw.this);
                        progress.setMessage(R.string.loading);
                        progress.setCancelable(false);
                        progress.show();
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap origin = null;
                        try {
                            // This runs off the main thread; svc was set in onServiceConnected
                            // just before execute.
                            origin = svc.getOriginalPic(picId);
                            if (origin != null) {
                                origin = Bitmap.createScaledBitmap(origin, mGameViewHeight,
                                        mGameViewHeight, true);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return origin;
                    }
                };
                task.execute();
            }
        };
        Intent serviceIntent = new Intent(this, ContextService.class);
        // If the bind fails, a toast is shown and the activity closes without building any game.
        if (!bindService(serviceIntent, conn, BIND_AUTO_CREATE)) {
            Toast.makeText(this, R.string.connect_network_fail, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initGame() {
        // The callback must be set before the view is made and the timer started, and the shuffle
        // runs only after initView has built mGameView.
        mTimer.setCallback(timerCallback);
        initView();
        mGameView.randomDisrupt();
    }

    private void initView() {
        mGameView = new PuzzleView(this);
        mGameView.setPuzzleCallBack(puzzleCallback);

        // The layout, text view, avatar and buttons are found and wired only if init accepts the
        // size and bitmap. If it fails, mTxtView and ib_music stay null and the board is never
        // added.
        if (mGameView.init(mGameViewWidth, mGameViewHeight, mOrigBitmap)) {
            mPuzzleLayout = (LinearLayout) this.findViewById(R.id.GameViewLayout);
            mTxtView = (TextView) this.findViewById(R.id.Score1);
            mPuzzleLayout.addView(mGameView);
            avatar1 = (ImageView) findViewById(R.id.Head1);
            ib_pause = (ImageButton) findViewById(R.id.menu_pause);
            ib_music = (ImageButton) findViewById(R.id.menu_music);
            ib_pause.setOnClickListener(new PauseButtonListener());
            ib_music.setOnClickListener(new MusicButtonListener());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // pause or resume the game
        if (hasFocus) {
            changeTimerState(true);
        } else {
            changeTimerState(false);
        }
    }

    private void changeTimerState(boolean turnOn) {

        if (turnOn) {
            // Once solved, regaining focus shows the finish dialog again instead of resuming. The
            // start check keeps background_sound from being used before initMusic has run.
            if (!done) {
                if (start) {
                    mTimer.startTimer();
                    if (sound)
                        background_sound.start();
                }
            } else
                showDialog(DIALOGUE_DONE_ID);
        } else {
            // The timer is paused even before start; the music is paused only when it is on and
            // the game has started.
            mTimer.pauseTimer();
            if (sound & start)
                background_sound.pause();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = true;

        // Back opens the exit dialog and returns true, so the default back action, which closes
        // the activity, does not run. onKeyUp does the same.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showDialog(DIALOGUE_EXIT_ID);
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    // create the dialog based on the id
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            // puzzle solved
            case DIALOGUE_DONE_ID:
                // Managed dialogs from showDialog are built once per ID, so the finish message
                // keeps the time held when it first appeared.
                String finalTime = String.format(this.getString(R.string.you_finished_time),
                        this.time);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.congratulations)
                        .setMessage(finalTime)
                        .setIcon(R.drawable.icon_small)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Jigsaw.this.finish();
                                    }
                                })
                        .create();
                break;
            // quit the application
            case DIALOGUE_EXIT_ID:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.quit_title)
                        .setMessage(R.string.quit_content)
                        .setIcon(R.drawable.icon_small)
                        .setPositiveButton(R.string.quit_title,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Jigsaw.this.finish();
                                    }
                                })
                        .setNegativeButton(R.string.resume,
                                null)
                        .create();
                break;
            // pause the timer
            case DIALOGUE_PAUSE_ID:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.str_pause)
                        .setMessage(R.string.pause_content)
                        .setIcon(R.drawable.icon_small)
                        .setPositiveButton(R.string.resume,
                                null).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showDialog(DIALOGUE_EXIT_ID);
                break;
            default:
                ret = super.onKeyUp(keyCode, event);
        }

        return ret;
    }

    class PauseButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The pause dialog has no handler of its own; it pauses and resumes only through the
            // focus change it causes.
            showDialog(DIALOGUE_PAUSE_ID);
        }
    }

    class MusicButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Each press toggles between mute and play, and it does nothing until the game has
            // started. The icon and the shared sound flag change with the music.
            if (sound & start) {
                background_sound.pause();
                ib_music.setImageResource(R.drawable.icon_volume_muted);
                sound = false;
            } else {
                if ((!sound) & start) {
                    background_sound.start();
                    ib_music.setImageResource(R.drawable.icon_volume_on);
                    sound = true;
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private TileView.PuzzleCallBack puzzleCallback = new TileView.PuzzleCallBack() {

        @Override
        public void gameOverCallBack() {
            // done is set before the dialog opens, so later focus gains show the result again
            // instead of restarting the timer.
            done = true;
            correct_sound();
            showDialog(DIALOGUE_DONE_ID);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Analytics tracking of the screen is started here and stopped in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * This needs initMusic to have run, because pool and soundPoolMap are null before it. The
     * stored sound ID plays once, with no loop, at normal rate, using streamVolume for both
     * channels.
     */
    public static void correct_sound() {
        if (sound) {
            pool.play(soundPoolMap.get(sourceid_success), streamVolume, streamVolume, 1, 0, 1f);
        }
    }

    /**
     * This plays the move effect under the same rules as correct_sound and is meant for calls from
     * outside the activity.
     */
    public static void move_sound() {
        if (sound) {
            pool.play(soundPoolMap.get(sourceid_move), streamVolume, streamVolume, 1, 0, 1f);
        }
    }
}
