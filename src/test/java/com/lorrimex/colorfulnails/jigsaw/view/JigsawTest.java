/*
 * Robolectric tests of Jigsaw started without a picture id, so it plays its bundled picture. They
 * read the board's tiles by child index and their home field, the game's private sound pool and
 * music player through reflection, and its alert dialogs. Further tests drive PuzzleView.init,
 * randomDisrupt and PlayTimer directly. Time moves only when the main looper's fake clock is
 * idled, so timer readings are exact.
 */
package com.lorrimex.colorfulnails.jigsaw.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrimex.colorfulnails.Host;
import com.lorrimex.colorfulnails.R;
import com.lorrimex.colorfulnails.jigsaw.Jigsaw;
import com.lorrimex.colorfulnails.jigsaw.utils.PlayTimer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** The jigsaw started on its own with the bundled picture; its board and timer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JigsawTest {

    private ActivityController<Jigsaw> controller;
    private Jigsaw jigsaw;
    private PuzzleView board;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        controller = Robolectric.buildActivity(Jigsaw.class).setup();
        jigsaw = controller.get();
        // The PuzzleView is the first child of GameViewLayout.
        board = (PuzzleView) ((LinearLayout) jigsaw.findViewById(R.id.GameViewLayout)).getChildAt(0);
    }

    private TileView tile(int i) {
        return (TileView) board.getChildAt(i);
    }

    /**
     * Same rule as PuzzleView.isSolved: each tile's home must equal its position.
     */
    private boolean solved() {
        for (int i = 0; i < board.getChildCount(); i++)
            if (tile(i).home != i)
                return false;
        return true;
    }

    private String shownTime() {
        return ((TextView) jigsaw.findViewById(R.id.Score1)).getText().toString();
    }

    // The game's own sound pool and music player.
    private Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared on Jigsaw itself, private ones included, and
        // setAccessible allows them to be read.
        Field field = Jigsaw.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(jigsaw);
    }

    private ShadowSoundPool sounds() throws Exception {
        return shadowOf((SoundPool) field("pool"));
    }

    private String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void startedAloneItPlaysTheBundledPictureAtOnce() throws Exception {
        assertEquals(View.VISIBLE, jigsaw.findViewById(R.id.playself_layout).getVisibility());
        // Nine tiles make the 3x3 board, and the shuffle never leaves it solved.
        assertEquals(9, board.getChildCount());
        assertFalse(solved());
        // Three seconds of fake clock give three ticks and 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(jigsaw.getString(R.string.str_time_consume, "00:03"), shownTime());
    }

    @Test
    public void tapsSwapTilesAndSolvingShowsTheTime() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int first = tile(0).home, second = tile(1).home;
        tile(0).performClick();
        tile(1).performClick();
        // Two taps on different tiles swap their pieces, so the homes change places.
        assertEquals(List.of(second, first), List.of(tile(0).home, tile(1).home));
        assertTrue(sounds().wasResourcePlayed(R.raw.select));

        // For each square i in turn, the tile holding piece i is found and swapped into square i.
        // After square i is handled, squares 0 to i are correct, so at most eight swaps solve the
        // board.
        for (int i = 0; i < 9; i++)
            for (int j = i; j < 9; j++)
                if (tile(j).home == i && j != i) {
                    tile(j).performClick();
                    tile(i).performClick();
                }
        assertTrue(solved());
        assertEquals(jigsaw.getString(R.string.congratulations), title());
        // No fake time passes during the taps, so the finish time stays at the 00:02 idled before
        // them.
        assertEquals(jigsaw.getString(R.string.you_finished_time, "00:02"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(sounds().wasResourcePlayed(R.raw.congratulation));
    }

    @Test
    public void backPauseMusicAndFocusControlTheGameAndLeavingReleasesTheMusic() throws Exception {
        // The back key shows the quit dialog, and the pause button shows the pause dialog.
        jigsaw.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(jigsaw.getString(R.string.quit_title), title());
        jigsaw.findViewById(R.id.menu_pause).performClick();
        assertEquals(jigsaw.getString(R.string.str_pause), title());

        MediaPlayer music = (MediaPlayer) field("background_sound");
        ImageButton button = (ImageButton) jigsaw.findViewById(R.id.menu_music);
        assertTrue(music.isPlaying());
        button.performClick();
        // Each tap on the music button flips playback and swaps the icon between muted and on.
        assertFalse(music.isPlaying());
        assertEquals(R.drawable.icon_volume_muted, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertTrue(music.isPlaying());
        assertEquals(R.drawable.icon_volume_on, shadowOf(button.getDrawable()).getCreatedFromResId());

        jigsaw.onWindowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // While the window has no focus the time text stays empty even after three seconds. After
        // focus returns, one second shows 00:01.
        assertEquals("", shownTime());
        jigsaw.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(jigsaw.getString(R.string.str_time_consume, "00:01"), shownTime());

        controller.pause().stop().destroy();
        // Destroying the activity releases the player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void boardNeedsAPictureAndAShuffleIsNeverSolved() {
        PuzzleView empty = new PuzzleView(jigsaw);
        // init refuses a missing picture, and it refuses a 2x2 area because it is smaller than the
        // 3x3 grid.
        assertFalse(empty.init(300, 300, null));
        assertFalse(empty.init(2, 2, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        PuzzleView small = new PuzzleView(jigsaw);
        // A 3x3 area gives 1x1 tiles, the smallest board init accepts.
        assertTrue(small.init(3, 3, Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)));
        // solved() reads the field board, so it is pointed at the new view.
        board = small;
        for (int i = 0; i < 200; i++) {
            // randomDisrupt shuffles again while the order is solved, so none of the 200 shuffles
            // may come out solved.
            small.randomDisrupt();
            assertFalse(solved());
        }
    }

    @Test
    public void timerKeepsItsCountWhilePausedAndGoesOnFromIt() {
        List<String> times = new ArrayList<String>();
        PlayTimer timer = new PlayTimer();
        timer.setCallback(times::add);
        timer.startTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        timer.pauseTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        timer.startTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two seconds give 00:01 and 00:02. The five paused seconds add nothing, and the restart
        // goes on to 00:03 instead of starting from zero.
        assertEquals(List.of("00:01", "00:02", "00:03"), times);
    }
}
