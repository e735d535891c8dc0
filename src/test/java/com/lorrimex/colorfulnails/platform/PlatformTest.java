/*
 * Robolectric tests of ContextService through Host. Before each test, Host starts the local
 * picture server if none is running, then builds a new service and its binder. The tests call the
 * service's ContextHandler and DatabaseHandler, often writing one way (binder or handler) and
 * reading back the other, so both paths must reach the same stores. Host.server is static and
 * outlives a test: the avatar test stops it and clears it, and the next setUp starts another. The
 * unqualified extension ids and states come from the implemented ExtensionProperties.
 */
package com.lorrimex.colorfulnails.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.lorrimex.colorfulnails.Host;
import com.lorrimex.colorfulnails.Properties;
import com.lorrimex.colorfulnails.extension.ExtensionProperties;
import com.lorrimex.colorfulnails.platform.service.ContextException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The service's calls: extension commands, the proxy, the database, ContextHandler's rules and PushResult. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformTest implements ExtensionProperties {

    /**
     * Taken from the service that Host.prepare builds anew before each test, so no test sees
     * another test's handler objects.
     */
    private ContextHandler ctx;
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        // Starts the picture server only when Host.server is null; the avatar test nulls it after
        // stopping it, so this call starts a fresh one.
        Host.prepare();
        ctx = Host.service.getContextHandler();
        db = Host.service.getFrameworkDatabase();
    }

    /**
     * Keeps the list's order, so whole pages can be compared as lists of ids.
     */
    private static List<String> ids(List<PicInfo> pics) {
        List<String> ids = new ArrayList<String>();
        for (PicInfo pic : pics)
            ids.add(pic.getId());
        return ids;
    }

    @Test
    public void activeExtensionsReceivePostedCommandsAndInactiveOnesDropThem() throws Exception {
        // Every id in IDS starts inactive on a fresh service; only ID_PICLIST is then activated.
        for (String id : IDS)
            assertEquals(INACTIVE, Host.service.getExtensionState(id));
        BlockingQueue<Command> received = new LinkedBlockingQueue<Command>();
        Host.binder.changeExtensionState(ID_PICLIST, ACTIVE);
        // The receiver listens for ID_PICLIST through the binder and adds each command to the
        // queue, so poll can wait up to five seconds for delivery.
        CommandReceiver receiver = new CommandReceiver(Host.binder, ID_PICLIST, received::add);
        Command first = new Command(), second = new Command();
        Host.service.postCommand(ID_PICLIST, first);
        // assertSame requires the very object that was posted, not an equal copy.
        assertSame(first, received.poll(5, TimeUnit.SECONDS));

        // Commands posted while ID_PICLIST is inactive, and one for an id that never reported a
        // state, must be dropped: the next item polled has to be second.
        Host.binder.changeExtensionState(ID_PICLIST, INACTIVE);
        Host.service.postCommand(ID_PICLIST, new Command());
        Host.service.postCommand("NEVER_REPORTED", new Command());
        Host.binder.changeExtensionState(ID_PICLIST, ACTIVE);
        Host.service.postCommand(ID_PICLIST, second);
        assertSame(second, received.poll(5, TimeUnit.SECONDS));

        // After stop, and a short pause for it to take effect, a posted command must not reach the
        // queue within 300 ms.
        receiver.stop();
        Thread.sleep(100);
        Host.service.postCommand(ID_PICLIST, new Command());
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aWaitingProxyHoldsItsCallsUntilInit() throws Exception {
        DefaultContextProxy proxy = new DefaultContextProxy(null);
        Thread call = new Thread(() -> {
            try {
                proxy.setOption("held", "passed");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // With no binder given, the proxy must hold setOption: after 300 ms the calling thread is
        // still alive and the option is still unset.
        call.start();
        call.join(300);
        assertTrue(call.isAlive());
        assertNull(db.getOptionAsString("held"));
        // init with the binder releases the held call, which then stores the option; join allows
        // up to 5 s for that.
        proxy.init(Host.binder);
        call.join(5000);
        assertEquals("passed", db.getOptionAsString("held"));
    }

    @Test
    public void databaseSetsReplacesAndDeletesOptionsPicturesAndAvatars() throws Exception {
        // A second set replaces the value, and setting null deletes the key rather than storing a
        // null.
        Host.binder.setOption("key", "one");
        Host.binder.setOption("key", "two");
        assertEquals("two", db.getOptionAsString("key"));
        Host.binder.setOption("key", null);
        assertNull(db.getOptionAsString("key"));

        PicInfo pic = new PicInfo();
        pic.setId("p1");
        pic.setFavno("3");
        pic.setAdmin("u1");
        pic.setFavored("false");
        pic.setAvatarUrl("small");
        pic.setAvatarOriginalUrl("big");
        // Storing the same id again replaces its row: favno goes from 3 to 4, and the other five
        // fields read back unchanged.
        db.setPicsInfo(pic);
        pic.setFavno("4");
        db.setPicsInfo(pic);
        PicInfo stored = ctx.getPicInfo("p1");
        assertEquals(List.of("p1", "4", "u1", "false", "small", "big"), List.of(stored.getId(), stored.getFavno(),
                stored.getAdmin(), stored.getFavored(), stored.getAvatarUrl(), stored.getAvatarOriginalUrl()));
        // Deleting through the binder is checked through the database, so both must reach the same
        // store.
        Host.binder.deletePicInfo("p1");
        assertNull(db.getPicInfo("p1"));

        // Cached avatars are bytes keyed by URL; an unknown URL gives null, not an empty array.
        db.cacheAvatar("url", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, db.getCachedAvatar("url"));
        assertNull(db.getCachedAvatar("other url"));
    }

    @Test
    public void filtersAndOffsetsPickThePageAndTheLastPageIsCached() throws Exception {
        // Host forgets the other user's session, so loginAutomatically makes a new user, who
        // uploads three; the server then holds five pictures.
        String other = Host.anotherUserShares(Host.picture(40, 40), Host.picture(40, 40));
        ctx.loginAutomatically();
        String me = ctx.getCurrentUserId();
        for (int i = 0; i < 3; i++)
            ctx.uploadPic(Host.picture(30, 30));

        ctx.setOption(Properties.KEY_OWNER, Properties.VAL_OWNER_YES);
        List<PicInfo> mine = ctx.getPiclist(0);
        assertEquals(3, mine.size());
        for (PicInfo pic : mine)
            assertEquals(me, pic.getAdmin());
        // The argument is an offset in pictures, not a page number: offset 2 of three gives only
        // the third, and that last result is what getCachedPiclist returns.
        List<PicInfo> rest = ctx.getPiclist(2);
        assertEquals(List.of(mine.get(2).getId()), ids(rest));
        assertEquals(ids(rest), ids(ctx.getCachedPiclist()));

        ctx.setOption(Properties.KEY_OWNER, Properties.VAL_OWNER_ANY);
        // The server lists newest first, so this user's three pictures fill indexes 0 to 2 and
        // index 3 is one of the other user's.
        PicInfo liked = ctx.getPiclist(0).get(3);
        assertEquals(other, liked.getAdmin());
        ctx.addFav(liked.getId());
        // With the favourites filter on, only the one liked picture comes back, marked favored
        // with the string "true".
        ctx.setOption(Properties.KEY_FAV, Properties.VAL_FAV_YES);
        List<PicInfo> favourites = ctx.getPiclist(0);
        assertEquals(List.of(liked.getId()), ids(favourites));
        assertEquals("true", favourites.get(0).getFavored());
    }

    @Test
    public void avatarsComeFromTheirCacheAndADownServerGivesAnEmptyList() throws Exception {
        Host.anotherUserShares(Host.picture(40, 40), Host.picture(40, 40));
        ctx.loginAutomatically();
        List<PicInfo> pics = ctx.getPiclist(0);
        // Fetching this avatar while the server runs fills the cache that the reads below depend
        // on.
        assertEquals(Properties.IMAGE_SMALL_WIDTH, ctx.getAvatar(pics.get(0).getId()).getWidth());

        // With the server stopped nothing answers, and the null lets the next prepare start
        // another server.
        Host.server.stop(0);
        Host.server = null;
        Bitmap cached = ctx.getAvatar(pics.get(0).getId());
        assertEquals(Properties.IMAGE_SMALL_WIDTH, cached.getWidth());
        // The second avatar was never fetched, so with no server it is null.
        assertNull(ctx.getAvatar(pics.get(1).getId()));
        // A failed listing gives an empty list, while delete throws ContextException with
        // NETWORK_ERROR.
        assertTrue(ctx.getPiclist(0).isEmpty());
        try {
            ctx.delete(pics.get(0).getId());
            fail();
        } catch (ContextException e) {
            assertEquals("NETWORK_ERROR", e.getMessage());
        }
    }

    @Test
    public void pushResultReadsSuccessFailureAndTextThatIsNotJson() {
        // Status "fail" is a failure whose errMsg becomes the error message.
        assertTrue(new PushResult("{\"status\":\"success\"}").isSuccess());
        PushResult failed = new PushResult("{\"status\":\"fail\",\"errMsg\":\"not logged in\"}");
        assertFalse(failed.isSuccess());
        assertEquals("not logged in", failed.getErrorMessage());
        // Text that is not JSON is a failure with no JSON object, though the raw text is still
        // kept.
        PushResult garbage = new PushResult("<html>");
        assertFalse(garbage.isSuccess());
        assertNull(garbage.getResponseJSON());
        assertEquals("<html>", garbage.getResponseString());
    }
}
