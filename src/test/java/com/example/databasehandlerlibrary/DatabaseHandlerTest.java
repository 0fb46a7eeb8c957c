/*
 * Checks DatabaseHandler against a Robolectric application, reading its results only as the
 * brace-wrapped record text it returns. Every test gets a fresh handler, and a replaced CloseGuard
 * tracker records each cursor opened during the test. The after-method restores the former tracker
 * and fails the test if any cursor is still open. The tests cover the owner row present from first
 * use, accepting friends and cafes, coupons, and seeding and clearing the sample data.
 */
package com.example.databasehandlerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import dalvik.system.CloseGuard;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * Whole strings are compared, so field order and the absence of quotes matter here.
     */
    private static final String OWNER = "{id:1,uid:owner-no-uid,name:owner,role:owner,auth:1}";

    private Application app;
    private DatabaseHandler handler;
    private CloseGuard.Tracker formerTracker;
    /**
     * Holds the allocation sites of cursors opened but not yet closed; it is synchronized because
     * the tracker is global to the process.
     */
    private final Set<Throwable> openCursors = Collections.synchronizedSet(new HashSet<>());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        handler = new DatabaseHandler(app);
        // Every cursor that a call opens must be closed before the call returns.
        formerTracker = CloseGuard.getTracker();
        // The former tracker was saved just above, so teardown can put it back.
        CloseGuard.setTracker(new CloseGuard.Tracker() {
            @Override
            public void open(Throwable allocationSite) {
                // Only sites whose message mentions Cursor are counted, so other guarded resources
                // are ignored; valueOf turns a null message into text instead of throwing.
                if (String.valueOf(allocationSite.getMessage()).contains("Cursor")) {
                    openCursors.add(allocationSite);
                }
            }

            @Override
            public void close(Throwable allocationSite) {
                // Throwable keeps identity equality, so removal matches only the very instance
                // that open recorded.
                openCursors.remove(allocationSite);
            }
        });
    }

    @After
    public void everyCursorIsClosed() {
        // The tracker is restored before the check, so a failing test still leaves later tests
        // with the usual tracker.
        CloseGuard.setTracker(formerTracker);
        if (!openCursors.isEmpty()) {
            // The leaked site becomes the cause, so the failure shows the stack where that cursor
            // was opened.
            throw new AssertionError("a cursor was left open", openCursors.iterator().next());
        }
    }

    @Test
    public void firstUseCreatesTheOwnerInCafeniwaAndLaterHandlersShareIt() {
        assertEquals(OWNER, handler.getUser(1));
        assertTrue(app.getDatabasePath("cafeniwa").exists());
        assertEquals("", handler.getFriends());
        assertEquals("", handler.getUnAuthFriends());
        assertEquals("", handler.getCafes(1));
        assertEquals("", handler.getUnAuthCafes());
        assertEquals("", handler.getCoupons(1));

        handler.addFriend("ann-uid", "ann");
        // A second handler sees ann, so rows live in the shared database file rather than in
        // handler state; ann gets id 2 because the owner holds 1.
        assertEquals("{id:2,uid:ann-uid,name:ann,role:friend,auth:0}",
                new DatabaseHandler(app).SearchFriend("ann-uid"));
    }

    @Test
    public void askedFriendWaitsUntilAccepted() {
        handler.addFriend("zoe-uid", "zoe");
        assertEquals("{id:2,uid:zoe-uid,name:zoe,role:friend,auth:0}", handler.getUnAuthFriends());
        // The owner has auth 1 too, but is no friend.
        assertEquals("", handler.getFriends());

        // Accepting sets auth from 0 to 1, which moves zoe from the waiting list to the friend
        // list.
        handler.AuthenticateFriend(2);
        assertEquals("{id:2,uid:zoe-uid,name:zoe,role:friend,auth:1}", handler.getFriends());
        assertEquals("", handler.getUnAuthFriends());
    }

    @Test
    public void lookupsMissWithEmptyTextButSearchFriendWithNull() {
        assertEquals(OWNER, handler.SearchFriend("owner-no-uid"));
        // Only SearchFriend returns null on a miss; the other lookups return empty text.
        assertNull(handler.SearchFriend("nobody"));
        assertEquals("", handler.getUser(99));
        assertEquals("", handler.getCafe(99));
        assertEquals("", handler.getCoupon(99));
    }

    @Test
    public void editProfileChangesOnlyTheName() {
        handler.EditProfile(1, "mika");
        assertEquals("{id:1,uid:owner-no-uid,name:mika,role:owner,auth:1}", handler.getUser(1));
    }

    @Test
    public void cafeIsAddedAuthenticatedAndMoved() {
        // The arguments map to name, url, count, user_id, auth, image_number, color, object_number
        // and block_number, and auth 0 leaves the cafe waiting.
        handler.addCafe("cafe x", "http://x.example", 3, 1, 0, 2, "red", 5, 6);
        String waiting = "{id:1,name:cafe x,url:http://x.example,count:3,user_id:1,auth:0,"
                + "image_number:2,color:red,object_number:5,block_number:6}";
        assertEquals(waiting, handler.getCafe(1));
        assertEquals(waiting, handler.getUnAuthCafes());
        assertEquals("", handler.getCafes(1));

        // Authenticating also overwrites color and object_number, while block_number 6 stays.
        handler.AuthenticateCafe(1, "blue", 7);
        String authenticated = "{id:1,name:cafe x,url:http://x.example,count:3,user_id:1,auth:1,"
                + "image_number:2,color:blue,object_number:7,block_number:6}";
        assertEquals(authenticated, handler.getCafe(1));
        assertEquals(authenticated, handler.getCafes(1));
        assertEquals("", handler.getUnAuthCafes());

        // Only block_number changes, from 6 to 9.
        handler.MoveCafe(1, 9);
        String moved = authenticated.replace("block_number:6", "block_number:9");
        assertEquals(moved, handler.getCafe(1));

        // getCafes lists the given user's cafes only.
        handler.addCafe("cafe y", "http://y.example", 1, 2, 1, 0, "green", 0, 1);
        assertEquals(moved, handler.getCafes(1));
        // cafe y is added already authenticated for user 2, takes id 2 and is listed only under
        // user 2.
        assertTrue(handler.getCafes(2).startsWith("{id:2,name:cafe y,"));
    }

    @Test
    public void couponIsAddedListedAndUsed() {
        handler.addCoupon("tea", 2, 1);
        handler.addCoupon("cake", 5, 1);
        handler.addCoupon("other cafe", 5, 2);
        assertEquals("{id:1,name:tea,level:2,cafe_id:1,used:0}", handler.getCoupon(1));

        handler.UseCoupon(1);
        // Records come in id order and are filtered by cafe, so the coupon of cafe 2 is absent.
        assertEquals("{id:1,name:tea,level:2,cafe_id:1,used:1}{id:2,name:cake,level:5,cafe_id:1,used:0}",
                handler.getCoupons(1));
    }

    @Test
    public void createDataBaseSeedsTheSample() {
        handler.CreateDataBase();

        assertEquals("{id:2,uid:alice-no-uid,name:alice,role:friend,auth:1}"
                + "{id:3,uid:bob-no-uid,name:bob,role:friend,auth:1}", handler.getFriends());
        String waiting = handler.getUnAuthFriends();
        for (String name : new String[] {"carol", "dave", "erin", "frank", "grace"}) {
            assertTrue(waiting.contains("name:" + name + ",role:friend,auth:0}"));
        }
        // Splitting on the opening brace gives one piece more than there are records; for example,
        // five waiting friends give six pieces.
        assertEquals(5, waiting.split("\\{").length - 1);

        String cafes = handler.getCafes(1);
        assertTrue(cafes.startsWith("{id:1,name:geek cafe,") && cafes.contains("{id:2,name:Jcafe,"));
        // The third sample cafe has user_id 0 and auth 0, so it is listed only here.
        assertEquals("{id:3,name:きらめき,url:http://cafe-c.example,count:1,user_id:0,auth:0,"
                + "image_number:0,color:color,object_number:0,block_number:8}", handler.getUnAuthCafes());
        assertEquals("{id:7,name:ドリンク5%オフ,level:2,cafe_id:3,used:0}"
                + "{id:8,name:ドリンク10%オフ,level:5,cafe_id:3,used:0}"
                + "{id:9,name:ドリンク20%オフ,level:10,cafe_id:3,used:0}", handler.getCoupons(3));
        assertEquals(3, handler.getCoupons(1).split("\\{").length - 1);
        assertEquals(3, handler.getCoupons(2).split("\\{").length - 1);
    }

    @Test
    public void deleteDataBaseKeepsOnlyTheOwner() {
        handler.CreateDataBase();
        handler.EditProfile(1, "mika");

        // The owner keeps the edited name, so deleting clears the other rows rather than
        // recreating the owner.
        handler.DeleteDataBase();

        assertEquals("{id:1,uid:owner-no-uid,name:mika,role:owner,auth:1}", handler.getUser(1));
        assertEquals("", handler.getUser(2));
        assertEquals("", handler.getFriends());
        assertEquals("", handler.getUnAuthFriends());
        assertEquals("", handler.getCafes(1));
        assertEquals("", handler.getUnAuthCafes());
        assertEquals("", handler.getCoupons(1));
    }
}
