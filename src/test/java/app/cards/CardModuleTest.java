/*
 * Robolectric tests that drive a card controller against a local CardsServer and check what
 * reaches the server, the local source and the inbox storage. Each test builds a server and an SDK
 * instance through CardsHost, calls controller methods, and then calls drain to wait for the
 * queued tasks before asserting, because the syncs run on task threads. The server is stopped
 * after every test, and statsAreDueOnceTheIntervalHasPassed, which needs no server, leaves the
 * field null.
 */
package app.cards;

import static app.cards.CardsHost.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Process;
import cardserver.CardsServer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import listeners.CardListenerRegistry;
import listeners.InternalCardListener;
import local.CardLocalSource;
import model.Card;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import registry.ModuleRegistry;
import repository.CardSyncChecker;
import sdk.SdkInstance;
import storage.CardStorage;
import sync.SyncType;
import task.SdkTask;
import user.UserStateData;

@RunWith(RobolectricTestRunner.class)
public class CardModuleTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private CardsServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private static CardController controller(SdkInstance instance) {
        return CardInstanceRegistry.INSTANCE.getCardController(instance);
    }

    private CardLocalSource local(SdkInstance instance) {
        return CardInstanceRegistry.INSTANCE.getCardRepository(context, instance).getLocalSource();
    }

    private static List<String> ids(List<Card> cards) {
        List<String> ids = new ArrayList<>();
        for (Card card : cards) ids.add(card.getId());
        return ids;
    }

    private static CardStorage storage(SdkInstance instance) {
        // The first internal listener is the CardStorage that initialise registers; the cast fails
        // if it is anything else.
        return (CardStorage) CardListenerRegistry.INSTANCE.getInternalListeners(instance).get(0);
    }

    private static UserStateData state(String uid, Map<String, Object> identities) {
        // A HashMap rather than Map.of, because identities may be null and Map.of rejects null
        // values.
        Map<String, Object> attributes = new java.util.HashMap<>();
        attributes.put("uid", uid);
        attributes.put("identities", identities);
        return new UserStateData(attributes);
    }

    @Test
    public void appBackgroundReportsDeletedCardsAndStatsWhenDue() throws Exception {
        // u1 has c1 and the expired c2-expired; u2 has c3.
        server = CardsHost.server("u1", "c1,c2-expired", "u2", "c3");
        SdkInstance instance = CardsHost.instance(server, "u1", null);
        CardModuleManager.INSTANCE.initialiseModule();
        controller(instance).initialise(context);
        controller(instance).syncCards(context, SyncType.INBOX_OPEN, null, null);
        drain(instance);
        controller(instance).cleanUpCards(context);

        ModuleRegistry.INSTANCE.onAppBackground(context);
        drain(instance);
        // c2-expired is the only deletion reported, and once it is uploaded the local deleted ids
        // are empty.
        assertEquals(Collections.singleton("c2-expired"), server.getDeletedIds());
        assertEquals(2, server.getStats().size());
        assertTrue(local(instance).getDeletedIds().isEmpty());

        // a new delivered stat waits: the stats interval (an hour) has not passed
        core.UserIdentityProvider.INSTANCE.setUser(instance, "u2", null);
        controller(instance).syncCards(context, SyncType.INBOX_OPEN, null, null);
        drain(instance);
        ModuleRegistry.INSTANCE.onAppBackground(context);
        drain(instance);
        // The server still has two stats, and the new one is held in the local source; the gap
        // since the first upload is only test-run time, far below the 3,600,000 ms that CardsHost
        // configures.
        assertEquals(2, server.getStats().size());
        assertEquals(1, local(instance).getStats().size());
    }

    @Test
    public void disabledAccountStopsSyncAndBackgroundReports() throws Exception {
        server = CardsHost.server("u1", "c1");
        SdkInstance instance = CardsHost.instance(server, "u1", null);
        CardModuleManager.INSTANCE.initialiseModule();
        controller(instance).initialise(context);
        controller(instance).syncCards(context, SyncType.INBOX_OPEN, null, null);
        drain(instance);

        // Disables the account on the server before the next sync.
        server.setEnabled(false);
        CardsHost.Heard heard = new CardsHost.Heard();
        controller(instance).syncCards(context, SyncType.APP_OPEN, heard, null);
        drain(instance);
        ModuleRegistry.INSTANCE.onAppBackground(context);
        drain(instance);
        // The listener still hears the sync, with false for new updates, and the repository
        // records the module as disabled.
        assertEquals(List.of("APP_OPEN:false"), heard.calls);
        assertFalse(CardInstanceRegistry.INSTANCE.getCardRepository(context, instance).isModuleEnabled());
        // The stat from the first sync stays local, and nothing is uploaded while the module is
        // disabled.
        assertTrue(server.getStats().isEmpty());
        assertEquals(1, local(instance).getStats().size());
    }

    @Test
    public void statsAreDueOnceTheIntervalHasPassed() {
        CardSyncChecker checker = new CardSyncChecker(new logger.Logger("test"));
        // Boundary check: 1499 - 1000 = 499 falls short of 500, while 1500 - 1000 = 500 is due
        // because the comparison uses >=.
        assertFalse(checker.shouldSyncStats(1000, 500, 1499));
        assertTrue(checker.shouldSyncStats(1000, 500, 1500));
        // From a last sync at 0, any current wall-clock time is far past an hour.
        assertTrue(checker.shouldSyncStats(0, CardsHost.HOUR, System.currentTimeMillis()));
    }

    @Test
    public void initialiseRegistersOneStoragePerInstance() throws Exception {
        server = CardsHost.server("u1", "c1");
        SdkInstance first = CardsHost.instance(server, "u1", null);
        SdkInstance second = CardsHost.instance(server, "u1", null);
        controller(first).initialise(context);
        // A repeated initialise on the same instance must not add a second listener.
        controller(first).initialise(context);
        controller(second).initialise(context);
        List<InternalCardListener> firstListeners = CardListenerRegistry.INSTANCE.getInternalListeners(first);
        assertEquals(1, firstListeners.size());
        assertEquals(1, CardListenerRegistry.INSTANCE.getInternalListeners(second).size());
        // Each instance gets its own storage object.
        assertNotSame(firstListeners.get(0), storage(second));
    }

    @Test
    public void appOpenStoresTheUsersCardsLocally() throws Exception {
        server = CardsHost.server("u1", "c1,c2", "u2", "c3");
        SdkInstance instance = CardsHost.instance(server, "u1", Map.of("email", "u1@example.org"));
        controller(instance).initialise(context);
        controller(instance).onAppOpen(context);
        drain(instance);
        // Only u1's cards are stored, in the server's order; u2's c3 is not.
        assertEquals(List.of("c1", "c2"), ids(local(instance).getCards()));
        // The first sync request carries the sync type and the identities passed to
        // CardsHost.instance.
        JSONObject request = server.getSyncRequests().get(0);
        assertEquals("APP_OPEN", request.getString("syncType"));
        assertEquals("u1@example.org", request.getJSONObject("identities").getString("email"));
        // App open stores cards locally but puts nothing in the inbox storage.
        assertTrue(storage(instance).getCards().isEmpty());
    }

    @Test
    public void immediateSyncsQueueWhileASyncRuns() throws Exception {
        server = CardsHost.server("u1", "c1", "u2", "c2", "u3", "c3");
        SdkInstance instance = CardsHost.instance(server, "u1", null);
        // The GATE task waits on the latch, and the test expects the app-open sync and both
        // immediate syncs to stay queued behind it until countDown.
        CountDownLatch gate = new CountDownLatch(1);
        instance.getTaskManager().submit(new SdkTask("GATE", true, () -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        CardsHost.Heard heard = new CardsHost.Heard();
        controller(instance).onAppOpen(context);
        controller(instance).syncCards(context, SyncType.IMMEDIATE, heard, state("u2", null));
        controller(instance).syncCards(context, SyncType.IMMEDIATE, heard, state("u3", null));
        assertTrue(server.getSyncRequests().isEmpty());
        gate.countDown();
        drain(instance);
        List<String> uids = new ArrayList<>();
        for (JSONObject request : server.getSyncRequests()) uids.add(request.getString("uid"));
        // Once released, the queued syncs reach the server in submission order: the app open as
        // u1, then the immediate syncs for u2 and u3.
        assertEquals(List.of("u1", "u2", "u3"), uids);
        // Only the immediate syncs were given a listener, and both report new updates.
        assertEquals(List.of("IMMEDIATE:true", "IMMEDIATE:true"), heard.calls);
        // The local source ends up holding the last synced user's cards.
        assertEquals(List.of("c3"), ids(local(instance).getCards()));

        // back to u1: compared with the last queued user (u3), so it syncs again
        controller(instance).syncCards(context, SyncType.IMMEDIATE, null, state("u1", null));
        drain(instance);
        // A fourth request is made, and u1's card replaces c3.
        assertEquals(4, server.getSyncRequests().size());
        assertEquals(List.of("c1"), ids(local(instance).getCards()));
    }

    @Test
    public void immediateSyncWithUnchangedUserSkipsTheServer() throws Exception {
        server = CardsHost.server("u1", "c1", "u2", "c2");
        Map<String, Object> identities = Map.of("email", "u1@example.org");
        SdkInstance instance = CardsHost.instance(server, "u1", identities);
        controller(instance).onAppOpen(context);
        drain(instance);
        // Same uid and identities as the app-open sync, so the request count stays at one.
        controller(instance).syncCards(context, SyncType.IMMEDIATE, null, state("u1", identities));
        drain(instance);
        assertEquals(1, server.getSyncRequests().size());

        CardsHost.Heard heard = new CardsHost.Heard();
        // A different uid does sync, and the listener hears it with new updates.
        controller(instance).syncCards(context, SyncType.IMMEDIATE, heard, state("u2", null));
        drain(instance);
        assertEquals(2, server.getSyncRequests().size());
        assertEquals(List.of("IMMEDIATE:true"), heard.calls);
        assertEquals(List.of("c2"), ids(local(instance).getCards()));

        // back to u1: compared with the last synced user (u2), so it syncs again
        controller(instance).syncCards(context, SyncType.IMMEDIATE, null, state("u1", identities));
        drain(instance);
        assertEquals(3, server.getSyncRequests().size());
        assertEquals(List.of("c1"), ids(local(instance).getCards()));
    }

    @Test
    public void inboxOpenDeliversCardsWithDeliveredStats() throws Exception {
        server = CardsHost.server("u1", "c1");
        SdkInstance instance = CardsHost.instance(server, "u1", null);
        controller(instance).initialise(context);
        controller(instance).syncCards(context, SyncType.INBOX_OPEN, null, null);
        drain(instance);
        // INBOX_OPEN puts the synced card straight into the inbox storage.
        assertEquals(List.of("c1"), ids(storage(instance).getCards()));

        // delivered cards are not delivered again
        controller(instance).scheduleCardDelivery(context);
        drain(instance);
        controller(instance).onAppBackground(context);
        drain(instance);
        // One stat only, so the second scheduling added no delivery stat.
        assertEquals(1, server.getStats().size());
        JSONObject stat = server.getStats().get(0);
        assertEquals("delivered", stat.getString("event"));
        assertEquals("c1", stat.getString("cardId"));
        JSONObject properties = stat.getJSONObject("properties");
        // Both properties come from CardsHost: every card has the category "offer", and the
        // campaign is "c-" plus the id, here "c-c1".
        assertEquals("offer", properties.getString("moe_card_category"));
        assertEquals("c-c1", properties.getString("campaign"));
    }

    @Test
    public void clearRefreshCleanUpAndAppLaunch() throws Exception {
        server = CardsHost.server("u1", "c1,c2-expired");
        SdkInstance instance = CardsHost.instance(server, "u1", null);
        controller(instance).initialise(context);
        controller(instance).onAppOpen(context);
        drain(instance);
        // Unlike INBOX_OPEN, app open needs a separate scheduleCardDelivery to fill the inbox
        // storage.
        controller(instance).scheduleCardDelivery(context);
        drain(instance);
        assertEquals(List.of("c1", "c2-expired"), ids(storage(instance).getCards()));

        // Clear and refresh take effect at once; the storage is checked without a drain.
        controller(instance).clearCards(context);
        assertTrue(storage(instance).getCards().isEmpty());
        controller(instance).refreshCards(context);
        assertEquals(List.of("c1", "c2-expired"), ids(storage(instance).getCards()));

        // onAppLaunch empties the storage and moves the expired card out of the local cards into
        // the local deleted ids, all without a drain.
        controller(instance).onAppLaunch(context);
        assertTrue(storage(instance).getCards().isEmpty());
        assertEquals(List.of("c1"), ids(local(instance).getCards()));
        assertEquals(List.of("c2-expired"), local(instance).getDeletedIds());
        controller(instance).refreshCards(context);
        // A refresh now delivers only the card left in the local source.
        assertEquals(List.of("c1"), ids(storage(instance).getCards()));
    }

    @Test
    public void tasksRunOnBackgroundPriorityThreads() throws Exception {
        server = CardsHost.server("u1", "c1");
        SdkInstance instance = CardsHost.instance(server, "u1", null);
        CardsHost.Heard heard = new CardsHost.Heard();
        controller(instance).syncCards(context, SyncType.APP_OPEN, heard, null);
        drain(instance);
        assertEquals(List.of("APP_OPEN:true"), heard.calls);
        // The listener runs on a task-manager thread named with the sdk-task- prefix, at
        // background priority, and not on the test thread.
        assertTrue(heard.threads.get(0).getName().startsWith("sdk-task-"));
        assertNotSame(Thread.currentThread(), heard.threads.get(0));
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, (int) heard.priorities.get(0));
    }
}
