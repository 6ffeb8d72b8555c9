/*
 * Builds and runs the client's central controller. The constructor loads images, UI strings and
 * transport defaults, wires protocol handlers into a MailClient engine wrapped by ClientModel,
 * restores stored records through init, then shows a LoginScreen and may start a login by itself.
 * After that, nearly all control passes through handleEvent, which switches on a screen code and
 * then a command to swap screens on the canvas, defer and replay requests, persist records and
 * open URLs. Many branches read and clear the shared pendingEvent, savedScreen, currentScreen and
 * screenActive fields, so the order in which they are set matters.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;

/**
 * Serves as the engine's event sink (engine2.eventSink is set to this) and is passed as listener
 * to the screens and dialogs it creates, so their callbacks come back into handleEvent with a
 * screen code and a command.
 */
public class AppMidlet extends AbstractEventHandler {
    public final Object lock = new Object();
    public boolean inBackground;
    protected MessageConnection messageConnection;
    /**
     * Static log buffer handed to the MonitorScreen that the 1093633 branch opens.
     */
    public static LogBuffer sharedState;
    protected AlarmScheduler sessionState;
    /**
     * Makes sure the MinimizeChecker in command 62 is started only on the first trip to the
     * background.
     */
    private boolean firstRun = true;
    /**
     * Backed by the "ctq" record store; loadQueueStore fills its text, and resetAccount clears and
     * reloads it.
     */
    private ItemStore queueStore;
    private SyncHandler pushHandler;
    private boolean adsEnabled;
    public MainCanvas canvas;
    public AppMidlet2 midletHost;
    /**
     * Non-null only while a LoginScreen is the login flow's screen; command 113 sets it to null
     * after login, and the 9002 branch and command 47 test for that null.
     */
    protected LoginScreen currentScreen;
    public Screen mainScreen;
    public MailListScreen listScreen;
    protected MailScreen composeScreen;
    protected AboutTrafficScreen browseScreen;
    protected AlertScreen statusScreen;
    protected AccountListScreen fileScreen;
    private Screen pendingScreen;
    public ClientModel engine;
    private MessageStatusHandler statusHandler;
    protected MediaRequestHandler moreHandler;
    protected PimSyncHandler adHandler;
    private ChatRequestHandler commonHandler;
    /**
     * Last deferred request that command 10 stored; written here and not read in this class.
     */
    Message3 pendingCommand;
    private LoadingDialog dialogScreen;
    /**
     * Request held back until a connection exists; sendRequest sets it, and the 1093635/104 retry
     * and command 27 replay it through handleEvent.
     */
    private Message3 pendingEvent;
    /**
     * Result of the last oemHandler.runQueued call (command 22), passed back as the status
     * argument of command 21 when the 1093635/105 confirmation arrives.
     */
    private Object pendingResult;
    protected boolean needsRefresh = true;
    /**
     * Screen captured from the canvas (query 1097740) before a flow leaves it; command 30 and menu
     * subcode 1 restore it and then set it to null.
     */
    protected Screen savedScreen;
    /**
     * True while the main or list screen is up; set false whenever a side screen replaces them,
     * and command 47 only handles alerts while it is true and no login screen exists.
     */
    public boolean screenActive = true;
    /**
     * Working copy of account settings; login paths copy the session or form into it and call load
     * before engine.pollStatus.
     */
    AccountSettings accountForm = new AccountSettings();
    public MailActions oemHandler;
    /**
     * Id returned by the canvas for the "Connecting ..." progress dialog or a load-error dialog;
     * -1 means none has been shown yet.
     */
    protected int pendingCallId = -1;
    /**
     * Set by init when a "cli3" record store already exists; it decides between loading and
     * creating the six stored records.
     */
    private boolean hasStoredData;
    public Vector items = new Vector();
    protected ImClient imModule;
    private FriendsController requestHandler;
    private TabItem trayIcon;
    private SyncStateHandler syncState;
    private AccountsHandler backHandler;

    /** Capability flags parsed from the session configuration. */
    boolean[] sessionFlags = new boolean[9];

    /**
     * Rebuilt from scratch before each agent in commands 108 and 38, because both agents are given
     * the same static field.
     */
    static Hashtable vservConfigHashTable;

    static boolean isStartInstanceRunning;

    /**
     * Order matters here: images and strings must exist before any screen is built, handlers must
     * be registered on engine2 before ClientModel wraps it, oemHandler must exist before init
     * calls oemHandler.init, and the LoginScreen is only created after init has restored the
     * stored session.
     */
    public AppMidlet(MainCanvas canvas, AppMidlet2 midletHost,
    		boolean adsEnabled) {
        SkinImages.loadImages();
        BorderPainter.initTiles();

        PushWorker pimWorker = new PushWorker();
        // The PIM locator's worker runs on its own thread and is handed to the locator at once, so
        // contact lookups can start before construction ends.
        AppUtils2.startThread(pimWorker, 0, null, "msmq.pcw");
        new PimLocator(pimWorker);

        // Fallback labels for the shared UI keys are set before LanguagePack.load and the two
        // AM/PM entries come from PresenceConstants.amPmMarkers.
        Resources2.setProperty("ui4me.languagepack.info", "Info");
        Resources2.setProperty("ui4me.languagepack.select", "Select");
        Resources2.setProperty("ui4me.languagepack.options", "Options");
        Resources2.setProperty("ui4me.languagepack.ok", "OK");
        Resources2.setProperty("ui4me.languagepack.cancel", "Cancel");
        Resources2.setProperty("ui4me.languagepack.yes", "Yes");
        Resources2.setProperty("ui4me.languagepack.no", "No");
        Resources2.setProperty("ui4me.languagepack.am", PresenceConstants.amPmMarkers[0]);
        Resources2.setProperty("ui4me.languagepack.pm", PresenceConstants.amPmMarkers[1]);

        LanguagePack.load();
        ThemeImages.loadIcons();

        // Set before any ConfigDefaults is constructed below, so the engine's transport object is
        // created under the new static limit.
        ConfigDefaults.DEFAULT_LIMIT = 100;

        this.adsEnabled = adsEnabled;

        // Static validation messages used by EditScreen; "{0}" in the minimum-length text is a
        // placeholder for the required count.
        EditScreen.zeroWarning = "This will set value to zero";
        EditScreen.notNumericMessage = "Please input numeric value";
        EditScreen.rangeMessage = "Value must be in range of ";
        EditScreen.emptyMessage = "Field cannot be empty";
        EditScreen.minLengthMessage = "Must enter at least {0} character length";
        EditScreen.clearPasswordMessage = "This will reset the password to empty. Cancel to revert";

        this.canvas = canvas;
        this.midletHost = midletHost;

        // The same instance is also published under "client3.app" below, so code can find it under
        // either key.
        Resources2.putObject("client3", this);

        statusHandler = new MessageStatusHandler();
        Resources2.putObject("client3.handler.statusupdate", statusHandler);

        moreHandler = new MediaRequestHandler();
        Resources2.putObject("client3.handler.morerequest", moreHandler);

        commonHandler = new ChatRequestHandler();
        adHandler = new PimSyncHandler(this);
        syncState = new SyncStateHandler(this);

        CarTagHandler x2handler = new CarTagHandler();
        Resources2.putObject("client3.handler.commonrequest", x2handler);

        ContactService c2sHandler = new ContactService();
        Resources2.putObject("client3.handler.csr", c2sHandler);

        Resources2.putObject("client3.app", this);

        // The engine is assembled piece by piece; folders takes settings in its constructor, so
        // settings has to be assigned first.
        MailClient engine2 = new MailClient();
        engine2.state = new ConnectionManager(engine2);
        engine2.listeners = new Hashtable();
        engine2.session = new LoginResult();
        engine2.transport = new ConfigDefaults();
        engine2.settings = new MailboxCounts();
        engine2.folders = new AlertManager(engine2.settings);
        // A failure while opening the folder store is only printed, so construction carries on
        // with folders in whatever state init left it.
        try {
            engine2.folders.init();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        engine2.folders.setListener(engine2);

        engine2.store = new LoginResponseHandler();
        engine2.network = new NetworkHandler();
        // registerHandlers binds each handler to the message names in its array, so "login", "p"
        // and "pushmsg" messages reach these three handlers.
        engine2.registerHandlers(engine2.store, new String[] {"login"});
        engine2.registerHandlers(new PingHandler(), new String[] {"p"});
        engine2.registerHandlers(engine2.network, new String[] {"pushmsg"});

        backHandler = new AccountsHandler();

        // queueStore must be created before loadQueueStore runs, because that method opens the
        // store named by queueStore.name.
        queueStore = new ItemStore("ctq");
        loadQueueStore();

        pushHandler = new SyncHandler();

        engine2.eventSink = this;

        engine2.registerHandlers(pushHandler, SyncHandler.tags);
        engine2.registerHandlers(backHandler, AccountsHandler.tags);
        engine2.registerHandlers(statusHandler, MessageStatusHandler.elementNames);
        engine2.registerHandlers(moreHandler, MediaRequestHandler.commands);
        engine2.registerHandlers(commonHandler, ChatRequestHandler.commands);
        engine2.registerHandlers(adHandler, PimSyncHandler.syncElementNames);
        engine2.registerHandlers(x2handler, CarTagHandler.tagNames);
        engine2.registerHandlers(c2sHandler, ContactService.tags);

        // syncState registers itself on the engine instead of going through registerHandlers with
        // a tag list.
        syncState.register(engine2);

        imModule = new ImClient();

        // requestHandler is created first so it can be attached as the IM module's host right
        // after the module binds to the engine.
        requestHandler = new FriendsController(canvas, this);
        imModule.bindTo(engine2);
        imModule.host = requestHandler;

        engine2.registerHandlers(new CsmsHandler(), CsmsHandler.commands);

        engine = new ClientModel(engine2);
        this.engine.midlet = this;

        // Transport defaults: keys 602 and 612 are cleared, 600 and 601 get the same built-in host
        // and 610 and 611 the same number; a non-empty "Server1" property replaces both hosts.
        engine.app.transport.putString(602, "");
        engine.app.transport.putString(612, "");
        engine.app.transport.putString(600, "203.0.113.20");
        engine.app.transport.putInt(610, 2948);
        engine.app.transport.putString(601, "203.0.113.20");
        engine.app.transport.putInt(611, 2948);

        String serv = ((MIDlet) AppMidlet2.getInstance()).getAppProperty("Server1");
        if (AppUtils2.isNotEmpty(serv)) {
            engine.app.transport.putString(600, serv);
            // The secondary server follows it, so no retry goes to the built-in address.
            engine.app.transport.putString(601, serv);
        }
        // The "Server2" value is read and dropped.
        try {
            ((MIDlet) AppMidlet2.getInstance()).getAppProperty("Server2");
        } catch (Exception e) { }

        // Started only after the transport settings above are in place.
        engine.modelStore.start();

        oemHandler = new MailActions();
        Resources2.putObject("client3.oem", oemHandler);

        // mainScreen comes from MailActions; the list, compose and alert screens follow, and
        // listScreen is then given to folders as listener after engine2.
        mainScreen = MailActions.createBrowser(canvas, this);

        listScreen = new MailListScreen(canvas, this);
        composeScreen = new MailScreen(canvas, this);
        statusScreen = new AlertScreen(canvas, this);
        engine2.folders.setListener(listScreen);

        // init reads the "cli3" store into engine.session, the transport and others, so values put
        // into the transport above may be replaced by stored ones.
        init();

        // Keys 631 and 632 are forced to false and 50 on every start, after the stored transport
        // has been loaded.
        engine.app.transport.load();
        engine.app.transport.putBoolean(631, false);
        engine.app.transport.putInt(632, 50);

        // Plain and bold proportional fonts are both sized from transport.bufferSize; command 40
        // repeats this block when settings change.
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, engine.app.transport.bufferSize);
        Font font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, engine.app.transport.bufferSize);
        Fonts.applyFonts(font, font2);
        ThemeImages.initTheme();

        canvas.resetLayout();
        // Mirroring is on only when the "SwitchKey" property is exactly "true"; a missing property
        // leaves it off.
        canvas.view.mirrored = "true".equals(midletHost.getAppProperty("SwitchKey"));

        adHandler.bind(this, 57, 60, 61, 63);
        // The login screen is the first screen handed to the canvas, whatever is stored.
        currentScreen = new LoginScreen(canvas, this);
        canvas.handleEvent(202, 0, 0, 0, currentScreen, null, null);

        // With remember-me set, the canvas receives code 104 with 500 and 1000 and the login
        // screen gets command 105 with subcode 2.
        if (engine.session.rememberMe) {
            canvas.handleEvent(104, 2, 500, 1000, this, null, null);
            currentScreen.handleEvent(1093638, 105, 2, 0, null, null, null);
        }

        boolean hasProfile;

        SerializableTable profile;

        // A missing "build.prop" object means no profile; otherwise key 606 must equal 1.
        if ((profile = (SerializableTable) Resources2.getObject("build.prop")) == null) {
            hasProfile = false;
        } else {
            hasProfile = profile.getInt(606, 0) == 1;
        }

        // Profile login: the username comes from key 604, the password is blanked and saved, and
        // the session is copied into accountForm before polling; a poll result of 0 sends command
        // 105/1 to the login screen.
        if (hasProfile) {
            engine.session.username = profile.getString(604, "");
            engine.session.password = "";
            engine.session.save();
            engine.session.copyInto(accountForm);
            accountForm.load();
            accountForm.password = "";

            if (engine.pollStatus() == 0) {
                currentScreen.handleEvent(1093638, 105, 1, 0, null, null, null);
            }

            canvas.handleEvent(105, 2, 3000, 1000, this, null, null);
        }

        // With no stored username the login screen gets command 110; this check runs after the
        // remember-me and profile paths, so more than one can fire.
        if (engine.session.username.equals("")) {
            currentScreen.handleEvent(1093638, 110, 0, 0, null, null, null);
        }
    }

    /**
     * Sets up the tray icon and oemHandler, then restores or creates the six records of the "cli3"
     * store that hold session, transport, history, preferences, app session and sync preferences.
     */
    protected void init() {
        // Tray animation: 8 frames of 16 by 13 pixels with a frame offset of 2, taken from
        // ThemeImages.trayIcon.
        trayIcon = new TabItem();
        trayIcon.refreshOnSelect = true;
        trayIcon.image = ThemeImages.trayIcon;
        trayIcon.width = 16;
        trayIcon.height = 13;
        trayIcon.frameOffset = 2;
        trayIcon.frameCount = 8;
        Resources2.setProperty("popup.close.right", "Close");
        oemHandler.init(canvas, this);

        hasStoredData = false;
        boolean foundIm = false;
        // A null list is treated as no stores, leaving both hasStoredData and foundIm false.
        String[] names = RecordDb.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if ("cli3".equals(names[i])) {
                    hasStoredData = true;
                } else if ("cli3-im".equals(names[i])) {
                    foundIm = true;
                }
            }
        }

        // Any failure below is only printed, so the constructor goes on with the defaults already
        // in memory.
        try {
            RecordDb db = new RecordDb();
            try {
                db.open("cli3");

                // The IM module is told whether its own "cli3-im" store was found before the main
                // records are read.
                imModule.saveState(foundIm);

                requestHandler.handleEvent(1093638, 40002, 0, 0, null, null, null);

                // Preferences that can be changed before logging in.
                Preferences pFile = new Preferences();
                // Registered before loading so every holder of "cli.syncid" sees the same object
                // once record 6 is read into it.
                Resources2.putObject("cli.syncid", pFile);

                // Record ids 1 to 6 map to fixed objects; on a first run the six records are
                // appended in this same order, and the load branch depends on that order lining up
                // with ids 1 to 6.
                if (hasStoredData) {
                    db.loadFrom(1, engine.session);
                    db.loadFrom(2, engine.app.transport);
                    db.loadFrom(3, engine.history);
                    db.loadFrom(4, engine.preferences);
                    db.loadFrom(5, engine.app.session);
                    db.loadFrom(6, pFile);

                    // The transport's load runs after its record is read so its derived values
                    // follow the stored data.
                    engine.app.transport.load();
                } else {
                    db.saveTo(-1, engine.session);
                    db.saveTo(-1, engine.app.transport);
                    db.saveTo(-1, engine.history);
                    db.saveTo(-1, engine.preferences);
                    db.saveTo(-1, engine.app.session);
                    db.saveTo(-1, pFile);
                }

                // Field 4 of the sync preferences, "" when absent, is the last-sync stamp that
                // saveSession compares against.
                syncState.lastSync = pFile.getStringOr(4, "");
                engine.session.load();

            } finally {
                // The store is closed whether loading succeeded or not.
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the canvas's id for the dialog; command 52 keeps that id in pendingCallId.
     */
    public final int showDialog(Screen dialog) {
        return canvas.handleEvent(201, 0, 0, 0, dialog, null, null);
    }

    /**
     * Central dispatcher: the outer switch picks a screen code and the inner one a command. It
     * returns 0 except for command 9 (1 when connected) and command 47 (1 when not handled), and
     * it calls itself to chain steps, so a change to one command can affect others.
     */
    public int handleEvent(int screenCode, int command, int subCode,
                           int param, Object source, Object status,
                           Object param2) {
        switch (screenCode) {
        case 103:
            switch (command) {
            case 1:
                // Timeout: fast polling is turned off, a reconnect prompt is shown whose answer
                // arrives as 1093635/107, and the canvas gets code 105 with 30000 and 1000.
                engine.app.state.setFastPolling(0);
                canvas.handleEvent(1052677, 3, 107, 0, this,
                                   "Request timeout, reconnect and retry?", null);
                canvas.handleEvent(105, 1, 30000, 1000, this, null, null);
                break;
            case 2:
                // A login is retried only when the counter lands exactly on 0; for example,
                // starting at 3, the third call logs in again, and a counter already at or below 0
                // never does.
                engine.retryLimit--;
                if (engine.retryLimit == 0) {
                    engine.session.save();
                    engine.session.copyInto(accountForm);
                    accountForm.load();
                    if (engine.pollStatus() == 0) {
                        System.out.println("RingemailBaseClient.invoke");
                        currentScreen.handleEvent(1093638, 105, 1, 0, null, null, null);
                    }
                    canvas.handleEvent(105, 2, 3000, 1000, this, null, null);
                }
                break;
            default:
                break;
            }
            break;
        case 9002:
            // Acts only when no login screen is pending, bringing back the main screen through
            // menu subcode 1.
            if (currentScreen == null) {
                screenActive = true;
                handleEvent(1093638, 2, 1, 0, null, null, null);
            }
            break;
        case 1050626:
            switch (command) {
            case 120:
                // Dials by opening a "tel:" URI built from the source object.
                midletHost.openUrl("tel:" + source);
                break;
            default:
                break;
            }
            break;
        case 1093633:
            // Keeps the current screen from canvas query 1097740 so the MonitorScreen can be shown
            // over it and left later.
            screenActive = false;
            savedScreen = (Screen) canvas.queryValue(1097740, null);
            canvas.handleEvent(202, 0, 0, 0, new MonitorScreen(canvas, savedScreen, this, sharedState), null, null);
            break;
        case 1093635:
            switch (command) {
            // Confirmed connect: the session is saved into accountForm, a "Connecting ..." dialog
            // id is kept in pendingCallId, and the engine polls.
            case 101:
                engine.session.save();
                engine.session.copyInto(accountForm);
                accountForm.load();
                pendingCallId = canvas.handleEvent(1052678, 2, 0, 102, this, "Connecting ...", null);
                engine.pollStatus();
                break;
            case 102:
                statusScreen.handleEvent(1093638, 16386, 0, 0, null, null, null);
                engine.stop();
                break;
            case 104:
                // Retry: if connected, pendingEvent is replayed as is; otherwise command 9 has
                // prompted again and the event is stored with command 10; pendingEvent must have
                // been set by sendRequest first.
                if (handleEvent(1093638, 9, 0, 0, null, null, null) == 1) {
                    handleEvent(pendingEvent.code, pendingEvent.arg1, pendingEvent.arg2,
                                pendingEvent.arg3, pendingEvent.obj1, pendingEvent.obj2,
                                pendingEvent.obj3);
                    break;
                }
                handleEvent(1093638, 10, 0, 0, pendingEvent, null, null);
                break;
            case 105:
                // Hands back the result kept by command 22 as the status of command 21.
                handleEvent(1093638, 21, 0, 0, null, pendingResult, null);
                break;
            case 106:
                oemHandler.cancelQueued();
                canvas.handleEvent(105, 1, 30000, 1000, this, null, null);
                break;
            case 107:
                // Marks a refresh as needed before asking the connection state to connect.
                needsRefresh = true;
                engine.app.state.requestConnect(26);
                break;
            case 108:
                try {
                    // A failure to close, including a null connection, is ignored so the two
                    // agents still run.
                    messageConnection.close();
                } catch (Exception ex) {
                }
                vservConfigHashTable = new Hashtable();
                vservConfigHashTable.put("analyticsName", "YOUR_ANALYTICS_NAME");
                vservConfigHashTable.put("propId", "YOUR_PROP_ID");
                new VservAgent(midletHost, vservConfigHashTable).showAtEnd();

                vservConfigHashTable = new Hashtable();
                vservConfigHashTable.put("appId_end", "YOUR_APP_ID");
                vservConfigHashTable.put("showAt", "both");
                vservConfigHashTable.put("categoryId", "29");
                vservConfigHashTable.put("viewMandatory_end", "true");
                new VSERV_BCI_CLASS_000(midletHost, vservConfigHashTable).showAtEnd();
                break;
            case 109:
                handleEvent(1093638, 30, 0, 0, null, null, null);
                break;
            case 112:
                handleEvent(1093638, 2, 1, 0, null, null, null);
                break;
            case 113: {
                // The secure flag is saved as record 5 before the login screen is dismissed and
                // cleared, then capability flags are applied, afterLogin runs and the main screen
                // is shown.
                engine.getServices().secure = true;
                RecordDb db3 = new RecordDb();
                try {
                    try {
                        // A failed open is ignored so saveRecord is still dispatched; close runs
                        // in the finally.
                        db3.open("cli3");
                    } catch (Exception e) {
                    }
                    saveRecord(db3, 5, engine.getServices());
                } finally {
                    db3.close();
                }

                // Setting currentScreen to null here is what the 9002 branch and command 47 rely
                // on to know login has finished.
                currentScreen.handleEvent(1093638, 108, 0, 0, null, null, null);
                currentScreen = null;
                saveSession();
                afterLogin(false);
                canvas.handleEvent(202, 0, 0, 0, mainScreen, null, null);

                // Pending alerts are shown only when the alert screen counts more than zero.
                if (statusScreen.alertCount > 0) {
                    statusScreen.handleEvent(1093638, 16388, 0, 0, null, null, null);
                }
                break;
            }
            case 114: {
                // Clears the secure flag and saves record 5, then returns to a fresh login screen
                // through command 37.
                engine.getServices().secure = false;
                RecordDb db4 = new RecordDb();
                try {
                    try {
                        db4.open("cli3");
                    } catch (Exception e) {
                    }
                    saveRecord(db4, 5, engine.getServices());
                } finally {
                    db4.close();
                }
                handleEvent(1093638, 37, 0, 0, null, null, null);
                break;
            }
            case 115:
                // Goes through sendRequest, so it runs at once only when connected and is
                // otherwise held in pendingEvent.
                sendRequest(51, subCode, param, source, status, param2);
                break;
            case 116:
                // Opens through command 32 a URL built by FileIndex from the record, version and
                // service session id with the value 1040.
                handleEvent(1093638, 32, 0, 0, FileIndex.buildAnchorUrl(engine.getRecord(), 1040, engine.getVersion(), engine.getServices().sid), null, null);
                break;
            case 121: {
                // Answer to the username-change prompt of command 34: a different username wipes
                // local data through resetAccount before the new settings are saved and the engine
                // polls.
                AccountSettings settings = (AccountSettings) source;
                if (!engine.session.username.equals(settings.username)) {
                    resetAccount(settings);
                }
                settings.save();
                settings.copyInto(accountForm);
                accountForm.load();
                if (engine.pollStatus() == 0) {
                    currentScreen.handleEvent(1093638, 105, 1, 0, null, null, null);
                }
                break;
            }
            case 4441:
                // Shows an account list screen, asks commonHandler for data with command 48, then
                // sends the screen command 35.
                screenActive = false;
                fileScreen = new AccountListScreen(canvas, this);
                canvas.handleEvent(202, 0, 0, 0, fileScreen, null, null);
                commonHandler.sendEmpty(this, 48);
                fileScreen.handleEvent(1093638, 35, 0, 0, null, null, null);
                break;
            case 991100:
                mainScreen.handleEvent(1093638, 421, 0, 0, null, null, null);
                break;
            case 3621169: {
                // A result of 0 from the renewal form means the SMS went out; any other value
                // shows the failure dialog.
                RenewForm renewForm = new RenewForm(canvas, this);
                if (renewForm.handleEvent(1093635, 3, 0, 0, null, null, null) == 0) {
                    showDialog(DialogFactory.createDialog(canvas, 2, 3, 0, 0, this, "Info",
                            "Renewal SMS is sent. You can proceed to login now."));
                    break;
                }
                showDialog(DialogFactory.createDialog(canvas, 2, 3, 0, 0, this, "Info", "Failed to send SMS."));
                break;
            }
            case 3621170:
                ((ChatRequestHandler) Resources2.getObject("ccr.handler")).sendSimple(this, 1093638, 588452882);
                break;
            default:
                break;
            }
            break;
        case 1093638:
            switch (command) {
            case 1:
                // Opening the list needs a non-zero session port; otherwise checkConnected has
                // already opened the account list and this returns 0.
                if (!checkConnected()) {
                    return 0;
                }

                statusScreen.handleEvent(1093638, 16387, subCode, 0, null, null, null);
                listScreen.handleEvent(1093638, 10004, subCode, 0, null, null, null);
                canvas.handleEvent(202, 0, 0, 0, listScreen, null, null);
                break;
            case 2:
                // Menu navigation by subCode; most entries set screenActive false and show a new
                // side screen.
                switch (subCode) {
                case 0:
                    screenActive = false;
                    // Builds the login screen from the AccountSettings passed as source.
                    currentScreen = new LoginScreen(canvas, this, (AccountSettings) source);
                    canvas.handleEvent(202, 0, 0, 0, currentScreen, null, null);
                    break;
                case 1:
                    browseScreen = null;
                    fileScreen = null;
                    // Params 16 and 17 return to the saved screen when one exists; for example,
                    // param 16 with no saved screen falls through to the main screen.
                    if ((param != 16 && param != 17) || savedScreen == null) {
                        screenActive = true;
                        canvas.handleEvent(202, 0, 0, 0, mainScreen, null, null);
                        mainScreen.handleEvent(1093638, 76, param, 0, mainScreen, null, null);
                        // Version 0 without auto-connect shows a help prompt whose answer arrives
                        // as 1093635/116.
                        if (engine.getVersion() == 0 && !engine.session.autoConnect) {
                            canvas.handleEvent(1052677, 3, 116, 0, this,
                                               "There is a connection problem, need help?", null);
                        }
                        pendingScreen = null;
                        break;
                    }
                    canvas.handleEvent(202, 0, 0, 0, savedScreen, null, null);
                    savedScreen = null;
                    break;
                case 2:
                    screenActive = false;
                    canvas.handleEvent(202, 0, 0, 0, new SettingsScreen(canvas, this, this), null, null);
                    break;
                case 3:
                    // Same connection check as command 1, but shows the list screen without
                    // notifying the status screen.
                    if (!checkConnected()) {
                        return 0;
                    }
                    screenActive = true;
                    canvas.handleEvent(202, 0, 0, 0, listScreen, null, null);
                    if (engine.getVersion() == 0 && !engine.session.autoConnect) {
                        canvas.handleEvent(1052677, 3, 116, 0, this,
                                           "There is a connection problem, need help?", null);
                    }
                    break;
                case 4:
                    screenActive = false;
                    canvas.handleEvent(202, 0, 0, 0, new ScreenSwitcher(canvas, this, "Browse files", 194), null, null);
                    break;
                case 5:
                    // Deferred through sendRequest; once connected it becomes command 51, which
                    // opens the account list.
                    sendRequest(51, subCode, param, source, status, param2);
                    break;
                case 6:
                    screenActive = false;
                    canvas.handleEvent(202, 0, 0, 0, new ContactsScreen(canvas, this), null, null);
                    break;
                case 7:
                    screenActive = false;
                    browseScreen = new AboutTrafficScreen(canvas, this);
                    canvas.handleEvent(202, 0, 0, 0, browseScreen, null, null);
                    break;
                case 8:
                    screenActive = false;
                    canvas.handleEvent(202, 0, 0, 0, new SettingsScreen2(canvas, this), null, null);
                    break;
                case 9:
                    screenActive = false;
                    canvas.handleEvent(202, 0, 0, 0, new TaskList(canvas, this), null, null);
                    break;
                case 10:
                    screenActive = false;
                    canvas.handleEvent(202, 0, 0, 0, new NotesListScreen(canvas, this), null, null);
                    break;
                case 11:
                    screenActive = false;
                    canvas.handleEvent(202, 0, 0, 0, new CalendarScreen(canvas, this), null, null);
                    break;
                case 12:
                    // Like subcode 1 without the saved-screen case, then it sends command 55 to
                    // this handler.
                    browseScreen = null;
                    fileScreen = null;
                    screenActive = true;
                    canvas.handleEvent(202, 0, 0, 0, mainScreen, null, null);
                    mainScreen.handleEvent(1093638, 76, param, 0, mainScreen, null, null);

                    if (engine.getVersion() == 0 && !engine.session.autoConnect) {
                        canvas.handleEvent(1052677, 3, 116, 0, this,
                                           "There is a connection problem, need help?", null);
                    }

                    handleEvent(1093638, 55, 0, 0, null, null, null);
                    break;
                case 14:
                    screenActive = false;
                    // source, when given, is forwarded to the friends controller with command 16
                    // after it is shown.
                    canvas.handleEvent(202, 0, 0, 0, requestHandler, null, null);
                    if (source != null) {
                        requestHandler.handleEvent(1093638, 16, 0, 0, source, null, null);
                    }
                    break;
                case 15: {
                    screenActive = false;
                    PicturePreviewScreen lf = new PicturePreviewScreen(canvas, this);
                    // The engine is passed to the preview screen before it is shown.
                    lf.handleEvent(1093638, 1, 0, 0, engine, null, null);
                    canvas.handleEvent(202, 0, 0, 0, lf, null, null);
                    break;
                }
                case 16:
                    // Unless "id.verified" is "0", the SMS form opens; with "0" a validation
                    // prompt is shown whose answer arrives as 1093635/3621170.
                    if (Resources2.getPropertyOr("id.verified", "").equals("0")) {
                        canvas.handleEvent(1052678, 3, 3621170, 0, this,
                            "This service require mobile number validation. Proceed to send validation code to your registered mobile number?", null);
                        break;
                    }
                    screenActive = false;
                    canvas.handleEvent(202, 0, 0, 0, new SmartSmsForm(canvas, this), null, null);
                    break;
                case 17:
                    screenActive = false;
                    canvas.handleEvent(202, 0, 0, 0,
                            new CallBackScreen(canvas, this), null, null);
                    break;
                case 18:
                    canvas.handleEvent(202, 0, 0, 0, new RegisterForm(canvas, this), null, null);
                    break;
                case 19: {
                    SerializableTable profile = (SerializableTable) Resources2.getObject("build.prop");
                    // Status character at key 500: 'A' or 'B' asks to renew with text 506, 'D'
                    // shows text 502, and any other value, including the ' ' default, opens the
                    // renewal form.
                    int currentStatus = profile.getChar(500, ' ');
                    if (currentStatus != 'A' && currentStatus != 'B') {
                        if (currentStatus == 'D') {
                            String body = profile.getString(502, "");
                            canvas.handleEvent(1052677, 1, 0, 0, this, body, null);
                            break;
                        }
                        RenewForm lf1 = new RenewForm(canvas, this);
                        canvas.handleEvent(202, 0, 0, 0, lf1, null, null);
                        break;
                    }
                    String body = profile.getString(506, "");
                    canvas.handleEvent(1052677, 3, 3621169, 0, this, body, null);
                    break;
                }
                case 20:
                    screenActive = false;
                    canvas.handleEvent(202, 0, 0, 0,
                            new PointsSystemScreen(canvas, this), null, null);
                    break;
                default:
                    break;
                }
                break;
            case 9:
                // Connection gate: version 3 or higher returns 1; lower versions prompt to connect
                // (answer as 1093635/101) and return 0, so callers defer their request.
                if (engine.getVersion() >= 3) {
                    return 1;
                }
                canvas.handleEvent(1052677, 3, 101, 0, this, "Connection is required, connect?", null);
                return 0;
            case 10:
                pendingCommand = (Message3) source;
                break;
            case 11:
                // Copies profile limits into the connection for every index from 0 to 7 except 6.
                engine.connection.applySetting(0, engine.getProfile().limits[0]);
                engine.connection.applySetting(1, engine.getProfile().limits[1]);
                engine.connection.applySetting(2, engine.getProfile().limits[2]);
                engine.connection.applySetting(3, engine.getProfile().limits[3]);
                engine.connection.applySetting(4, engine.getProfile().limits[4]);
                engine.connection.applySetting(5, engine.getProfile().limits[5]);
                engine.connection.applySetting(7, engine.getProfile().limits[7]);
                break;
            case 20:
                // Keeps the loading dialog so it can be handed to the canvas with code 201.
                dialogScreen = (LoadingDialog) source;
                canvas.handleEvent(201, 0, 0, 0, dialogScreen, null, null);
                break;
            case 21:
                // Deferred through sendRequest until connected, after which command 22 runs it.
                sendRequest(22, subCode, param, source, status, param2);
                break;
            case 22:
                // Fast polling stays on until command 23 turns it off.
                engine.app.state.setFastPolling(1);
                pendingResult = oemHandler.runQueued(status, this, source);
                break;
            case 23: {
                // Param 0 means success: pendingEvent is dropped so nothing replays it, and the
                // result is sent over the connection.
                String result = (String) status;
                engine.app.state.setFastPolling(0);
                if (param == 0) {
                    pendingEvent = null;
                    MailActions.sendAndReturn(source, engine.connection, result);
                }
                break;
            }
            case 25:
                canvas.handleEvent(1052677, 3, 104, 0, this, "Connection was interrupted. Retry last request?", null);
                break;
            case 27:
                // Replays pendingEvent when connected; otherwise shows "Connecting ..." and stores
                // the event.
                if (engine.getVersion() >= 3) {
                    handleEvent(pendingEvent.code, pendingEvent.arg1, pendingEvent.arg2,
                                pendingEvent.arg3, pendingEvent.obj1, pendingEvent.obj2,
                                pendingEvent.obj3);
                    break;
                }
                pendingCallId =
                        canvas.handleEvent(1052678, 2, 0, 102, this,
                                           "Connecting ...", null);
                handleEvent(1093638, 10, 0, 0, pendingEvent, null, null);
                break;
            case 28:
                // Sends a new message via oemHandler; a true return shows the invalid-address
                // message.
                if (!checkConnected()) {
                    return 0;
                }

                screenActive = false;
                savedScreen = (Screen) canvas.queryValue(1097740, null);
                if (oemHandler.sendNew(engine.getServices().accountId, (String) source,
                        (AttachmentEntry) status)) {
                    canvas.handleEvent(1052678, 1, 0, 0, this,
                                       "One of the addresses is not valid",
                                       null);
                }
                break;
            case 29: {
                if (!checkConnected()) {
                    return 0;
                }

                // source is either a Task, turned into a handle by fillHandle (errors only
                // printed), or an AlertHandle used as is.
                AlertHandle handle;
                if (source instanceof Task) {
                    handle = new AlertHandle();
                    Task task2 = (Task) source;
                    try {
                        engine.connection.fillHandle(task2, handle);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    handle = (AlertHandle) source;
                }
                screenActive = false;
                savedScreen = (Screen) canvas.queryValue(1097740, null);
                if (oemHandler.sendWithFlag(handle, subCode)) {
                    canvas.handleEvent(1052678, 1, 0, 0, this,
                                       "One of the addresses is not valid",
                                       null);
                }
                break;
            }
            case 30: {
                // The restored screen is kept in a local because savedScreen is cleared before the
                // main-or-list test below.
                Screen restored = savedScreen;
                canvas.handleEvent(202, 0, 0, 0, savedScreen, null, null);
                savedScreen = null;
                PimCache.flush();
                oemHandler.clearTask();
                if ((restored == mainScreen || restored == listScreen) &&
                    engine.getVersion() == 0 &&
                    !engine.session.autoConnect) {
                    canvas.handleEvent(1052677, 3, 116, 0, this,
                                       "There is a connection problem, need help?",
                                       null);
                }
                break;
            }
            case 32:
                // Empty or null URLs are skipped.
                if (AppUtils2.isNotEmpty((String) source)) {
                    midletHost.openUrl((String) source);
                }
                break;
            case 33:
                canvas.handleEvent(1052677, 3, 108, 0, this,
                                "ringEmail will be terminate before continue. Proceed?", null);
                break;
            case 34: {
                // Login form submit. With autoConnect, an offline login succeeds only when
                // useProxy is set and both username and password equal the stored ones; without
                // it, a changed stored username asks first (answer 121, settings passed along),
                // else the settings are saved and the engine polls.
                AccountSettings settings = (AccountSettings) source;
                canvas.handleEvent(105, 2, 500, 1000, this, null, null);
                if (settings.autoConnect) {
                    if (engine.session.username.equals("")) {
                        canvas.handleEvent(1052678, 1, 0, 0, this, "No stored account credential.", null);
                        break;
                    }
                    if (engine.session.useProxy && engine.session.username.equals(settings.username)
                            && engine.session.password.equals(settings.password)) {
                        settings.save();
                        settings.copyInto(engine.session);
                        engine.session.load();
                        engine.session.autoConnect = true;
                        RecordDb db = new RecordDb();
                        try {
                            try {
                                db.open("cli3");
                            } catch (Exception e) {
                            }
                            // The updated session is saved as record 1 so the offline login
                            // persists.
                            saveRecord(db, 1, engine.session);
                        } finally {
                            db.close();
                        }
                        screenActive = true;
                        mainScreen.handleEvent(1093638, 52, 0, 0, null, null, null);
                        canvas.handleEvent(202, 0, 0, 0, mainScreen, null, null);
                        handleEvent(1093638, 55, 0, 0, null, null, null);
                    } else {
                        canvas.handleEvent(1052678, 1, 0, 0, this,
                                "Username and password does not match stored credential", null);
                    }
                    // Whatever the outcome, the stored photo path (session field 10) is sent to
                    // the host as command 59 to load the avatar.
                    String photo = engine.session.getStringOr(10, "");
                    midletHost.handle(new Message3(this, 1093638, 59, 0, 0, photo, null, null));
                    break;
                }
                if (!"".equals(engine.session.username) && !engine.session.username.equals(settings.username)) {
                    canvas.handleEvent(1052676, 3, 121, 122, this,
                            "Changing login credential will erase all saved data, Continue?", settings);
                    break;
                }
                settings.save();
                settings.copyInto(accountForm);
                accountForm.load();
                if (engine.pollStatus() == 0) {
                    currentScreen.handleEvent(1093638, 105, 1, 0, null, null, null);
                }
                break;
            }
            case 35:
                engine.stop();
                break;
            case 37:
                // Logout: the engine stops, accountForm is replaced unless useProxy is set, and a
                // fresh login screen is shown.
                screenActive = false;
                new RecordDb();
                engine.stop();
                if (!engine.session.useProxy) {
                    accountForm = new AccountSettings();
                }

                currentScreen = new LoginScreen(canvas, this);
                canvas.handleEvent(202, 0, 0, 0, currentScreen, null, null);
                break;
            case 38:
                new RecordDb();
                vservConfigHashTable = new Hashtable();
                vservConfigHashTable.put("analyticsName", "YOUR_ANALYTICS_NAME");
                vservConfigHashTable.put("propId", "YOUR_PROP_ID");
                new VservAgent(midletHost, vservConfigHashTable).showAtEnd();

                vservConfigHashTable = new Hashtable();
                vservConfigHashTable.put("appId_end", "YOUR_APP_ID");
                vservConfigHashTable.put("showAt", "both");
                vservConfigHashTable.put("categoryId", "29");
                vservConfigHashTable.put("viewMandatory_end", "true");
                new VSERV_BCI_CLASS_000(midletHost, vservConfigHashTable).showAtEnd();
                break;
            case 39:
                canvas.handleEvent(105, 2, 500, 1000, this, null, null);
                break;
            case 40: {
                // Settings changed: fonts and theme are rebuilt from the profile, the layout and
                // view refresh, the profile is saved as record 2 and reloaded, then IM alerts,
                // friends and ads are refreshed.
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, engine.getProfile().bufferSize);
                Font font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, engine.getProfile().bufferSize);
                Fonts.applyFonts(font, font2);
                ThemeImages.initTheme();

                canvas.resetLayout();
                engine.app.refreshView();
                RecordDb db3 = new RecordDb();
                try {
                    try {
                        db3.open("cli3");
                    } catch (Exception e) {
                    }
                    saveRecord(db3, 2, engine.getProfile());
                } finally {
                    db3.close();
                }
                engine.getProfile().load();

                imModule.state.alertSettings.loadValues();

                requestHandler.handleEvent(1093638, 400091, 0, 0, null, null, null);

                if (engine.getProfile().enabled) {
                    updateAdStatus();
                }
                break;
            }
            case 42: {
                byte[] data;
                // Only subCode 0, a param other than 2 and non-null bytes save the photo; for
                // example, key "abc" writes "/photo/abc".
                if (subCode == 0 && param != 2 && (data = (byte[]) param2) != null) {
                    MessageRecord record = (MessageRecord) source;
                    String path = "/photo/" + record.key;
                    try {
                        RmsFileSystem.getInstance().writeFile(new FilePath(path), data);
                    } catch (IOException e) {
                        // A write failure posts 327682, but the path is still stored and saved as
                        // record 1 below.
                        midletHost.handle(new Message3(this, 1093638, 327682, 0, 0, null, null, null));
                    }
                    engine.session.putString(10, path);
                    RecordDb db = new RecordDb();
                    try {
                        try {
                            db.open("cli3");
                        } catch (Exception e) {
                        }
                        saveRecord(db, 1, engine.session);
                    } finally {
                        db.close();
                    }
                    midletHost.handle(new Message3(this, 1093638, 59, 0, 0, path, null, null));
                }
                break;
            }
            case 43:
                MailActions.saveDraft(source, engine.connection);
                break;
            case 47:
                // Returns 1 when the alert is not shown here, which happens while a side screen or
                // the login screen is up.
                if (screenActive && currentScreen == null) {
                    statusScreen.handleEvent(1093638, 16388, 0, 0, null, null, null);
                    break;
                }
                return 1;
            case 48:
                // Replies for the account list are dropped when that screen is not open.
                if (fileScreen != null) {
                    fileScreen.handleEvent(1093638, 4, 0, 0, source, null, null);
                }
                break;
            case 49: {
                Preferences origin = (Preferences) source;
                commonHandler.sendMail(this, 50, origin, subCode, (String) param2);
                break;
            }
            case 50:
                if (fileScreen != null) {
                    MessageRecord ca1 = (MessageRecord) source;
                    // Forwards the record's type and payload to the account list screen, if any.
                    fileScreen.handleEvent(1093638, 5, ca1.type, subCode, ca1.payload, status, null);
                }
                break;
            case 51:
                screenActive = false;
                fileScreen = new AccountListScreen(canvas, this);
                canvas.handleEvent(202, 0, 0, 0, fileScreen, null, null);
                commonHandler.sendEmpty(this, 48);
                fileScreen.handleEvent(1093638, 3, 0, 0, null, null, null);
                break;
            case 52: {
                AlertHandle m1 = new AlertHandle();
                Task task = (Task) source;
                if (status != null) {
                    // A non-null status replaces source with the alert the connection finds for
                    // it.
                    task = engine.connection.findAlert((Task) status);
                }
                m1.summary = task;
                int type = task.type;
                // Every type but 3 opens in the compose screen; type 3 goes out through oemHandler
                // as an external send.
                if (type != 3) {
                    // fillHandle returning 1 means the item could not be loaded; the error
                    // dialog's id is kept in pendingCallId.
                    if (engine.connection.fillHandle(task, m1) == 1) {
                        pendingCallId = showDialog(DialogFactory.createDialog(canvas, 2, 1, 0, 0, this,
                                           "Load error"));
                        break;
                    }

                    // The compose screen gets command 201001 twice, first with no handle before
                    // being shown, then with the filled handle.
                    composeScreen.handleEvent(1093638, 201001, type, 0, null, null, null);
                    canvas.handleEvent(202, 0, 0, 0, composeScreen, null, null);
                    composeScreen.handleEvent(1093638, 201001, type, 0, m1, null, null);

                    // With version 3 or higher, unread items (mode 0) other than type 4 send a
                    // status request, and any unread item is marked read.
                    if (engine.getVersion() >= 3 && type != 4 && task.mode == 0) {
                        statusHandler.requestAction(FileIndex.folderName(task.type), task.title, 1, this, 8);
                    }

                    if (task.mode == 0) {
                        engine.connection.setRead(task, 1);
                    }
                    break;
                }
                screenActive = false;
                engine.connection.fillHandle(task, m1);
                m1.summary = task;
                savedScreen = (Screen) canvas.queryValue(1097740, null);
                if (oemHandler.send(m1)) {
                    canvas.handleEvent(1052678, 1, 0, 0, this,
                                       "One of the addresses is not valid",
                                       null);
                }
                break;
            }
            case 54: {
                Task task = (Task) source;
                // Appends the task's subtitle as the "email" parameter to a FileIndex URL built
                // with 1090, then opens it through command 32.
                String url = FileIndex.buildAnchorUrl(engine.getRecord(), 1090, engine.getVersion(), engine.getServices().sid);
                handleEvent(1093638, 32, 0, 0, url + "&email=" + task.subtitle, null, null);
                break;
            }
            case 56:
                switch (subCode) {
                // Maps subcodes 10 to 13 onto menu subcodes 6, 11, 9 and 10.
                case 10:
                    handleEvent(1093638, 2, 6, 0, null, null, null);
                    break;
                case 11:
                    handleEvent(1093638, 2, 11, 0, null, null, null);
                    break;
                case 12:
                    handleEvent(1093638, 2, 9, 0, null, null, null);
                    break;
                case 13:
                    handleEvent(1093638, 2, 10, 0, null, null, null);
                    break;
                default:
                    break;
                }
                break;
            case 58:
                // Sync requests go out only at version 4 and when the PIM locator holds pending
                // additions.
                if (engine.getVersion() == 4 && PimLocator.getInstance().hasPendingAdd()) {
                    adHandler.sendSyncRequests();
                }
                break;
            case 59:
            	try {
            		// Loads the avatar from the RMS file path in source and scales it into 32 by
            		// 32; any failure, including missing or unreadable data, falls back to
            		// photoIcon.
            		byte[] data = RmsFileSystem.getInstance().readFile(new FilePath((String) source));
            		Image im;
                	if (data != null && (im = Image.createImage(data, 0, data.length)) != null) {
                		ThemeImages.avatar = createThumbnail(im, 32, 32);
                	}
            	} catch (Exception ex) {
                    ex.printStackTrace();
                    ThemeImages.avatar = ThemeImages.photoIcon;
                }
                ((Canvas) canvas).repaint();
                break;
            case 61: {
                // subCode 1 sends command 1 for the tray icon to the tray bar; any other value
                // sends 2.
                TabBar tray = (TabBar) Resources2.getObject("ringemail.tray");
                tray.handleEvent(1093638, subCode == 1 ? 1 : 2, 2, 0, trayIcon, null, null);
                ((Canvas) canvas).repaint();
                break;
            }
            case 62:
                // Moves the app to the background: the host is told it is paused and the display
                // is cleared, except on one device whose platform string is checked here.
                midletHost.notifyPaused();

                if (!"SonyEricssonW800i/R1L".equals(System.getProperty("microedition.platform"))) {
                    Display.getDisplay(midletHost).setCurrent(null);
                }
                inBackground = false;
                if (firstRun) {
                    firstRun = false;
                    (new MinimizeChecker(this)).start();
                }
                break;
            case 63:
                // Updates are sent only when the PIM locator has them and the profile is enabled.
                if (PimLocator.getInstance().hasPendingUpdate() && engine.getProfile().enabled) {
                    adHandler.sendUpdates();
                }
                break;
            case 64:
                savedScreen = (Screen) canvas.queryValue(1097740, null);
                canvas.handleEvent(202, 0, 0, 0, new SendMessageForm(canvas, this, source), null, null);
                break;
            case 67: {
                // The 120 given to the editor is the command that the 1050626 branch dials with,
                // so a confirmed number is called.
                EditScreen lf3 = new EditScreen(canvas);
                lf3.startLimitedTextEdit(this, 120, "Phone number:", (String) source, 0, 40);
                canvas.handleEvent(203, 0, 0, 0, lf3, null, null);
                break;
            }
            case 68: {
                // Logs the PIM error, returns to the main screen through menu subcode 12 with
                // param 10, then shows the exception class, message and command.
                Exception e = (Exception) source;
                e.printStackTrace();
                handleEvent(1093638, 2, 12, 10, null, null, null);
                canvas.handleEvent(1052678, 1, 0, 0, this,
                        "PIM error occured " + e.getClass() + " " + e.getMessage() + " on commad=" + subCode, null);
                break;
            }
            case 505:
                canvas.handleEvent(202, 0, 0, 0, mainScreen, null, null);
                break;
            case 964:
                // Keeps the current screen, then requires a non-empty "session.da" before opening
                // the SMS form with source and status.
                savedScreen = (Screen) canvas.queryValue(1097740, null);
                if (Resources2.getPropertyOr("session.da", "").equals("")) {
                    canvas.handleEvent(1052678, 1, 0, 0, this,
                            "Please go to ringEmail website and set your callback # in preference", null);
                    break;
                }
                screenActive = false;
                canvas.handleEvent(202, 0, 0, 0, new SmartSmsForm(canvas, this, (String) source, (String) status), null, null);
                break;
            case 991:
                savedScreen = (Screen) canvas.queryValue(1097740, null);
                screenActive = false;
                canvas.handleEvent(202, 0, 0, 0, new CallBackScreen(canvas, this, (String) source, (String) status, (String) param2), null,
                        null);
                break;
            case 5521: {
                // Target of saveRecord's message: writes the record under id subCode. On failure
                // it posts 327681 to the host and throws, so the caller learns of the failure.
                RecordDb db2 = (RecordDb) source;
                Persistable record = (Persistable) status;
                try {
                	System.out.println("persistable = " + record.getClass());
                	System.out.println("persistable = " + record);
                	System.out.println("n2 = " + subCode);

                    db2.saveTo(subCode, record);
                    break;
                } catch (Exception ex) {
                    midletHost.handle(new Message3(this, 1093638, 327681, 0,
                            0, null, null, null));
                    ex.printStackTrace();
                    throw new RuntimeException();
                }
            }
            case 327681:
                // Reached from the 5521 and photo paths through the host.
                canvas.handleEvent(1052678, 1, 0, 0, this, "I/O operation failed", null);
                break;
            case 588452882:
                // subCode 0 opens the validation code form; otherwise source is shown as an info
                // message.
                if (subCode == 0) {
                    screenActive = false;
                    canvas.handleEvent(202, 0, 0, 0, new ValidationCodeForm(canvas, this), null, null);
                    break;
                }
                showDialog(DialogFactory.createDialog(canvas, 1, 3, 0, 0, this, "Info", (String) source));
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return 0;
    }

    /** Fills the "ctq" store's two records when it is empty, else loads record 1's text into queueStore. */
    private void loadQueueStore() {
        RecordDb db2 = new RecordDb();

        try {
            db2.open(queueStore.name);
            // On first run and after resetAccount both records are created so that record 1 can be
            // read later; otherwise record 1's text is loaded into queueStore.
            if (db2.size() == 0) {
                db2.beginWrite().writeUTF("");
                db2.writeRecord(-1);
                db2.beginWrite().writeInt(0);
                db2.writeRecord(-1);
            } else {
                queueStore.text = db2.openRecord(1).readUTF();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closed in every case, including when the empty-store writes fail.
            db2.close();
        }
    }

    /**
     * Wipes local data before a different user logs in: transport keys 602 and 612, the secure
     * flag, the photo path in the settings, PIM data and every record store other than "cli3" and
     * "cli3-log" are cleared, then the connection, queue and IM state start over.
     */
    protected final void resetAccount(AccountSettings accountSettings) {
        statusScreen.handleEvent(1093638, 16386, 0, 0, null, null, null);

        engine.app.transport.putString(602, "");
        engine.app.transport.putString(612, "");
        engine.app.transport.load();

        engine.app.session.secure = false;
        accountSettings.putString(10, "");
        try {
            PimLocator.getInstance().reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RecordDb db = new RecordDb();
        String[] stores = RecordDb.listRecordStores();
        // Only the main and log stores survive; a failure to delete any other store is ignored so
        // the rest still go.
        for (int i = 0; i < stores.length; i++) {
            String stor = stores[i];
            if (!stor.equals("cli3") && !stor.equals("cli3-log")) {
                try {
                    db.open(stor).deleteStore();
                } catch (Exception ex1) {
                }
            }
        }
        try {
            engine.connection.init();
            PimLocator.getInstance().loadSyncState();
            new CsmsClient();
            // The "ctq" store was deleted above, so loadQueueStore finds it empty and recreates
            // both records.
            queueStore.text = "";
            loadQueueStore();
            ImClient im = (ImClient) Resources2.getObject("ext.im");
            im.flagged = true;
            im.notifyCount = 0;
            im.enabled = true;
            im.state.contacts.reset();
            im.state.contacts.init();
            // Account slot 0 is kept; every later slot is set to null.
            for (int i = 1; i < im.state.accounts.slots.length; i++) {
                im.state.accounts.slots[i] = null;
            }
            im.state.alertSettings.clear();
            im.state.chatList.order.removeAllElements();
            im.state.chatList.tabs.clear();
            imModule.saveState(false);
        } catch (Exception ex1) {
        	ex1.printStackTrace();
        }

        // Flush and avatar reset run even when the IM reset above fails.
        engine.connection.flush();
        ThemeImages.avatar = ThemeImages.photoIcon;
    }

    /**
     * Writes go through the host as a message aimed at this object with command 5521, whose branch
     * calls db.saveTo(n2, record); callers open the "cli3" store first and close it afterwards.
     */
    public final synchronized void saveRecord(RecordDb db, int n2,
                                           Persistable record) {
        midletHost.dispatch(new Message3(this, 1093638, 5521,
                                       n2, 0, db, record, null));
    }

    /**
     * Records the request in pendingEvent, then runs it right away when command 9 reports a
     * connection; otherwise command 9 has prompted and the event is stored with command 10, to be
     * replayed later.
     */
    private void sendRequest(int command, int subCode, int param,
                                         Object source, Object status, Object param2) {
        Message3 event = new Message3(1093638, command, subCode, param, source, status, param2);
        pendingEvent = event;
        if (handleEvent(1093638, 9, 0, 0, null, null, null) == 1) {
            handleEvent(1093638, command, subCode, param, source, status, param2);
            return;
        }
        handleEvent(1093638, 10, 0, 0, event, null, null);
    }

    /**
     * A session port of 0 counts as not connected: the account list opens and false is returned.
     */
    private boolean checkConnected() {
        if (engine.app.session.port == 0) {
            handleEvent(1093635, 4441, 0, 0, null, null, null);
            return false;
        }
        return true;
    }

    /**
     * Only when ads are enabled; pending additions take precedence, so one call sends either
     * additions or updates, never both.
     */
    protected final void updateAdStatus() {
    	if (adsEnabled) {
            if (PimLocator.getInstance().hasPendingAdd()) {
                adHandler.sendSyncRequests();
                return;
            }
            if (PimLocator.getInstance().hasPendingUpdate()) {
                adHandler.sendUpdates();
            }
    	}
    }

    public final Object queryValue(int id, Object existing) {
        switch (id) {
        case 5001:
            // Reloads the form, then appends the domain to the username; an empty domain leaves
            // the username alone.
            accountForm.load();
            String uname = accountForm.username;
            if (AppUtils2.isNotEmpty(accountForm.domain)) {
                uname += accountForm.domain;
            }
            return uname;
        default:
            return null;
        }
    }

    /**
     * Hook with an empty body, called after login by command 113 with false.
     */
    protected void afterLogin(boolean flag) {}

    /**
     * Shrinks an image to fit inside width by height, keeping its aspect ratio, by
     * nearest-neighbour sampling through clipped draws.
     */
    private static Image createThumbnail(Image image, int width, int height) {
        int targetWidth = image.getWidth();
        int targetHeight = image.getHeight();

        // Both steps keep the ratio; for example, 64 by 48 into 32 by 32 gives height 48*32/64 =
        // 24 and width 32, and 24 already fits. An image smaller in both dimensions keeps its
        // size.
        if (targetWidth >= width || targetHeight >= height) {
            if (targetWidth > width) {
                targetHeight = targetHeight * width / targetWidth;
                targetWidth = width;
            }
            if (targetHeight > height) {
                targetWidth = targetWidth * height / targetHeight;
                targetHeight = height;
            }
        }

        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();

        // Scale the width first, then the height, stepping through the
        // source in 16.16 fixed point.
        Image tmp = Image.createImage(targetWidth, sourceHeight);
        Graphics g = tmp.getGraphics();
        // For 64 to 32, the step is 2.0 in 16.16 and starts at 1.0, so each target column x draws
        // the source shifted left by 1, 3, 5 and so on, taking the centre of each pair of source
        // columns.
        int width2 = (sourceWidth << 16) / targetWidth;
        int widthError = width2 / 2;

        for (int x = 0; x < targetWidth; x++) {
            g.setClip(x, 0, 1, sourceHeight);
            g.drawImage(image, x - (widthError >> 16), 0,
                        Graphics.TOP | Graphics.LEFT);

            widthError += width2;
        }

        Image result = Image.createImage(targetWidth, targetHeight);
        g = result.getGraphics();
        // The second pass does the same on rows; 48 to 24 also gives a step of 2.0, picking source
        // rows 1, 3, 5 and so on.
        int height2 = (sourceHeight << 16) / targetHeight;
        int heightError = height2 / 2;

        for (int y = 0; y < targetHeight; y++) {
            g.setClip(0, y, targetWidth, 1);
            g.drawImage(tmp, 0, y - (heightError >> 16),
                        Graphics.TOP | Graphics.LEFT);

            heightError += height2;
        }

        return result;
    }

    /**
     * Applies server session values after login: the "session.plu" list may trigger contact sync
     * and a queue flush, and "session.pc" sets the capability flags that are published and sent to
     * the main screen.
     */
    protected final void saveSession() {
        Resources2.getPropertyOr("session.pc", "");
        Resources2.getPropertyOr("session.pa", "");
        Resources2.getPropertyOr("session.da", "");
        Resources2.getPropertyOr("session.ca", "");
        String plugins = Resources2.getPropertyOr("session.plu", "");
        // "session.plu" is split on commas into up to 10 parts; part 0 is marked seen in the IM
        // client, part 3 is a sync stamp and part 8 a queue entry.
        if (AppUtils2.isNotEmpty(plugins)) {
            String[] parts = Resources2.split(plugins, ",", 10);
            ImClient client = (ImClient) Resources2.getObject("ext.im");
            client.markSeen(parts[0]);
            boolean hasContacts = engine.app.transport.getInt(102, 0) == 1;
            boolean syncNeeded = false;
            // Sync is scheduled only when transport key 102 is 1 and part 3 sorts after the stored
            // stamp as a string; for example, "7" after "5" triggers it, and a null stamp always
            // does.
            if (hasContacts && (syncState.lastSync == null || parts[3].compareTo(syncState.lastSync) > 0)) {
                syncNeeded = true;
            }

            if (syncNeeded) {
                syncState.scheduleSync();
            }

            System.out.println("plu[8] = " + parts[8]);
            // Flushes the queue only when the queue accepts a non-empty part 8.
            if (AppUtils2.isNotEmpty(parts[8]) && queueStore.accept(parts[8])) {
                queueStore.flush();
            }
        }

        String[] args;
        // Flags come from "session.pc" only when plugins were sent; otherwise all flags end up
        // false.
        if (AppUtils2.isNotEmpty(plugins)) {
            String flags = Resources2.getPropertyOr("session.pc", "");
            args = Resources2.split(flags, ",", 9);
        } else {
            args = new String[] {
                    "", "", "", "", "", "", "", "", "", "", "", ""
            };
        }

        // Indices 4 and 7 are never set here, so they keep their earlier values.
        sessionFlags[0] = "1".equals(args[0]);
        sessionFlags[1] = "1".equals(args[1]);
        sessionFlags[2] = "1".equals(args[2]);
        sessionFlags[8] = "1".equals(args[8]);
        sessionFlags[3] = "1".equals(args[3]);
        sessionFlags[5] = "1".equals(args[5]);
        sessionFlags[6] = "1".equals(args[6]);

        // The same array object is published and sent, so later changes to it are seen by both.
        Resources2.putObject("session.cap", sessionFlags);
        mainScreen.handleEvent(1093638, 1003, 0, 0, sessionFlags, null,
                                       null);
    }
}
