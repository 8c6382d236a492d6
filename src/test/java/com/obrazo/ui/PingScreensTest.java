/*
 * Robolectric tests drive PingActivity against the Backend obtained in setUp. openedPing marks the
 * ping onboarding as done, builds the activity and waits for the game list; pingedGame then clicks
 * the first game and waits until its ServerFragment has two rows laid out. Most tests chain these
 * two helpers and then read views by id or by text. The adapter test builds a ServerAdapter by
 * hand, and the onboarding tests build the activity without openedPing so that the dialog appears.
 * The controller field is shared with tearDown, which pauses, stops and destroys whatever screen a
 * test left open.
 */
package com.obrazo.ui;

import android.app.Application;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obrazo.R;
import com.obrazo.TestSupport;
import com.obrazo.backend.Backend;
import com.obrazo.ping.OnboardingPingDialog;
import com.obrazo.ping.PingActivity;
import com.obrazo.ping.ServerAdapter;
import com.obrazo.ping.data.ServerDetailItem;
import com.obrazo.ping.fragment.MapsFragment;
import com.obrazo.ping.fragment.ServerDetailFragment;
import com.obrazo.ping.fragment.ServerFragment;
import com.obrazo.sdk.networking.beans.response.Server;
import com.obrazo.sdk.utils.FirstLaunch;
import com.obrazo.sdk.utils.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the game ping: the game list, pinging a game's servers, a server's detail, the map of
 * results, the onboarding, and the game metrics uploaded when the screen pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class PingScreensTest {
    private Backend backend;
    private Application app;
    /**
     * Set by openedPing and by the recreate test. A test that pauses the screen itself sets it
     * back to null so that tearDown skips it.
     */
    private ActivityController<PingActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        TestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
    }

    /** Stops the screen's periodic pings, which share the server list with the next screen. */
    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Setting the onboarding flag before setup keeps OnboardingPingDialog from opening over the
     * list. The wait ends once a view reading "Arena Legends" is found under the content view.
     */
    private ActivityController<PingActivity> openedPing() throws Exception {
        FirstLaunch.getInstance().isPingOnboardingCompleted(true);
        controller = Robolectric.buildActivity(PingActivity.class).setup();
        View content = controller.get().findViewById(android.R.id.content);
        TestSupport.await(() -> TestSupport.withText(content, "Arena Legends") != null);
        return controller;
    }

    /** Opens the first game and waits until both of its servers show a ping. */
    private ServerFragment pingedGame(PingActivity ping) throws Exception {
        ((View) TestSupport.withText(ping.findViewById(android.R.id.content), "Arena Legends").getParent().getParent()).performClick();
        // The fragment is fetched by its "server" tag only after the wait sees it, because the
        // click's fragment transaction need not have run when performClick returns.
        TestSupport.await(() -> ping.getSupportFragmentManager().findFragmentByTag("server") != null);
        ServerFragment servers = (ServerFragment) ping.getSupportFragmentManager().findFragmentByTag("server");
        RecyclerView rows = servers.getView().findViewById(R.id.recyclerView);
        // Both counts must reach 2. Rows bound only in the adapter have no child views yet, and
        // callers read getChildAt(0) and getChildAt(1).
        TestSupport.await(() -> rows.getAdapter().getItemCount() == 2 && rows.getChildCount() == 2);
        return servers;
    }

    @Test
    public void theGamesComeFromTheBackend() throws Exception {
        PingActivity ping = openedPing().get();
        View content = ping.findViewById(android.R.id.content);
        // The server count of a game is shown as text such as "2 servers"; the second seeded name
        // shows that the list holds more than the first game.
        assertNotNull(TestSupport.withText(content, "2 servers"));
        assertNotNull(TestSupport.withText(content, "Sky Racers"));
    }

    @Test
    public void aGamesServersArePingedAndShownWithTheirBand() throws Exception {
        PingActivity ping = openedPing().get();
        RecyclerView rows = pingedGame(ping).getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < 2; i++) {
            String result = ((TextView) rows.getChildAt(i).findViewById(R.id.result_score)).getText().toString();
            // The result must end in "ms" and must not start with 999, the ping the adapter test
            // uses for an unreachable server; passing the text as the message shows it on failure.
            assertTrue(result, result.endsWith("ms") && !result.startsWith("999"));
            // Both servers are expected in the band labelled R.string.excellent.
            assertEquals(ping.getString(R.string.excellent), ((TextView) rows.getChildAt(i).findViewById(R.id.result_txt)).getText().toString());
        }
    }

    @Test
    public void theServerListStaysInPingOrderAndAnUnreachableRowKeepsNoLabel() {
        ServerAdapter adapter = new ServerAdapter();
        // clear empties the list before adding, since the test does not rely on a new adapter
        // starting empty.
        adapter.clear();
        ServerDetailItem near = pinged("near", 20), middle = pinged("middle", 30), far = pinged("far", 40);
        adapter.addServer(near);
        adapter.addServer(middle);
        adapter.addServer(far);
        // far now holds pings 40 and 20 and is added again. The expected order "far near middle"
        // shows it once, ahead of near, whose only ping is also 20.
        far.addNewPing(20);
        adapter.addServer(far);
        // One view holder with a themed parent is rebound for each position, so each bind
        // overwrites the title read before it.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme)), 0);
        String[] order = new String[3];
        for (int i = 0; i < 3; i++) {
            adapter.onBindViewHolder(row, i);
            order[i] = ((TextView) row.itemView.findViewById(R.id.title)).getText().toString();
        }
        assertEquals("far near middle", String.join(" ", order));

        // A server pinged at 999 is added last; binding index 3 assumes it sorts after the other
        // three, and its band label must stay empty.
        adapter.addServer(pinged("down", 999));
        adapter.onBindViewHolder(row, 3);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.result_txt)).getText().toString());
    }

    private static ServerDetailItem pinged(String name, int ping) {
        // Only the name and a host built from it are set; the third and fifth arguments are null.
        ServerDetailItem item = new ServerDetailItem(name, "Arena Legends", null, name + ".example", null);
        item.addNewPing(ping);
        return item;
    }

    /** A round still running when the screen is left ends without the screen's context. */
    @Test
    public void aPingThatEndsAfterTheScreenWasLeftIsStillKept() throws Exception {
        PingActivity ping = openedPing().get();
        ServerFragment servers = pingedGame(ping);
        // popBackStack leaves the server list, and the wait until getContext is null makes sure
        // the fragment is detached before the ping starts.
        ping.getSupportFragmentManager().popBackStack();
        TestSupport.await(() -> servers.getContext() == null);
        Server server = new Server();
        server.name = "Local";
        server.url = "127.0.0.1";
        ServerDetailItem[] result = new ServerDetailItem[1];
        // startPing is called off the main thread against a loopback server. The one-slot array
        // carries the result out of the lambda, which cannot assign a local variable.
        TestSupport.offMain(() -> result[0] = servers.startPing(server));
        assertNotNull(result[0]);
    }

    @Test
    public void aServersDetailShowsItsAverageMinimumAndMaximum() throws Exception {
        PingActivity ping = openedPing().get();
        RecyclerView rows = pingedGame(ping).getView().findViewById(R.id.recyclerView);
        // Idling the main looper runs posted work so that the first row is ready to take a click.
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(0).performClick();
        TestSupport.await(() -> current(ping) instanceof ServerDetailFragment);
        View detail = current(ping).getView();
        // The minimum filling in is taken as the sign that the detail has its figures; name,
        // amount and max are read after it.
        TestSupport.await(() -> ((TextView) detail.findViewById(R.id.min)).getText().length() > 0);
        assertTrue(((TextView) detail.findViewById(R.id.name)).getText().toString().startsWith("Server: "));
        // The amount must parse as a bare integer, so the average is shown without a unit, and
        // must lie strictly between 0 and 999.
        int average = Integer.parseInt(((TextView) detail.findViewById(R.id.amount)).getText().toString());
        assertTrue(average > 0 && average < 999);
        assertTrue(((TextView) detail.findViewById(R.id.max)).getText().toString().startsWith("Max "));
    }

    @Test
    public void theMapOpensOnTheGamesLatencies() throws Exception {
        // Granted before the activity is built, so the permission is already held when the map
        // button is clicked.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        PingActivity ping = openedPing().get();
        ServerFragment servers = pingedGame(ping);
        servers.getView().findViewById(R.id.map).performClick();

        TestSupport.await(() -> current(ping) instanceof MapsFragment);
        // gameName is read straight from the fragment and must name the game that was opened.
        assertEquals("Arena Legends", ((MapsFragment) current(ping)).gameName);
    }

    @Test
    public void theFirstVisitShowsTheOnboardingUntilFinished() throws Exception {
        // Built without openedPing and without keeping the controller, so the onboarding flag
        // stays unset and tearDown leaves this activity alone.
        PingActivity ping = Robolectric.buildActivity(PingActivity.class).setup().get();
        OnboardingPingDialog onboarding = TestSupport.dialog(ping, OnboardingPingDialog.class);
        ViewPager pager = onboarding.getView().findViewById(R.id.viewpager_onboarder);
        // Three pages, so two clicks on next reach the last page, where finish is clicked.
        assertEquals(3, pager.getAdapter().getCount());
        onboarding.getView().findViewById(R.id.button_next).performClick();
        onboarding.getView().findViewById(R.id.button_next).performClick();
        onboarding.getView().findViewById(R.id.button_finish).performClick();
        assertTrue(FirstLaunch.getInstance().isPingOnboardingCompleted());
    }

    @Test
    public void theOnboardingShownWhenTheScreenIsRecreatedIsTheSameOneAndStillFinishes() throws Exception {
        controller = Robolectric.buildActivity(PingActivity.class).setup();
        TestSupport.dialog(controller.get(), OnboardingPingDialog.class);
        // recreate destroys and rebuilds the activity, and the fragment manager brings back the
        // dialog that was shown before.
        controller.recreate();
        PingActivity ping = controller.get();
        OnboardingPingDialog onboarding = TestSupport.dialog(ping, OnboardingPingDialog.class);
        // Exactly one dialog must exist, so the restored dialog is not joined by a second one
        // shown by the new activity.
        assertEquals(1, ping.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof OnboardingPingDialog).count());
        onboarding.getView().findViewById(R.id.button_next).performClick();
        onboarding.getView().findViewById(R.id.button_next).performClick();
        onboarding.getView().findViewById(R.id.button_finish).performClick();
        assertTrue(FirstLaunch.getInstance().isPingOnboardingCompleted());
    }

    @Test
    public void pausingTheScreenUploadsTheGameMetrics() throws Exception {
        pingedGame(openedPing().get());
        // Counting the earlier uploads first lets the wait look only at bodies posted after this
        // point.
        int before = backend.received("game_metrics").size();
        // Read before pausing so that the uploaded body can be matched against this install's
        // client id.
        String client = PreferencesManager.getInstance().getMobileClientId(app);
        controller.pause();
        controller = null;
        // Bodies are matched as text, so only the game name and the client id are checked, not the
        // fields holding them.
        TestSupport.await(() -> backend.received("game_metrics").stream().skip(before)
                .anyMatch(body -> body.toString().contains("Arena Legends") && body.toString().contains(client)));
    }

    /**
     * The fragment now in R.id.container. The detail and map tests use it to tell which screen
     * replaced the server list.
     */
    private static Fragment current(PingActivity ping) {
        return ping.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
