package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client's own connection engine, built as AppMidlet builds it (MailClient, ConnectionManager,
 * LoginResult, ConfigDefaults with the server in prefs 600/610 and the secure flag 620, the folders,
 * the login and ping handlers, ImClient for "ext.im"; record stores in memory), logs in to the replacement server on 127.0.0.1. The test's
 * controller does what ClientScreen does on 1093643/13 (submit the log-in) and records the 1093643/4
 * result.
 */
public class ServerLoginTest {

    private server.Server server;
    private MailClient engine;
    private final Controller controller = new Controller();

    /** Stands in for ClientScreen: sends the log-in when the connection asks, keeps the result. */
    static final class Controller implements Navigator {
        String user;
        String password;
        MailClient engine;
        Object[] result;

        public synchronized int handleEvent(int type, int code, int arg1, int arg2, Object obj1, Object obj2, Object obj3) {
            if (type == 1093643 && code == 13) {
                // obj1 carries the session keys, which are passed on with the log-in.
                engine.store.submitLogin(user, password, "1.0", (ChatInfo) obj1, false, false, "240x320");
            } else if (type == 1093643 && code == 4) {
                result = new Object[] {new Integer(arg1), new Integer(arg2), obj1, obj2};
                // Wakes awaitResult, which waits on this same object.
                notifyAll();
            }
            return 0;
        }

        public Object queryValue(int id, Object o) {
            return id == 5001 ? user : null;
        }

        synchronized Object[] awaitResult() throws InterruptedException {
            // Loops against early wake-ups and gives up after 20 seconds, so the assertion below
            // fails.
            long end = System.currentTimeMillis() + 20000;
            while (result == null && System.currentTimeMillis() < end) {
                wait(end - System.currentTimeMillis());
            }
            assertTrue("no log-in result", result != null);
            return result;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new server.Server(0, 0, null);
        server.start();
        server.addUser("bob@example.org", "s3cret");

        // The engine is pointed at whatever port the started server reports.
        engine = WireClient.engine(server.getPort(), controller);
        controller.engine = engine;
    }

    @After
    public void tearDown() {
        // The engine is stopped before the server it is connected to.
        engine.state.requestStop();
        server.stop();
    }

    private Object[] logIn(String user, String password, boolean secure) throws Exception {
        controller.user = user;
        controller.password = password;
        // Written before startSession, which is given the value read back from 620.
        engine.transport.putBoolean(620, secure);
        // as ClientModel.pollStatus starts it
        engine.state.startSession(0, engine.transport.getBoolean(620, false), 1);
        return controller.awaitResult();
    }

    private server.Session serverSession() {
        return (server.Session) server.sessionsOf("bob@example.org").elementAt(0);
    }

    @Test
    public void plainLogIn() throws Exception {
        Object[] r = logIn("bob@example.org", "s3cret", false);
        assertEquals(1, ((Integer) r[0]).intValue());
        assertEquals(1, ((Integer) r[1]).intValue());
        assertEquals(serverSession().sid, ((LoginResult) r[3]).sid);
        // Stage 4 is where a plain log-in leaves the connection.
        assertEquals(4, engine.state.connectStage);
        assertTrue(!serverSession().isSecure());
    }

    @Test
    public void secureLogInAndPing() throws Exception {
        Object[] r = logIn("bob@example.org", "s3cret", true);
        assertEquals(1, ((Integer) r[0]).intValue());
        server.Session s = serverSession();
        assertTrue(s.isSecure());
        assertEquals(s.sid, ((LoginResult) r[3]).sid);
        assertEquals("bob@example.org", ((LoginResult) r[3]).username);
        // a ping through the encrypted lines is answered with <r/> through the <x> chunks
        s.send("<p>2</p>");
        // The answer comes from the client's own thread, so this polls for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (s.pingAnswers == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, s.pingAnswers);
    }

    @Test
    public void wrongPasswordRefused() throws Exception {
        Object[] r = logIn("bob@example.org", "wrong", true);
        assertEquals(2, ((Integer) r[0]).intValue());
        assertEquals(0, ((Integer) r[1]).intValue());
        assertEquals("Invalid password", r[2]);
        // A refused log-in leaves no session on the server.
        assertEquals(0, server.sessionsOf("bob@example.org").size());
    }
}
