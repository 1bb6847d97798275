/*
 * Drives the cards module end to end against a local cards server. It loads the server's cards
 * from JSON, registers an SDK instance at the server's URL with a first user, initialises the
 * module and opens the app. It then switches to a second user and runs an immediate sync and an
 * inbox-open sync with one listener. Each stage ends with waitForTasks, because the module's work
 * runs on the instance's task manager and the prints would otherwise race it. Finally it prints
 * the listener's messages, the card storage and what the server recorded, and stops the server.
 */
package app.cards;

import android.content.Context;
import callback.CardListener;
import cardserver.CardsServer;
import core.SdkRegistry;
import core.UserIdentityProvider;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import listeners.CardListenerRegistry;
import listeners.InternalCardListener;
import model.Card;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import registry.ModuleRegistry;
import sdk.SdkInstance;
import sync.SyncType;
import task.SdkTask;
import user.UserStateData;

/**
 * The host's part for the cards module: a cards server with two users' cards (stubs/cardserver/cards.json),
 * an SDK instance pointing at it, then the module's lifecycle calls; prints what the listener heard, what
 * the card storage holds and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsExample {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String cards = new String(Files.readAllBytes(Paths.get("stubs/cardserver/cards.json")), StandardCharsets.UTF_8);
        CardsServer server = new CardsServer(new JSONObject(cards));
        SdkInstance instance = new SdkInstance("example", server.getUrl());
        // The instance goes into the registry before a user is set for it and before the module's
        // controller is looked up for it.
        SdkRegistry.INSTANCE.addInstance(instance);
        UserIdentityProvider.INSTANCE.setUser(instance, "ben", null);

        // A CopyOnWriteArrayList, because the listener may add to it from a task thread while this
        // thread later reads it.
        List<String> heard = new CopyOnWriteArrayList<>();
        CardListener listener = (syncType, hasNewUpdates) -> heard.add(syncType + " hasNewUpdates=" + hasNewUpdates);

        CardModuleManager.INSTANCE.initialiseModule();
        // The controller is the one the registry holds for this instance, looked up only after the
        // module has been initialised.
        CardController controller = CardInstanceRegistry.INSTANCE.getCardController(instance);
        controller.initialise(app);
        controller.onAppOpen(app);
        waitForTasks(instance);

        // later the user changes to anna
        Map<String, Object> identities = Map.of("email", "anna@example.org");
        UserIdentityProvider.INSTANCE.setUser(instance, "anna", identities);
        // The user state mirrors the identity just set, with the same uid and the same identities
        // map; only the first sync carries it, and the inbox-open sync passes null.
        Map<String, Object> state = new HashMap<>();
        state.put("uid", "anna");
        state.put("identities", identities);
        controller.syncCards(app, SyncType.IMMEDIATE, listener, new UserStateData(state));
        controller.syncCards(app, SyncType.INBOX_OPEN, listener, null);
        waitForTasks(instance);
        java.lang.ref.Reference.reachabilityFence(listener); // the module holds it weakly
        System.out.println("listener heard: " + heard);
        System.out.println("card storage after the inbox opened: " + storedCards(instance));

        controller.onAppLaunch(app);
        // No wait comes before this print, so it shows the storage as onAppLaunch left it on
        // return; work that call queued shows up only later.
        System.out.println("card storage after app launch: " + storedCards(instance));
        ModuleRegistry.INSTANCE.onAppBackground(app);
        waitForTasks(instance);

        for (JSONObject request : server.getSyncRequests()) {
            // optString yields an empty string for a request without a uid, where getString would
            // throw.
            System.out.println("server got sync: " + request.getString("syncType") + " for " + request.optString("uid"));
        }
        System.out.println("server got deleted cards: " + server.getDeletedIds());
        for (JSONObject stat : server.getStats()) {
            System.out.println("server got stat: " + stat.getString("event") + " " + stat.getString("cardId")
                    + " " + stat.getJSONObject("properties"));
        }
        server.stop();
    }

    /**
     * Gathers every internal listener's cards for the instance as "id (category)" pairs, for
     * example "c1 (promo) c2 (news)", with the trailing space trimmed. Each listener is cast to
     * storage.CardStorage, so any other listener type would throw ClassCastException. With no
     * cards it returns "(none)".
     */
    private static String storedCards(SdkInstance instance) {
        StringBuilder text = new StringBuilder();
        for (InternalCardListener internal : CardListenerRegistry.INSTANCE.getInternalListeners(instance)) {
            for (Card card : ((storage.CardStorage) internal).getCards()) {
                text.append(card.getId()).append(" (").append(card.getCategory()).append(") ");
            }
        }
        return text.length() == 0 ? "(none)" : text.toString().trim();
    }

    /** Waits for the instance's tasks, and for the delayed ones they submit. */
    private static void waitForTasks(SdkInstance instance) throws InterruptedException {
        // Each round queues a marker task on the immediate queue and one on the delayed queue and
        // waits for each countdown. The second round catches delayed work that tasks submitted
        // during the first round. Each await gives up after 10 s and its result is ignored, so a
        // stuck queue slows the run rather than failing it.
        for (int round = 0; round < 2; round++) {
            CountDownLatch now = new CountDownLatch(1);
            instance.getTaskManager().submit(new SdkTask("WAIT", true, now::countDown));
            now.await(10, TimeUnit.SECONDS);
            CountDownLatch later = new CountDownLatch(1);
            instance.getTaskManager().submitDelayed(new SdkTask("WAIT", true, later::countDown));
            later.await(10, TimeUnit.SECONDS);
        }
    }
}
