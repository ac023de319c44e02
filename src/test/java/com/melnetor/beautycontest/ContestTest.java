/*
 * Robolectric tests that drive the contest screens (home, join, vote and details) the way a user
 * does, against a local stub server started before every test on a fixed port. Helpers reach that
 * server over plain HTTP as any device id, so a test can upload works, vote and read a device's
 * works, both to set up state and to check what the app sent. The app's own calls run on
 * background threads, so assertions wait with waitFor, which keeps idling the main looper until a
 * condition holds. idleFor advances the looper clock to run delayed steps such as animations and
 * timeouts.
 */
package com.melnetor.beautycontest;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melnetor.beautycontest.model.ContestRequest;
import com.melnetor.beautycontest.model.infos.CampaignInfo;
import com.melnetor.beautycontest.model.infos.DetailWorkInfo;
import com.melnetor.beautycontest.model.infos.PersonalWorkInfo;
import com.melnetor.beautycontest.ui.widget.TwoLabelLayout;
import com.melnetor.beautycontest.voteview.VoteView;
import com.melnetor.gallery.GalleryActivity;
import com.melnetor.share.ShareActivityTest;
import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.AppGlobals;
import com.taldetix.autostamper.R;
import com.taldetix.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contest's jobs as a user runs them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ContestTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start(StubServer.PORT);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // helpers: wait for the app's background calls; talk to the server as other devices

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 20 ms sleep each, about 10 seconds of wall time. Each round
        // first runs whatever the main looper holds, so results posted to the main thread by
        // background work are handled before the condition is checked.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Failing with the condition's name shows which wait ran out.
        throw new AssertionError("timed out waiting for " + what);
    }

    private static void waitForFinish(final Activity activity) throws Exception {
        waitFor("finish", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static void idleFor(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due, without
        // real waiting; idleFor(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static JSONObject call(String pathAndQuery, byte[] form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/contest/" + pathAndQuery).openConnection();
        // A null form makes a GET; otherwise the bytes are sent as a form-encoded POST body.
        if (form != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form);
            out.close();
        }
        // The \A delimiter makes the Scanner return the whole body as one token, which is then
        // parsed as a JSON object.
        return new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private static int upload(String device, String insId) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/contest/upload?"
                + ContestRequest.query("deviceId", device, "insId", insId)).openConnection();
        conn.setDoOutput(true);
        // The picture's raw bytes are the request body; the device and the id travel in the query
        // string.
        conn.getOutputStream().write(picture());
        return new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getInt("workId");
    }

    private static void vote(String device, int workId) throws Exception {
        call("vote", ContestRequest.query("deviceId", device, "workId", "" + workId).getBytes());
    }

    /** The device's works, newest first. */
    private static JSONArray worksOf(String device) throws Exception {
        // Page 1 with a page size of 100 holds every work a test here gives one device, the most
        // being 50.
        return call("works?" + ContestRequest.query("deviceId", device, "page", "1", "pageSize", "100"), null).getJSONArray("list");
    }

    private static byte[] picture() throws Exception {
        // Read relative to the working directory, so the tests expect to run from the module
        // folder.
        return Files.readAllBytes(Paths.get("src/main/res/drawable-xhdpi/ic_defualt_banner.png"));
    }

    private static File pictureFile(String name) throws Exception {
        // Written under contest/ in external storage; the picked-picture test builds its provider
        // uri from that same folder.
        File file = new File(Environment.getExternalStorageDirectory(), "contest/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), picture());
        return file;
    }

    /** Votes on every work the server has, so that this device's next vote batch is known. */
    private void voteAll() throws Exception {
        // Keeps asking for this device's vote batch and voting on every work in it until a batch
        // comes back empty. Afterwards a batch holds only works uploaded later, so a vote test
        // knows exactly which cards it will get.
        String me = ContestRequest.getDeviceId(app);
        for (JSONArray batch; (batch = call("votes?" + ContestRequest.query("deviceId", me), null).getJSONArray("list")).length() > 0; ) {
            for (int i = 0; i < batch.length(); i++) {
                vote(me, batch.getJSONObject(i).getInt("workId"));
            }
        }
    }

    private static VoteView cardsOf(Activity vote) {
        // Searches only the direct children of the screen's root. It returns null until the card
        // stack has been added, and a new batch shows up as a different VoteView instance.
        ViewGroup root = (ViewGroup) vote.findViewById(R.id.activity_vote);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof VoteView) {
                return (VoteView) root.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // 1. contest home

    @Test
    public void homeShowsCampaignRankAndOwnWorksAndDeletesThem() throws Exception {
        String me = ContestRequest.getDeviceId(app);
        // A random id acts as another device, so its works never count as this device's own.
        String other = UUID.randomUUID().toString();
        // This device likes the other device's first work, so the ranking has at least one work
        // with a like. kept is the older of this device's two works.
        vote(me, upload(other, "anna"));
        for (int i = 0; i < 3; i++) {
            upload(other, "");
        }
        int kept = upload(me, "me");
        upload(me, "me");

        final HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        final RecyclerView rank = (RecyclerView) home.findViewById(R.id.recyclerview_ranklist);
        // The list counts as loaded once it is visible and has an adapter.
        waitFor("rank list", new Callable<Boolean>() {
            public Boolean call() {
                return rank.getVisibility() == View.VISIBLE && rank.getAdapter() != null;
            }
        });
        assertEquals("Ends on 2033-05-18", text(home, R.id.tv_lable_desc));
        View winning = home.findViewById(R.id.tv_expand_winning);
        assertEquals(View.GONE, winning.getVisibility());
        // The toggle opens the winning rules, which start hidden.
        home.findViewById(R.id.tv_expand_toggle).performClick();
        assertEquals(View.VISIBLE, winning.getVisibility());
        assertTrue(text(home, R.id.tv_expand_winning).contains("most likes win"));
        ViewGroup bottom = (ViewGroup) home.findViewById(R.id.layout_two_label_bottom);
        // While the campaign is enabled, the bottom bar's first button is enabled; the
        // disabled-campaign test checks the opposite.
        assertTrue(bottom.getChildAt(0).isEnabled());

        // ordered by likes; the first three get icons, the others "Nth"; a tap opens the details
        RecyclerView.Adapter adapter = rank.getAdapter();
        // At least the six works uploaded above.
        assertTrue(adapter.getItemCount() >= 6);
        // two cells side by side, both inside the grid
        idleFor(0);
        assertTrue(rank.getChildAt(0).getRight() <= rank.getChildAt(1).getLeft()
                && rank.getChildAt(1).getRight() <= rank.getWidth());
        // Fresh holders bound by hand test the binding at any position, whatever is on screen.
        RankListAdapter.ItemViewHolder first = (RankListAdapter.ItemViewHolder) adapter.createViewHolder(rank, 0);
        adapter.bindViewHolder(first, 0);
        assertEquals(View.VISIBLE, first.topRankIcon.getVisibility());
        assertEquals(View.GONE, first.rankText.getVisibility());
        RankListAdapter.ItemViewHolder fourth = (RankListAdapter.ItemViewHolder) adapter.createViewHolder(rank, 0);
        adapter.bindViewHolder(fourth, 3);
        assertEquals("4th", fourth.rankText.getText().toString());
        fourth.contentImage.performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // Each neighbouring pair is checked, so the list handed to the details screen must be
        // sorted by likes, highest first.
        ArrayList<DetailWorkInfo> ranked = details.getParcelableArrayListExtra("key_detailinfo");
        for (int i = 1; i < ranked.size(); i++) {
            assertTrue(ranked.get(i - 1).getLikesCount() >= ranked.get(i).getLikesCount());
        }
        // key_position is the tapped index and key_type 0 marks the rank list; the details test
        // uses 1 for this device's own works.
        assertEquals(3, details.getIntExtra("key_position", -1));
        assertEquals(0, details.getIntExtra("key_type", -1));

        // "me": the device's works; the ticket opens the share grid; a long press starts deleting
        ((ViewGroup) home.findViewById(R.id.layout_two_labele)).getChildAt(1).performClick();
        final RecyclerView own = (RecyclerView) home.findViewById(R.id.recyclerview_personalwks);
        waitFor("own works", new Callable<Boolean>() {
            public Boolean call() {
                return own.getAdapter() != null && own.getAdapter().getItemCount() == 2;
            }
        });
        home.findViewById(R.id.ticket_btn).performClick();
        GridView grid = (GridView) home.findViewById(R.id.get_ticket_grid_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // With no matching app installed, grid item 2 falls back to the chooser. Its wrapped
        // intent carries the vote page link ending in this device's id, with the ticket title as
        // subject.
        grid.performItemClick(null, 2, 2);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("challengeVote.html?lang=en&deviceId=" + me));
        assertEquals(app.getString(R.string.dialog_share_get_ticket_title), shared.getStringExtra(Intent.EXTRA_SUBJECT));
        // an installed channel gets the link itself
        ShareActivityTest.install("com.whatsapp");
        // Item 1 now targets the installed package directly and sends the same text the chooser
        // got.
        grid.performItemClick(null, 1, 1);
        Intent whatsapp = shadowOf(home).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(shared.getStringExtra(Intent.EXTRA_TEXT), whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        // Back hides the share grid.
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.get_ticket_grid_view).getVisibility());

        // Own works are listed newest first, so child 0 is the second upload. After the confirm
        // button dialog_second, the server keeps only kept and the delete button hides again.
        own.getChildAt(0).performLongClick();
        View delete = home.findViewById(R.id.iv_personalwks_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_second).performClick();
        waitFor("deletion", new Callable<Boolean>() {
            public Boolean call() {
                return own.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals(View.GONE, delete.getVisibility());
        JSONArray left = worksOf(me);
        assertEquals(1, left.length());
        assertEquals(kept, left.getJSONObject(0).getInt("workId"));

        // The bottom bar's first button opens the vote screen.
        bottom.getChildAt(0).performClick();
        assertEquals(VoteActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeWithoutNetworkToastsAndFinishes() {
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class);
        HomePageActivity home = controller.get();
        // The network state is cut before setup runs onCreate, so the screen's first check already
        // finds no connection.
        for (NetworkInfo info : ((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        controller.setup();
        assertTrue(home.isFinishing());
        assertEquals(app.getString(R.string.common_network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownWorksLoadPageByPageWithoutDuplicates() throws Exception {
        String me = ContestRequest.getDeviceId(app);
        // Twelve works make two pages, the first holding at least 10.
        for (int i = 0; i < 12; i++) {
            upload(me, "");
        }
        final HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.layout_two_labele)).getChildAt(1).performClick();
        final RecyclerView own = (RecyclerView) home.findViewById(R.id.recyclerview_personalwks);
        waitFor("first page", new Callable<Boolean>() {
            public Boolean call() {
                return own.getAdapter() != null && own.getAdapter().getItemCount() >= 10;
            }
        });
        // binding the last work asks for the next page; past the last page nothing is asked
        RecyclerView.ViewHolder holder = own.getAdapter().createViewHolder(own, 0);
        own.getAdapter().bindViewHolder(holder, own.getAdapter().getItemCount() - 1);
        waitFor("second page", new Callable<Boolean>() {
            public Boolean call() {
                return own.getAdapter().getItemCount() == 12;
            }
        });
        own.getAdapter().bindViewHolder(holder, 11);
        // The sleep and idle give any request sent after the last page time to land; the count
        // must stay 12.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, own.getAdapter().getItemCount());
        // a page that brings works already shown (after new uploads) adds only the new ones
        JSONArray shown = worksOf(me);
        // A made-up page holding the newest and the oldest shown works plus an unseen id -1. Only
        // the unseen one is added, so the count goes from 12 to 13, which shows duplicates are
        // matched by workId.
        JSONArray page = new JSONArray().put(shown.get(0)).put(shown.get(11)).put(new JSONObject().put("workId", -1));
        home.onPersonalWorks(new PersonalWorkInfo(new JSONObject().put("totalPage", 2).put("list", page)));
        assertEquals(13, own.getAdapter().getItemCount());
        // a later page that fails keeps the works shown
        home.onPersonalWorks(null);
        assertEquals(View.VISIBLE, own.getVisibility());
    }

    @Test
    public void disabledCampaignFadesTheBottomBarOut() throws Exception {
        upload(UUID.randomUUID().toString(), "");
        AppGlobals.worksChanged = false;
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        final RecyclerView rank = (RecyclerView) home.findViewById(R.id.recyclerview_ranklist);
        waitFor("rank list", new Callable<Boolean>() {
            public Boolean call() {
                return rank.getAdapter() != null;
            }
        });
        // the fade ends while the "me" tab shows: the rank list stays hidden
        ((ViewGroup) home.findViewById(R.id.layout_two_labele)).getChildAt(1).performClick();
        // endTime 0 with isEnable false disables the campaign: the bottom buttons are disabled at
        // once, and the bar is gone after a 1000 ms fade.
        home.onCampaignInfo(new CampaignInfo(new JSONObject("{\"endTime\":0,\"isEnable\":false}")));
        ViewGroup bottom = (ViewGroup) home.findViewById(R.id.layout_two_label_bottom);
        assertFalse(bottom.getChildAt(0).isEnabled());
        idleFor(1000);
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.GONE, rank.getVisibility());
        // sharing needs a work of this device
        home.findViewById(R.id.ticket_btn).performClick();
        assertEquals(home.getString(R.string.event_no_work), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedPictureOpensJoinOnlyInsideExternalStorage() throws Exception {
        File picture = pictureFile("picked.png");
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // Picked uris are built on the app's own provider prefix.
        String prefix = "content://com.taldetix.autostamper.provider/images";
        ViewGroup bottom = (ViewGroup) home.findViewById(R.id.layout_two_label_bottom);
        bottom.getChildAt(1).performClick();
        Intent gallery = shadowOf(home).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // A path that climbs out with .. segments starts no screen at all.
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(prefix + "/../../../../etc/hosts")));
        assertNull(shadowOf(home).getNextStartedActivity());

        bottom.getChildAt(1).performClick();
        gallery = shadowOf(home).getNextStartedActivity();
        // A path inside the storage folder opens the join screen. The paths are compared in
        // canonical form because the app may pass the same file spelled differently.
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(prefix + "/contest/picked.png")));
        Intent join = shadowOf(home).getNextStartedActivity();
        assertEquals(JoinActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(picture.getCanonicalPath(), new File(join.getStringExtra("img_path")).getCanonicalPath());
        // a finished join shows the device's works
        shadowOf(home).receiveResult(join, Activity.RESULT_OK, null);
        // A finished join switches the tab row to type 1, the device's own works.
        assertEquals(1, ((TwoLabelLayout) home.findViewById(R.id.layout_two_labele)).getType());
    }

    @Test
    public void formatDateTakesSecondsPastTheIntRangeOfMillis() {
        TimeZone zone = TimeZone.getDefault();
        // UTC makes the expected date independent of the machine's zone; the old zone is restored
        // so other tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertNull(HomePageActivity.formatDate(null));
            // 2,000,000,000 seconds times 1000 is 2,000,000,000,000, far above the int maximum of
            // 2,147,483,647, so the expected date comes out only if the millis are computed as a
            // long; a null time gives null.
            assertEquals("2033-05-18", HomePageActivity.formatDate(2000000000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // 2. join

    private JoinActivity join(String path) {
        // Starts the join screen with the picture's path in img_path, as the home and vote screens
        // do.
        Intent intent = new Intent(app, JoinActivity.class).putExtra("img_path", path);
        return Robolectric.buildActivity(JoinActivity.class, intent).setup().get();
    }

    @Test
    public void joinUploadsPictureAndKeepsTheInstagramId() throws Exception {
        String path = pictureFile("join.png").getPath();
        JoinActivity first = join(path);
        EditText id = (EditText) first.findViewById(R.id.edit_instagram_id);
        id.setText("anna-b");
        // An id with a hyphen is refused with the error line and the screen stays open; the next
        // one, with a dot, an underscore and a digit, is accepted.
        first.findViewById(R.id.tv_submit).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_instagram_id_error_msg).getVisibility());
        assertFalse(first.isFinishing());

        id.setText("anna.b_1");
        first.findViewById(R.id.tv_submit).performClick();
        waitForFinish(first);
        // RESULT_OK tells the caller the upload finished, and the server then lists the work with
        // the typed id.
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        JSONArray works = worksOf(ContestRequest.getDeviceId(app));
        assertEquals(1, works.length());
        assertEquals("anna.b_1", works.getJSONObject(0).getString("insId"));

        // the id is offered again; an empty one forgets it and still uploads
        JoinActivity second = join(path);
        EditText again = (EditText) second.findViewById(R.id.edit_instagram_id);
        assertEquals("anna.b_1", again.getText().toString());
        again.setText("");
        second.findViewById(R.id.tv_submit).performClick();
        waitForFinish(second);
        assertEquals(2, worksOf(ContestRequest.getDeviceId(app)).length());
        // A third join screen, built only to read its field, proves the id was forgotten.
        assertEquals("", text(join(path), R.id.edit_instagram_id));
    }

    @Test
    public void joinAtTheLimitShowsTheAlert() throws Exception {
        String me = ContestRequest.getDeviceId(app);
        // Fifty works already on the server for this device make the next submit show the limit
        // alert and keep the screen open.
        for (int i = 0; i < 50; i++) {
            upload(me, "");
        }
        final JoinActivity join = join(pictureFile("limit.png").getPath());
        join.findViewById(R.id.tv_submit).performClick();
        waitFor("alert", new Callable<Boolean>() {
            public Boolean call() {
                // The dialog is polled until its message view holds the limit text, since the
                // upload answer arrives on a background thread.
                TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.km);
                return message != null && message.getText().toString().equals(join.getString(R.string.text_bct_upload_limit_alter));
            }
        });
        assertFalse(join.isFinishing());
    }

    @Test
    public void joinWithoutAnswerClosesAfter30Seconds() throws Exception {
        // The stub is stopped and a bare socket takes its port; connections are queued by the
        // backlog but never answered, so the upload hangs.
        StubServer.stop();
        ServerSocket silent = new ServerSocket(StubServer.PORT, 50, InetAddress.getByName("127.0.0.1"));
        try {
            JoinActivity join = join(pictureFile("silent.png").getPath());
            join.findViewById(R.id.tv_submit).performClick();
            // On the looper clock the screen survives 29 s and closes by 30 s with the network
            // error toast, a 30-second limit.
            idleFor(29000);
            assertFalse(join.isFinishing());
            idleFor(1000);
            assertTrue(join.isFinishing());
            assertEquals(app.getString(R.string.common_network_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // Closing the socket first frees the port for the stub server.
            silent.close();
            StubServer.start(StubServer.PORT);
        }
    }

    // 3. vote

    private VoteActivity voteScreen() throws Exception {
        // Waits until the card stack view has been added to the screen.
        final VoteActivity vote = Robolectric.buildActivity(VoteActivity.class).setup().get();
        waitFor("card stack", new Callable<Boolean>() {
            public Boolean call() {
                return cardsOf(vote) != null;
            }
        });
        return vote;
    }

    @Test
    public void voteLikesAndSkipsUntilTheBatchIsUsedThenContinues() throws Exception {
        // Clears this device's pending batch so the next one holds just the two works uploaded
        // below.
        voteAll();
        // Setting the flag makes the guide play; after 6000 ms it is hidden, shows its third text,
        // and the flag is off again.
        AppConfig.getInstance().putBoolean("vote_animation_new", true);  // the guide plays once
        String other = UUID.randomUUID().toString();
        upload(other, "anna");
        upload(other, "");
        final VoteActivity vote = voteScreen();
        idleFor(6000);
        assertEquals(View.GONE, vote.findViewById(R.id.boot_animation_include).getVisibility());
        assertEquals(vote.getString(R.string.text_bct_guide_desc3), text(vote, R.id.tv_guide_desc));
        assertFalse(AppConfig.getInstance().shouldShowVoteAnimation());
        final VoteView cards = cardsOf(vote);
        assertEquals(View.VISIBLE, cards.getVisibility());

        // one card a work (in the order the pictures arrived), the three padding cards are never
        // voted: like the first (a second tap while the card flies is ignored), skip the second
        vote.findViewById(R.id.iv_like).performClick();
        vote.findViewById(R.id.iv_like).performClick();
        // 400 ms lets a card's fly-out animation finish before the next check.
        idleFor(400);
        assertTrue(cards.canVote());
        vote.findViewById(R.id.iv_unlike).performClick();
        idleFor(400);
        // After one like and one skip no real card is left, so voting stops, the more-works dialog
        // shows and the like button stops taking taps.
        assertFalse(cards.canVote());
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more.isShowing());
        assertFalse(vote.findViewById(R.id.iv_like).isClickable());
        JSONArray works = worksOf(other);
        // The two works hold one like in total and one of them holds it, so the double tap counted
        // once.
        assertEquals(1, works.getJSONObject(0).getInt("likes") + works.getJSONObject(1).getInt("likes"));
        assertEquals(1, Math.max(works.getJSONObject(0).getInt("likes"), works.getJSONObject(1).getInt("likes")));

        // continue loads a new batch (the skipped work and two new ones) and keeps the screen;
        // skip the first (a second tap while the card flies is ignored), like the others
        upload(other, "");
        upload(other, "");
        // dialog_first keeps the screen and loads a new batch, seen as a new VoteView instance.
        more.findViewById(R.id.dialog_first).performClick();
        assertFalse(vote.isFinishing());
        waitFor("new batch", new Callable<Boolean>() {
            public Boolean call() {
                return cardsOf(vote) != cards;
            }
        });
        VoteView again = cardsOf(vote);
        assertTrue(again.canVote());
        vote.findViewById(R.id.iv_unlike).performClick();
        vote.findViewById(R.id.iv_unlike).performClick();
        idleFor(400);
        vote.findViewById(R.id.iv_like).performClick();
        idleFor(400);
        vote.findViewById(R.id.iv_like).performClick();
        idleFor(400);
        assertFalse(again.canVote());
        // One like from the first batch plus two from this one gives three across the other
        // device's works.
        waitFor("three likes", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int likes = 0;
                JSONArray all = worksOf(other);
                for (int i = 0; i < all.length(); i++) {
                    likes += all.getJSONObject(i).getInt("likes");
                }
                return likes == 3;
            }
        });
        // closing the dialog without a button ends the screen
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vote.isFinishing());
    }

    @Test
    public void votePostButtonPicksAPhotoAndInstagramNeedsAnId() throws Exception {
        voteAll();
        String other = UUID.randomUUID().toString();
        upload(other, "anna");
        upload(other, "");
        VoteActivity vote = voteScreen();
        idleFor(6000);
        View instagram = vote.findViewById(R.id.iv_instgramid_large);
        int opened = 0;
        // The one work with an id opens its profile link and the other shows the no-id toast, so
        // exactly one of the two cards opens a profile.
        for (int card = 0; card < 2; card++) {
            instagram.performClick();
            Intent profile = shadowOf(vote).getNextStartedActivity();
            if (profile != null) {
                assertEquals("https://www.instagram.com/anna/", profile.getDataString());
                opened++;
            } else {
                assertEquals(vote.getString(R.string.text_bct_no_instagram_alter),
                        ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
            }
            // A skip moves to the next card; after two skips the more-works dialog shows.
            vote.findViewById(R.id.iv_unlike).performClick();
            idleFor(400);
        }
        assertEquals(1, opened);

        // dialog_second opens the gallery to pick a picture; dismissing the dialog afterwards
        // keeps the screen, unlike a dismiss without a button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_second).performClick();
        Intent gallery = shadowOf(vote).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vote.isFinishing());

        // the picked photo goes to JoinActivity; a finished join marks the works changed for the home
        File picture = pictureFile("voted.png");
        // The picked file uri becomes img_path as a plain file path.
        shadowOf(vote).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent join = shadowOf(vote).getNextStartedActivity();
        assertEquals(picture.getPath(), join.getStringExtra("img_path"));
        // The flag is cleared first so that only this result can set it.
        AppGlobals.worksChanged = false;
        shadowOf(vote).receiveResult(join, Activity.RESULT_OK, null);
        assertTrue(AppGlobals.worksChanged);
        assertTrue(vote.isFinishing());
    }

    @Test
    public void voteLoadFailureToastsAndFinishes() throws Exception {
        // With the stub stopped, the first batch request fails, and the screen shows the network
        // error toast and finishes.
        StubServer.stop();
        try {
            VoteActivity vote = Robolectric.buildActivity(VoteActivity.class).setup().get();
            waitForFinish(vote);
            assertEquals(app.getString(R.string.common_network_error), ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.start(StubServer.PORT);
        }
    }

    // 4. details

    @Test
    public void detailsShowRankOrDefeatAndMoveToNeighbours() throws Exception {
        // Works 1 to 3 get 9, 8 and 7 likes and beat 50, 40 and 30 percent.
        ArrayList<DetailWorkInfo> works = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            works.add(new DetailWorkInfo(new JSONObject("{\"workId\":" + i + ",\"likes\":" + (10 - i) + ",\"defeat\":" + (60 - 10 * i) + "}")));
        }
        Intent intent = new Intent(app, DetailsActivity.class).putParcelableArrayListExtra("key_detailinfo", works)
                .putExtra("key_position", 1).putExtra("key_type", 0);
        DetailsActivity rank = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Type 0 shows the rank as position plus one: position 1 is Rank 2 with 8 likes, and next
        // moves to position 2, Rank 3, hiding next at the end of the list.
        assertEquals("Rank 2", text(rank, R.id.tv_detail_rank));
        assertEquals("8", text(rank, R.id.tv_detail_likes));
        rank.findViewById(R.id.iv_detail_next).performClick();
        assertEquals("Rank 3", text(rank, R.id.tv_detail_rank));
        assertEquals(View.INVISIBLE, rank.findViewById(R.id.iv_detail_next).getVisibility());

        intent.putExtra("key_type", 1).putExtra("key_position", 0);
        // Type 1 shows the defeat share instead: position 0 has 50, and prev is hidden at the
        // start.
        DetailsActivity own = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        assertEquals("Beat 50% of works", text(own, R.id.tv_detail_rank));
        assertEquals(View.INVISIBLE, own.findViewById(R.id.iv_detail_prev).getVisibility());
    }
}
