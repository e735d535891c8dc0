/*
 * Robolectric tests that start DrawActivity and drive its views as a user would: finger strokes,
 * the eraser, the brush dialog, the skin slider and the screenshot button. They check drawn
 * pixels, the static brush on MyAbsolutelayout, toasts and started intents. Native graphics mode
 * makes the pixel reads show real drawing. The brush and paint layer are static, so a test that
 * checks a colour sets or picks it first instead of relying on an earlier test.
 */
package com.lorrimex.colorfulnails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/** The nail painter's jobs, run from DrawActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest {

    private DrawActivity draw;
    private MyAbsolutelayout layout;

    @Before
    public void setUp() {
        draw = Robolectric.buildActivity(DrawActivity.class).setup().get();
        layout = (MyAbsolutelayout) draw.findViewById(R.id.layout);
    }

    /**
     * MyAbsolutelayout draws a point on down and a line from the last point on move. So this down,
     * move, up sequence paints one horizontal segment from fromX to toX at height y.
     */
    private void stroke(float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * Renders the whole layout, hands plus the paint layer that dispatchDraw adds, so assertions
     * see what is on screen rather than mBitmap alone.
     */
    private Bitmap screen() {
        Bitmap shown = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(shown));
        return shown;
    }

    /**
     * Each call opens a fresh brush dialog, and later lookups read the colour table of that newest
     * dialog.
     */
    private TableLayout openBrush() {
        draw.findViewById(R.id.bishua).performClick();
        return (TableLayout) ShadowDialog.getLatestDialog().findViewById(R.id.choose_color);
    }

    /**
     * Counts the text nodes in a compiled XML resource, one per listed entry, so it can be
     * compared with the rows the dialog builds.
     */
    private int entries(int palette) {
        XmlResourceParser parser = draw.getResources().getXml(palette);
        int count = 0;
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
                if (event == XmlPullParser.TEXT)
                    count++;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return count;
    }

    /**
     * With width 40 the line covers y 30 to 70 around y=50, and the round caps reach 20 past x=20
     * and x=200.
     */
    @Test
    public void aFingerPaintsStrokesInTheBrushColourAndWidth() {
        MyAbsolutelayout.mPaint.setColor(Color.BLUE);
        MyAbsolutelayout.mPaint.setStrokeWidth(40);
        stroke(20, 200, 50);
        Bitmap shown = screen();
        assertEquals(Color.BLUE, shown.getPixel(100, 50));
        // y=68 is 18 below the centre, inside the half-width of 20; y=74 is 24 below, outside it.
        assertEquals(Color.BLUE, shown.getPixel(100, 68));
        assertTrue(shown.getPixel(100, 74) != Color.BLUE);
        // x=230 lies 30 past the end at 200, beyond the cap's reach of 20.
        assertTrue(shown.getPixel(230, 50) != Color.BLUE);
    }

    @Test
    public void theEraserClearsAllPaint() {
        stroke(20, 200, 50);
        draw.findViewById(R.id.xiejia).performClick();
        Bitmap layer = MyAbsolutelayout.mBitmap;
        // Sampling every fifth pixel both ways is enough to catch the 40-wide stroke if the eraser
        // left any of it.
        for (int x = 0; x < layer.getWidth(); x += 5)
            for (int y = 0; y < layer.getHeight(); y += 5)
                assertEquals(Color.TRANSPARENT, layer.getPixel(x, y));
    }

    @Test
    public void theBrushDialogShowsEachPaletteAndSetsTheBrush() {
        TableLayout table = openBrush();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each row holds a style button and its text, colour and link lists. The table's row count
        // must equal each list's length, so the three lists of a style must be the same size.
        int[][] styles = {{R.id.color_classic, R.xml.alltext_classics, R.xml.allcolor_classics, R.xml.alllink_classics},
                {R.id.color_brights, R.xml.alltext_brights, R.xml.allcolor_brights, R.xml.alllink_brights},
                {R.id.color_soft_shades, R.xml.alltext_soft_shades, R.xml.allcolor_soft_shades, R.xml.alllink_soft_shades},
                {R.id.color_2013, R.xml.alltext_2011_2013, R.xml.allcolor_2011_2013, R.xml.alllink_2011_2013},
                {R.id.color_2010, R.xml.alltext_2010, R.xml.allcolor_2010, R.xml.alllink_2010}};
        for (int[] style : styles) {
            dialog.findViewById(style[0]).performClick();
            assertEquals(entries(style[1]), table.getChildCount());
            assertEquals(entries(style[2]), table.getChildCount());
            assertEquals(entries(style[3]), table.getChildCount());
        }

        TableRow row = (TableRow) table.getChildAt(0);
        Button name = (Button) row.getChildAt(1);
        // Tapping the first cell of a row sets the brush to the text colour of that row's name
        // button, and the toast names it.
        row.getChildAt(0).performClick();
        assertEquals(name.getCurrentTextColor(), MyAbsolutelayout.mPaint.getColor());
        assertEquals(draw.getString(R.string.tips, name.getText()), ShadowToast.getTextOfLatestToast());

        // A new dialog is opened each time, because picking from one presumably closes it; cells 1
        // and 2 also set the colour, while cell 3 opens an https page.
        row = (TableRow) openBrush().getChildAt(1);
        row.getChildAt(1).performClick();
        assertEquals(((Button) row.getChildAt(1)).getCurrentTextColor(), MyAbsolutelayout.mPaint.getColor());
        row = (TableRow) openBrush().getChildAt(2);
        row.getChildAt(2).performClick();
        assertEquals(((Button) row.getChildAt(1)).getCurrentTextColor(), MyAbsolutelayout.mPaint.getColor());
        row = (TableRow) openBrush().getChildAt(3);
        row.getChildAt(3).performClick();
        Intent buy = shadowOf(draw).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertTrue(buy.getData().toString().startsWith("https://"));

        openBrush();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.paint_seekBar)).setProgress(30);
        // The slider's progress becomes the stroke width unchanged, so 30 gives 30.
        assertEquals(30f, MyAbsolutelayout.mPaint.getStrokeWidth(), 0f);
    }

    @Test
    public void theSkinSliderFadesBetweenTheWhiteAndTheYellowHand() {
        SeekBar skin = (SeekBar) draw.findViewById(R.id.seekBar1);
        ImageView white = (ImageView) draw.findViewById(R.id.hand_photo1);
        ImageView yellow = (ImageView) draw.findViewById(R.id.hand_photo2);
        // At 25 the white hand is half faded (127) and the yellow is opaque; at 75 the white is
        // nearly gone (1) and the yellow is half.
        skin.setProgress(25);
        assertEquals(127, white.getImageAlpha());
        assertEquals(255, yellow.getImageAlpha());
        skin.setProgress(75);
        assertEquals(1, white.getImageAlpha());
        assertEquals(127, yellow.getImageAlpha());
    }

    @Test
    public void theScreenshotIsSentAsAnAttachment() {
        draw.findViewById(R.id.other).performClick();
        Intent chooser = shadowOf(draw).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT. The attached file must sit
        // directly in HOME_DIR and hold data.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File shot = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(Properties.HOME_DIR, shot.getParentFile().getName());
        assertTrue(shot.length() > 0);
    }
}
