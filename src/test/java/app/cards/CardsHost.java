/*
 * A test builds a CardsServer from user and card pairs, then registers an SdkInstance on its URL
 * with a current user. After each action the test calls drain, which blocks the test thread until
 * the instance's queued and delayed tasks have run. Heard captures sync callbacks on those task
 * threads so the test thread can check them afterwards.
 */
package app.cards;

import callback.CardListener;
import cardserver.CardsServer;
import core.SdkRegistry;
import core.UserIdentityProvider;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import sdk.SdkInstance;
import sync.SyncType;
import task.SdkTask;

/** The host's part for the cards tests: a cards server, an SDK instance on it, waiting for its tasks. */
final class CardsHost {

    /**
     * One hour in milliseconds, 60 × 60 × 1000 = 3,600,000, which is also the server's
     * statsSyncInterval.
     */
    static final long HOUR = 3_600_000L;

    private CardsHost() {
    }

    /** users: uid, then card ids; a card id ending in "-expired" has expired. */
    static CardsServer server(String... users) throws Exception {
        JSONObject byUser = new JSONObject();
        // Reads users in pairs, so users must have an even length. For example, ("u1",
        // "c1,c2-expired") gives u1 the card c1 with expiresAt 0 and the card c2-expired with
        // expiresAt 1000.
        for (int i = 0; i < users.length; i += 2) {
            org.json.JSONArray cards = new org.json.JSONArray();
            for (String id : users[i + 1].split(",")) {
                cards.put(new JSONObject().put("id", id).put("category", "offer")
                        .put("metadata", new JSONObject().put("campaign", "c-" + id))
                        .put("expiresAt", id.endsWith("-expired") ? 1000 : 0));
            }
            byUser.put(users[i], cards);
        }
        return new CardsServer(new JSONObject().put("statsSyncInterval", HOUR).put("users", byUser));
    }

    static SdkInstance instance(CardsServer server, String uid, Map<String, Object> identities) {
        // A random id keeps each test's instance distinct from the ones registered before it.
        SdkInstance instance = new SdkInstance("test-" + UUID.randomUUID(), server.getUrl());
        SdkRegistry.INSTANCE.addInstance(instance);
        UserIdentityProvider.INSTANCE.setUser(instance, uid, identities);
        return instance;
    }

    /** Waits for the tasks submitted so far, then for those they submitted, delayed ones included. */
    static void drain(SdkInstance instance) throws InterruptedException {
        // Two rounds cover one level of follow-up work; tasks queued by second-round tasks are not
        // waited for.
        for (int round = 0; round < 2; round++) {
            CountDownLatch now = new CountDownLatch(1);
            instance.getTaskManager().submit(new SdkTask("WAIT", true, now::countDown));
            // The await result is ignored: after 10 s drain returns anyway, and the test's
            // assertions then show what did not run.
            now.await(10, TimeUnit.SECONDS);
            CountDownLatch later = new CountDownLatch(1);
            instance.getTaskManager().submitDelayed(new SdkTask("WAIT", true, later::countDown));
            later.await(10, TimeUnit.SECONDS);
        }
    }

    /** Records what it hears, and on which thread. */
    static final class Heard implements CardListener {
        /**
         * Copy-on-write lists, because onSyncComplete runs on task threads while the test thread
         * reads them.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();
        final List<Integer> priorities = new CopyOnWriteArrayList<>();

        @Override
        public void onSyncComplete(SyncType syncType, boolean hasNewUpdates) {
            calls.add(syncType + ":" + hasNewUpdates);
            threads.add(Thread.currentThread());
            priorities.add(android.os.Process.getThreadPriority(android.os.Process.myTid()));
        }
    }
}
