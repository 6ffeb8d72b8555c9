package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

/**
 * The message queues every job runs on: messages come out in the order they went in, an empty
 * queue hands out the wait code and tells its idle listeners, enqueueSync waits for the sync loop's
 * answer, and destroyApp's stop code ends both loops.
 */
public class EventQueueTest {

    /** Notes "code/arg1/arg2" of every event and the thread it ran on; answers arg1 * 2. */
    static final class Recorder implements Navigator {
        /**
         * Both vectors are appended in the same synchronized call, so entry i of events and entry
         * i of threads always belong to the same event.
         */
        final Vector events = new Vector();
        final Vector threads = new Vector();

        public synchronized int handleEvent(int code, int a1, int a2, int a3, Object o1, Object o2, Object o3) {
            events.addElement(code + "/" + a1 + "/" + a2);
            threads.addElement(Thread.currentThread());
            // Doubling arg1 makes the answer traceable: enqueueSync sending 21 must get 42 back.
            return a1 * 2;
        }

        public Object queryValue(int key, Object o) {
            return o;
        }
    }

    static final class Midlet extends AppMidlet2 {
        protected void init() {
        }
    }

    @Test(timeout = 10000)
    public void takeKeepsOrderThenHandsOutTheWaitCodeAndCountsIdleTurns() {
        EventQueue queue = new EventQueue("test");
        Recorder target = new Recorder();
        Recorder idle = new Recorder();
        // The idle listener is registered before any message is queued, so its idle count starts
        // at zero.
        queue.addTypedListener(idle, 7);
        Message3 a = new Message3(target, 1);
        Message3 b = new Message3(target, 2);
        Message3 c = new Message3(target, 3);
        queue.enqueue(a);
        queue.enqueue(b);
        queue.enqueue(c);

        assertSame(a, queue.take());
        assertSame(b, queue.take());
        assertSame(c, queue.take());
        // While messages are waiting, take hands them out without telling the idle listeners.
        assertEquals(0, idle.events.size());

        // The queue is empty now: take must hand out a target-less wait message rather than block,
        // or the test runs into its timeout.
        Message3 wait = queue.take();
        assertNull(wait.target);
        assertEquals(1093636, wait.code);
        // A second empty take is needed for the idle count to reach 1.
        queue.take();
        // each idle take reports the listener's type and the idle count since the last work
        assertEquals("1093638/7/0", idle.events.elementAt(0));
        assertEquals("1093638/7/1", idle.events.elementAt(1));
    }

    @Test(timeout = 10000)
    public void enqueueSyncWaitsForTheSyncLoopAndDestroyAppEndsBothLoops() throws Exception {
        final Midlet midlet = new Midlet();
        // Both queues are put in place before either loop thread starts.
        ProgramHarness.setField(midlet, "syncQueue", new EventQueue("sync"));
        ProgramHarness.setField(midlet, "workerQueue", new EventQueue("worker"));
        Thread sync = loop(midlet, 1);
        Thread worker = loop(midlet, 2);
        Recorder target = new Recorder();

        // The plain message is posted first; entries 0 and 1 below check it ran before the
        // synchronous one.
        midlet.handle(new Message3(target, 5, 1, 0, 0, null, null, null));
        int answer = midlet.enqueueSync(new Message3(target, 6, 21, 0, 0, null, null, null));

        assertEquals(42, answer);
        assertEquals("5/1/0", target.events.elementAt(0));
        assertEquals("6/21/0", target.events.elementAt(1));
        // The synchronous message runs on the sync loop's thread, not on the caller's.
        assertSame(sync, target.threads.elementAt(1));

        midlet.destroyApp(true);
        // The joins are bounded so that a loop which never ends fails the assertions below instead
        // of hanging the test.
        sync.join(5000);
        worker.join(5000);
        assertFalse("sync loop still running", sync.isAlive());
        assertFalse("worker loop still running", worker.isAlive());
    }

    /** Runs queue loop 1 (sync) or 2 (worker) the way the MIDlet's worker threads do. */
    private static Thread loop(final AppMidlet2 midlet, final int which) {
        Thread thread = new Thread() {
            public void run() {
                // handleEvent only returns when the chosen loop ends, which is what lets isAlive
                // show that destroyApp stopped it.
                midlet.handleEvent(1, which, 0, 0, null, null, null);
            }
        };
        // Daemon, so a loop left running cannot keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
