/*
 * Robolectric tests that start ListActivity and drive the gallery through login and session reuse,
 * row contents, paging and refresh, the three filters, favourites and deletes, uploads by camera
 * or picker followed by a crop, the big picture and the jigsaw launch. Some steps go through the
 * activity's views and others call Host.binder directly. Results arrive after background work, so
 * checks poll with Host.idleUntil instead of asserting at once. Host.prepare runs before each
 * test, and again before any second start.
 */
package com.lorrimex.colorfulnails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrimex.colorfulnails.jigsaw.Jigsaw;
import com.lorrimex.colorfulnails.platform.PicInfo;
import com.markupartist.android.widget.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gallery's jobs, run from ListActivity against the picture-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    private ListActivity activity;
    private PullToRefreshListView list;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        list = (PullToRefreshListView) activity.findViewById(android.R.id.list);
        // Waits until the adapter holds more than one item, a sign that the first load has filled
        // the list.
        Host.idleUntil(() -> list.getAdapter().getCount() > 1);
    }

    /**
     * Adapter position 0 and the last position are not pictures: the last is the load-more row
     * clicked in the paging test. So picture k is at position k+1.
     */
    private List<PicInfo> rows() {
        List<PicInfo> rows = new ArrayList<PicInfo>();
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
            rows.add((PicInfo) list.getAdapter().getItem(i));
        return rows;
    }

    /**
     * The list keeps views only for visible rows. The row is scrolled into view, the looper is
     * idled so layout runs, and the child index is then taken relative to the first visible
     * position.
     */
    private View row(int i) {
        list.setSelection(i + 1);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
    }

    // As a pull does; a fetch still in flight would make the refresh a no-op, so it ends first.
    private void pull() throws Exception {
        Thread.sleep(300);
        // prepareForRefresh puts the header into its refreshing state before onRefresh fires the
        // refresh listener.
        list.prepareForRefresh();
        list.onRefresh();
    }

    /**
     * Reports which drawable resource the image was inflated from, so icons can be told apart
     * without comparing bitmaps.
     */
    private static int resourceOf(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The toast appears only after the background call ends, so this polls for the exact text.
     */
    private static void toast(int text) throws Exception {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        Host.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firstStartLogsInBehindAProgressDialogAndALaterStartLoadsTheSession() throws Exception {
        // The first start has no saved session, so it must log in; the latest dialog should be the
        // progress dialog, and login is done once it hides.
        ActivityController<ListActivity> first = Robolectric.buildActivity(ListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog);
        Host.idleUntil(() -> !progress.isShowing());
        // The logged-in user id stored under "user_id" must match what the service reports.
        String user = Host.service.getFrameworkDatabase().getOptionAsString("user_id");
        assertEquals(user, Host.binder.getCurrentUserId());
        // The sleep and idle let the remaining background work and posted callbacks finish before
        // the activity is destroyed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();

        Host.prepare();
        open();
        // The latest dialog is still the first one, so this start showed no progress dialog, yet
        // the same user is current: the session was loaded, not logged in again.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(user, Host.binder.getCurrentUserId());
    }

    @Test
    public void rowsShowTheCountTheThumbnailAndTheOwnersButton() throws Exception {
        // Another user's picture exists before the gallery opens; the own 50x50 upload comes after
        // and only shows up once a pull refreshes the list.
        String other = Host.anotherUserShares(Host.picture(60, 90));
        open();
        String me = Host.binder.getCurrentUserId();
        Host.binder.uploadPic(Host.picture(50, 50));
        pull();
        Host.idleUntil(() -> me.equals(rows().get(0).getAdmin()));
        assertEquals(other, rows().get(1).getAdmin());
        // An own row shows the delete icon in the favourite button's place, and another user's row
        // shows the plain favourite icon.
        assertEquals(R.drawable.icon_delete, resourceOf(row(0), R.id.imagebuttonFav));
        assertEquals(R.drawable.icon_favorite, resourceOf(row(1), R.id.imagebuttonFav));
        assertEquals("0 liked it", ((TextView) row(1).findViewById(R.id.textViewNo)).getText().toString());
        // The thumbnail loads later, so the check polls until a bitmap scaled to IMAGE_SMALL_WIDTH
        // is shown.
        Host.idleUntil(() -> {
            Drawable thumbnail = ((ImageView) row(1).findViewById(R.id.imageViewAvatar)).getDrawable();
            return thumbnail instanceof BitmapDrawable
                    && ((BitmapDrawable) thumbnail).getBitmap().getWidth() == Properties.IMAGE_SMALL_WIDTH;
        });
    }

    @Test
    public void loadMoreAppendsTheNextPageAndPullToRefreshReplacesTheList() throws Exception {
        // Twelve pictures fill more than one page of ten.
        Bitmap[] pictures = new Bitmap[12];
        for (int i = 0; i < pictures.length; i++)
            pictures[i] = Host.picture(40, 40);
        Host.anotherUserShares(pictures);
        open();
        List<PicInfo> first = rows();
        assertEquals(10, first.size());

        // Position 11 is the load-more row that follows the ten pictures.
        row(first.size()).performClick();
        Host.idleUntil(() -> rows().size() > 10);
        assertEquals(first.get(9).getId(), rows().get(9).getId());
        // Ids fall by one down the list: if row 9 has id 3, the first appended row has id 2, so
        // the next page starts where the first ended.
        assertEquals(Integer.parseInt(first.get(9).getId()) - 1, Integer.parseInt(rows().get(10).getId()));

        pull();
        // A pull drops the appended rows and shows only the first page again, with the same top
        // picture.
        Host.idleUntil(() -> rows().size() == 10);
        assertEquals(first.get(0).getId(), rows().get(0).getId());
    }

    @Test
    public void allMineAndFavouritesFilterTheList() throws Exception {
        Host.anotherUserShares(Host.picture(40, 40), Host.picture(40, 40));
        open();
        String me = Host.binder.getCurrentUserId();
        Host.binder.uploadPic(Host.picture(50, 50));
        // The own upload is not shown yet because there has been no pull, so row 1 is the second
        // of the other user's pictures.
        String liked = rows().get(1).getId();
        Host.binder.addFav(liked);

        activity.findViewById(R.id.mypic).performClick();
        Host.idleUntil(() -> rows().size() == 1 && me.equals(rows().get(0).getAdmin()));
        // The mine filter stores KEY_OWNER as "true". The favourites filter clears it to "", and
        // "all" leaves KEY_FAV empty, so the two filters never stack.
        assertEquals("true", Host.service.getFrameworkDatabase().getOptionAsString(Properties.KEY_OWNER));

        activity.findViewById(R.id.favpic).performClick();
        Host.idleUntil(() -> rows().size() == 1 && liked.equals(rows().get(0).getId()));
        assertEquals("", Host.service.getFrameworkDatabase().getOptionAsString(Properties.KEY_OWNER));

        activity.findViewById(R.id.allpic).performClick();
        // More than two rows means both of the other user's pictures plus the own one.
        Host.idleUntil(() -> rows().size() > 2);
        assertEquals("", Host.service.getFrameworkDatabase().getOptionAsString(Properties.KEY_FAV));
    }

    @Test
    public void favouriteTurnsOnAndOffAndDeleteRemovesOwnPicture() throws Exception {
        Host.anotherUserShares(Host.picture(40, 40));
        open();
        String liked = rows().get(0).getId();
        // On another user's picture the same button toggles the favourite; the count, its label
        // and the icon all follow each change.
        row(0).findViewById(R.id.imagebuttonFav).performClick();
        toast(R.string.addfav_success);
        assertEquals("1", Host.binder.refreshPicInfo(liked).getFavno());
        assertEquals("1 liked it", ((TextView) row(0).findViewById(R.id.textViewNo)).getText().toString());
        assertEquals(R.drawable.icon_favorite_on, resourceOf(row(0), R.id.imagebuttonFav));

        row(0).findViewById(R.id.imagebuttonFav).performClick();
        toast(R.string.deletefav_success);
        assertEquals("0", Host.binder.refreshPicInfo(liked).getFavno());
        assertEquals("0 liked it", ((TextView) row(0).findViewById(R.id.textViewNo)).getText().toString());
        assertEquals(R.drawable.icon_favorite, resourceOf(row(0), R.id.imagebuttonFav));

        Host.binder.uploadPic(Host.picture(50, 50));
        pull();
        Host.idleUntil(() -> !liked.equals(rows().get(0).getId()));
        String mine = rows().get(0).getId();
        // On an own picture that button deletes it. Afterwards the liked picture is back on top,
        // and looking up the deleted id returns null.
        row(0).findViewById(R.id.imagebuttonFav).performClick();
        toast(R.string.deletepic_success);
        Host.idleUntil(() -> liked.equals(rows().get(0).getId()));
        assertNull(Host.binder.refreshPicInfo(mine));
    }

    /**
     * Plays the crop step. The crop must target the given source; a 480x480 JPEG is placed at the
     * crop's output uri as if the crop had written it. The result then arrives, and the test waits
     * for the upload toast.
     */
    private void answerCrop(Uri source) throws Exception {
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(source, crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Host.picture(480, 480).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(activity.getContentResolver()).registerInputStream(output,
                new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        toast(R.string.uplaad_picture_succeess);
    }

    @Test
    public void uploadFromTheCameraAndFromTheGalleryAddsOwnPictures() throws Exception {
        open();
        String me = Host.binder.getCurrentUserId();
        activity.findViewById(R.id.upload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to its own EXTRA_OUTPUT uri, so its result carries no data, and that
        // uri becomes the crop source.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        answerCrop((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Host.idleUntil(() -> me.equals(rows().get(0).getAdmin()));
        String fromCamera = rows().get(0).getId();

        activity.findViewById(R.id.upload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picker returns the chosen picture as the result's data uri, which is then cropped.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        answerCrop(picked);
        // The new top row must be own and must differ from the camera upload, so the second upload
        // really added a picture.
        Host.idleUntil(() -> me.equals(rows().get(0).getAdmin()) && !fromCamera.equals(rows().get(0).getId()));
    }

    @Test
    public void thumbnailOpensTheBigPictureAtScreenWidth() throws Exception {
        // A 2:1 source still ends up as a square bitmap as wide as the screen, which the width and
        // height checks below show.
        Host.anotherUserShares(Host.picture(60, 30));
        open();
        row(0).findViewById(R.id.imageViewAvatar).performClick();
        ImageView big = null;
        // The big picture's dialog is found by looking for the Bigpic view among all shown
        // dialogs.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(R.id.Bigpic) != null)
                big = (ImageView) dialog.findViewById(R.id.Bigpic);
        ImageView shown = big;
        Host.idleUntil(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == ListActivity.width);
        assertEquals(ListActivity.width, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void jigsawButtonPlaysThatPictureWithItsThumbnailAndTimer() throws Exception {
        Host.anotherUserShares(Host.picture(90, 90));
        open();
        row(0).findViewById(R.id.imagebuttonJigsaw).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Jigsaw.class.getName(), started.getComponent().getClassName());
        // The jigsaw gets the row's picture id through the "picId" extra.
        assertEquals(rows().get(0).getId(), started.getStringExtra("picId"));

        Jigsaw jigsaw = Robolectric.buildActivity(Jigsaw.class, started).setup().get();
        LinearLayout board = (LinearLayout) jigsaw.findViewById(R.id.GameViewLayout);
        ImageView head = (ImageView) jigsaw.findViewById(R.id.Head1);
        // One child on the board means the puzzle is built. The head image must be the thumbnail
        // scaled to IMAGE_SMALL_WIDTH.
        Host.idleUntil(() -> board.getChildCount() == 1 && head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == Properties.IMAGE_SMALL_WIDTH);
        // Two seconds of fake clock give two ticks, so the timer reads 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(jigsaw.getString(R.string.str_time_consume, "00:02"),
                ((TextView) jigsaw.findViewById(R.id.Score1)).getText().toString());
    }
}
