/*
 * Runs the MIDlet lifecycle and two message loops. The first startApp shows the agent start
 * screens, and each later call takes the restart path. The setup method builds fonts, a sync and a
 * worker EventQueue, the main canvas and the subclass's init(). startWorkers hands codes 1 and 2
 * to two threads. Messages reach the queues through dispatch, handle and postWorker; processQueue
 * drains them, delivering targeted messages and treating untargeted codes as stop or wait
 * controls. handleEvent also opens URLs through platformRequest, and playSound plays through a
 * single Player field.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public abstract class AppMidlet2 extends MIDlet implements Navigator, PlayerListener, TaskHandler
{

    /**
     * Set by the setup method, so getInstance returns null until that method has run.
     */
    private static AppMidlet2 instance;
    public MainCanvas canvas;
    private Player player;
    /**
     * True from setup until startWorkers runs. While it is true, the restart path launches the
     * worker threads; otherwise the restart path only shows the canvas again.
     */
    private boolean started;
    private EventQueue syncQueue;
    private EventQueue workerQueue;
    
    static Hashtable vservConfigHashTable;
    /**
     * Static flag marking that startApp has run once, so each later call, such as a resume after
     * pauseApp, takes the restart path.
     */
    static boolean isStartInstanceRunning=false;

    
    public static AppMidlet2 getInstance()
    {
        return instance;
    }

    public void startWorkers()
    {
        started = false;
        // The codes 1 and 2 match the handleEvent cases that run the sync and the worker loop.
        AppUtils2.startThread(this, 1, null, "app-msg");
        AppUtils2.startThread(this, 2, null, "app-work");
    }

    protected abstract void init();
    
    protected void VSERV_BCI_orgApp_Start_001()
    {
        Log.info("ringemail.Connection", "startApp");
        Log.info("ui4me.Core", "startApp");
        if(started)
        {
            try
            {
                startWorkers();
            }
            catch(Exception e)
            {
                new StringBuffer().append("start = ").append(e.getMessage()).toString();
                LogFacade.flushLog();
                throw new AppException(e);
            }
        } else
        {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public final void open(String s)
    {
        openUrl(s);
    }

    /**
     * handleEvent code 4 performs the platformRequest with s as the URL.
     */
    public final void openUrl(String s)
    {
        handleEvent(4, 0, 0, 0, s, null, null);
    }

    protected void pauseApp()
    {
        Log.info("ui4me.Core", "pause app");
    }

    public void destroyApp(boolean flag)
    {
        // An untargeted 13000 is the control code that ends each queue loop; execute returns once
        // the loop has taken it.
        syncQueue.execute(new Message3(13000, 0, 0, 0, null, null, null));
        workerQueue.execute(new Message3(13000, 0, 0, 0, null, null, null));
    }

    /**
     * Returns 0 for every code, and codes not listed here are ignored.
     */
    public int handleEvent(int i, int j, int k, int l, Object obj, Object obj1, Object obj2)
    {
        switch(i)
        {
        case 1: // '\001'
            switch(j)
            {
            case 1: // '\001'
                // Runs the loop on the calling thread and returns only when that loop ends.
                processQueue(syncQueue);
                break;

            case 2: // '\002'
                processQueue(workerQueue);
                break;
            }
            break;

        case 4: // '\004'
            try
            {
                platformRequest((String)obj);
            }
            catch(SecurityException e)
            {
                // A SecurityException is reported to the canvas as code 1052678 with a message;
                // other failures are dropped.
                canvas.handleEvent(1052678, 2, 0, 0, this, "platform request cannot be done on behalf of security", null);
            }
            catch(Exception e)
            {
                new StringBuffer().append("platform req error: ").append(e.getClass()).append(" ").append(e.getMessage()).toString();
            }
            break;

        case 302: 
             {
                canvas.handleEvent(302, 0, 0, 0, null, null, null);
            }
            break;
        }
        return 0;
    }

    public Object queryValue(int i, Object obj)
    {
        return null;
    }

    public final void postMessage(Navigator navigator, int i)
    {
        // Registers navigator on the worker queue as a listener of type 1.
        workerQueue.addTypedListener(navigator, 1);
    }

    public final int enqueueSync(Message3 message3)
    {
        // Blocks until the sync loop has completed the message, then returns execute's result.
        return syncQueue.execute(message3);
    }

    /** Runs the message on the sync queue and waits for it (the name its callers use). */
    public final int dispatch(Message3 message3)
    {
        return enqueueSync(message3);
    }

    public final void handle(Message3 message3)
    {
        // Unlike dispatch, returns at once without waiting for the message to run.
        syncQueue.enqueue(message3);
    }

    public final void postWorker(Message3 message3)
    {
        workerQueue.enqueue(message3);
    }

    private void processQueue(EventQueue eventqueue)
    {
        boolean flag = true;
        do
        {
            if(1 != ((flag ? 1 : 0)))
            {
                break;
            }
            // A null from take ends the loop, just as code 13000 does.
            Message3 message3 = eventqueue.take();
            if(message3 == null)
            {
                break;
            }
            // A message with a target is delivered through EventQueue.invoke; an untargeted
            // message is a control code.
            if(message3.target != null)
            {
                EventQueue.invoke(message3);
            } else
            {
                switch(message3.code)
                {
                case 13000: 
                    flag = false;
                    break;

                // 1093636 is the code of Message3.SENTINEL, and the loop waits for new work. The
                // worker queue waits 30000 ms when getCount() exceeds 5 and 1000 ms otherwise. The
                // sync queue waits 10000 ms above 2 and 2000 ms otherwise.
                case 1093636: 
                    if(eventqueue.equals(workerQueue))
                    {
                        if(eventqueue.getCount() > 5)
                        {
                            eventqueue.waitForTask(30000L);
                        } else
                        {
                            eventqueue.waitForTask(1000L);
                        }
                    } else
                    {
                        if(eventqueue.getCount() > 2)
                        {
                            eventqueue.waitForTask(10000L);
                        } else
                        {
                            eventqueue.waitForTask(2000L);
                        }
                    }
                    break;
                }
            }
            // Every taken message is completed, 13000 included, which releases a caller blocked in
            // execute, such as destroyApp.
            EventQueue.complete(message3);
        } while(true);
    }

    public final void vibrate2()
    {
        Display.getDisplay(this).vibrate(1000);
    }

    public final void vibrate()
    {
        vibrate2();
    }

    public final void playSound(String s, String s1, int i)
    {
        try
        {
            if(player != null)
            {
                // State 400 is Player.STARTED, so while a sound is playing a new request is
                // dropped.
                if(player.getState() == 400)
                {
                    return;
                }
                if(player.getState() == 400)
                {
                    player.stop();
                    player.close();
                    player = null;
                }
            }
            // s names a resource of the application and s1 is its MIME content type; if the
            // resource is missing, nothing is played.
            InputStream inputstream = getClass().getResourceAsStream(s);
            if(inputstream == null)
            {
                return;
            }
            player = Manager.createPlayer(inputstream, s1);
            player.addPlayerListener(this);
            player.realize();
            VolumeControl volumecontrol = (VolumeControl)((Controllable)player).getControl("javax.microedition.media.control.VolumeControl");
            // VolumeControl levels run from 0 to 100, and level 0 also mutes.
            volumecontrol.setLevel(i);
            volumecontrol.setMute(i == 0);
            player.start();
        }
        catch(Exception exception)
        {
            // Any failure while loading or starting discards the player, so the next call starts
            // afresh.
            if(player != null)
            {
                player.close();
            }
            player = null;
        }
    }

    public void playerUpdate(Player player1, String s, Object obj)
    {
        // Closing at end of media clears the field, so the next playSound creates a new player.
        if(s.equals("endOfMedia"))
        {
            player.close();
            player = null;
        }
    }

    public final Displayable getCurrentScreen()
    {
        return canvas;
    }

    public void VSERV_BCI_orgApp_Start_000() {

        vservConfigHashTable = new Hashtable();
        vservConfigHashTable.put("analyticsName", "ringEmail_Getjar");
        vservConfigHashTable.put("propId", "YOUR_PROP_ID");
        VservAgent vservAgent = new VservAgent(this, vservConfigHashTable);
        vservAgent.showAtStart();

        // Makes the next pass through the restart path launch the worker threads.
        started = true;
        instance = this;
        // Face 64 is Font.FACE_PROPORTIONAL and size 8 is Font.SIZE_SMALL; styles 0 and 1 are
        // plain and bold.
        Fonts.applyFonts(Font.getFont(64, 0, 8), Font.getFont(64, 1, 8));
        // The queues are created here, before init() runs and before startWorkers can start the
        // loops that drain them.
        syncQueue = new EventQueue("Application3-sync");
        workerQueue = new EventQueue("Application3-Worker");
        canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        Log.debug("ui4me.Core", "mem. free {0}, total {1}", String.valueOf(Runtime.getRuntime().freeMemory()), String.valueOf(Runtime.getRuntime().totalMemory()));
        try
        {
            init();
        }
        catch(Throwable throwable)
        {
            // If init() fails, the failure is logged, the log is flushed to storage and the app
            // stops with an AppException.
            if(Log.isEnabled("ui4me.Core"))
            {
                Log.error("ui4me.Core", throwable, "init()", null);
            }
            LogFacade.flushLog();
            throw new AppException(throwable);
        }
    }
    
    protected void startApp() {
        if(isStartInstanceRunning) {
            VSERV_BCI_orgApp_Start_001();
            return ;
        }
        
        isStartInstanceRunning=true;
        
        // On first launch the agent receives this table; the field is then replaced by a second
        // table of start-screen settings for the second agent class.
        vservConfigHashTable = new Hashtable();
        vservConfigHashTable.put("analyticsName", "ringEmail_Getjar");
        vservConfigHashTable.put("propId", "YOUR_PROP_ID");
        VservAgent vservAgent = new VservAgent(this, vservConfigHashTable);
        vservAgent.showAtStart();
        
		vservConfigHashTable = new Hashtable();
		vservConfigHashTable.put("showAt", "both");
		vservConfigHashTable.put("appId_start", "YOUR_APP_ID");
		vservConfigHashTable.put("categoryId", "29");
		vservConfigHashTable.put("viewMandatory_start", "true");
		VSERV_BCI_CLASS_000 vserv_bci_orgApp_CLASS_000 = new VSERV_BCI_CLASS_000(
				this, vservConfigHashTable);
		vserv_bci_orgApp_CLASS_000.showAtStart();
    }
}
