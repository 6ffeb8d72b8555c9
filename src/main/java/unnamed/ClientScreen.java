/*
 * Runs the client as an application object that wakes on SMS messages arriving on a fixed port and
 * routes all application events through one large handleEvent switch keyed by class id and then
 * event id. init opens the SMS connection, chains an alarm scheduler between the PIM dispatcher
 * and this object, and restores saved ad banners from the "cli3-ads" record store. Account,
 * profile, record and services data are saved to the "cli3" store once the engine reports a
 * connection result. onStateChanged then replays any deferred command, refreshes the views and
 * starts the IM module. The fields items, currentScreen, screenActive and pendingCallId are shared
 * between the event branches and this state-change step.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Receives SMS callbacks as a MessageListener and hands each one to a worker thread. The messages
 * are then decoded under class id 1, event 12 of handleEvent.
 */
public final class ClientScreen extends AppMidlet implements MessageListener
{
  // No initialisers: AppMidlet's constructor runs init() below before this class's initialisers
  // would.
  private MessageConnection systemBus;
  /**
   * Created in init; its alarmDue flag is read and cleared by the reminder branches of
   * handleEvent, and onStateChanged calls its init.
   */
  private AlarmScheduler alarm;

  /**
   * The third superclass argument is always true, whatever serverMode is; TimeKeeper's shared
   * instance is ensured after the superclass constructor has returned.
   */
  public ClientScreen(MainCanvas canvas,AppMidlet2 handler,boolean serverMode)
  {
    super(canvas,handler,true);
    TimeKeeper.ensureInstance();
  }
  
  /**
   * super.init runs first so the inherited state exists before the SMS, alarm and ad setup below
   * uses it.
   */
  protected final void init()
  {
    super.init();
    // wake up if we are registered for incoming sms
    {
      // The same string opens the connection and is matched against the push registry entries, so
      // the two must agree character for character.
      final String connSpec = "sms://:12948";
      try
      {
        // Any failure here is swallowed so the rest of init still runs, just without live SMS
        // listening.
        systemBus = (MessageConnection) Connector.open(connSpec);
        systemBus.setMessageListener(this);
      }
      catch(Exception x)
      {
      }
      boolean pushMode = false;
      // With true, PushRegistry reports only push connections that have input waiting, so a match
      // means a message is already queued on this port.
      String[] clients = PushRegistry.listConnections(true);
      if (clients != null && clients.length!=0)
      {
        for(int i=0;i<clients.length;i++)
        {
          if (clients[i].equals(connSpec))
          {
            pushMode=true;
            break;
          }
        }
      }
      if (pushMode)
      {
        // Uses the same thread arguments as notifyIncomingMessage, so a queued message found at
        // start-up is read the same way as one arriving later.
        AppUtils2.startThread(this,12,systemBus,"wakeup");
      }
    }
    // The scheduler listens to the PIM dispatcher and this object listens to the scheduler, so PIM
    // changes can reach handleEvent through the alarm.
    alarm = new AlarmScheduler();
    // A failure to register either listener is only printed, and init carries on to load the ads.
    try
    {
      PimLocator.getInstance().dispatcher.addListener(alarm);
      alarm.dispatcher.addListener(this);
    }
    catch (Exception x) {x.printStackTrace();}
    // load previous ads, if any
    RecordDb adsDb = new RecordDb();
    try
    {
      // Filled from record 1 and published under "client3.ads" before loadAds runs, because
      // loadAds reads its data from that key.
      Preferences frame = new Preferences();
      adsDb.open("cli3-ads");
      // An empty store means no ads were ever saved, so loadAds is skipped and the banner is left
      // untouched.
      if (adsDb.size() > 0)
      {
        adsDb.loadFrom(1,frame);
        Resources2.putObject("client3.ads",frame);
        loadAds();
      }
    }
    catch (Exception x)
    {
    }
    finally
    {
      // Runs even if open or load threw, so the record store handle is released on every path.
      adsDb.close();
    }
  }
  
  /**
   * WMA calls this on its own notifier thread, which must return quickly, so the blocking receive
   * is left to a new worker thread.
   */
  public final void notifyIncomingMessage(MessageConnection connection)
  {
    AppUtils2.startThread(this,12,connection,"wakeup");
  }
  
  /**
   * Unknown class ids go to the superclass and return its result. Handled branches mostly fall
   * through to return 0, while a few return 1 or 2 directly.
   */
  public final int handleEvent(int classId,int eventId,int arg1,int arg2,Object obj1,Object obj2,Object obj3)
  {
    switch(classId)
    {
      case 1:
      {
        switch(eventId)
        {
          case 12:
          {
            try
            {
              final MessageConnection connection = (MessageConnection)obj1;
              // receive blocks until a message is available, which is why this branch runs on the
              // worker thread started by init or notifyIncomingMessage.
              Message message = connection.receive();
              if (message!=null)
              {
                message.getAddress();
                if (message instanceof TextMessage)
                {
                  final TextMessage textMessage = (TextMessage)message;
                  // Lower-casing first means "RESET" or "Reset" also matches the reset command.
                  String messageText = textMessage.getPayloadText().toLowerCase();
                  // case insensitive reset command
                  if ("reset".equals(messageText))
                  {
                    // Re-enters this method as class 1093643, event 25, which resets the account
                    // held in engine.session.
                    handleEvent(1093643,25,arg1,arg2,obj1,obj2,obj3);
                  }
                  else
                  {
                    canvas.handleEvent(104,2,500,1000,this,null,null);
                    currentScreen.handleEvent(1093638,105,2,0,null,null,null);
                  }
                }
                else
                {
                  // Any message that is not text is cast to BinaryMessage; if the cast fails, the
                  // exception is swallowed by the catch below.
                  BinaryMessage binaryMessage = (BinaryMessage)message;
                  StringBuffer buffer = new StringBuffer();
                  byte[] data = binaryMessage.getPayloadData();
                  for(int i=0;i<data.length;i++)
                  {
                    // Masking turns the signed byte into 0..255. For example, byte -1 becomes 255
                    // and is written as "ff ", while byte 10 becomes 10, which is padded to "0a ".
                    int c = data[i] & 0xFF;
                    if (c < 16)
                    {
                      // pad to two hex digits
                      buffer.append("0");
                    }
                    String hexValue = Integer.toHexString(c);
                    buffer.append(hexValue);
                    buffer.append(' ');
                  }
                }
              }
              ((Canvas)canvas).repaint();
            }
            catch (Exception x)
            {
            }
            // Returns 0 even when receiving or decoding failed, because every exception in this
            // branch is swallowed.
            return(0);
          }
          default:
          {
            return (super.handleEvent(classId,eventId,arg1,arg2,obj1,obj2,obj3));
          }
        }
      }
      case 8193:
      {
        // obj1 must be a Screen; only its id is forwarded to the canvas as event 201.
        Screen dest = (Screen) obj1;
        canvas.handleEvent(201,dest.id,0,0,null,null,null);
        break;
      }
      case 1093635:
      {
        switch(eventId)
        {
          // Reloads the stored session into accountForm before connecting, so fields the user
          // edited but did not save are dropped. The dialog is wired to 43002, the next case,
          // which is raised when that request is cancelled.
          case 43001:
          {
            engine.session.save(); // reset old information first
            engine.session.copyInto(accountForm);
            accountForm.load();
            // pendingCallId is kept so that onStateChanged can later pass it to the canvas as
            // event 201.
            pendingCallId = ((AppMidlet)this).showDialog(DialogFactory.createDialog(canvas,2,3,0,43002,this,"Connecting, press cancel to previous request"));
            // Every registered Navigator is told with event 262147 that a connection attempt has
            // started, before engine.checkStatus begins it.
            for(int i=0;i<items.size();i++)
            {
              Navigator item = (Navigator) items.elementAt(i);
              item.handleEvent(1093638,262147,0,0,null,null,null);
            }
            engine.checkStatus();
            break;
          }
          case 43002:
          {
            // Sends event 65540 to every registered Navigator.
            for(int i=0;i<items.size();i++)
            {
              Navigator item = (Navigator) items.elementAt(i);
              item.handleEvent(1093638,65540,0,0,null,null,null);
            }
            break;
          }
          case 43003:
          {
            // Same as 43001 except that the Navigators are not notified.
            engine.session.save(); // clear any user entered but unsaved information
            engine.session.copyInto(accountForm);
            accountForm.load();
            pendingCallId = ((AppMidlet)this).showDialog(DialogFactory.createDialog(canvas,2,3,0,43002,this,"Connecting ..."));
            engine.checkStatus();
            break;
          }
          default:
          {
            // Unlike the other default branches, the superclass result is dropped here and the
            // method returns 0.
            super.handleEvent(classId,eventId,arg1,arg2,obj1,obj2,obj3);
            break;
          }
        }
        break;
      }
      case 1093638:
      {
        switch(eventId)
        {
          case 55:
          {
            try
            {
              // The reminder list is built only when the scheduler has flagged a due alarm. The
              // flag is cleared even when the screen is inactive, so a due alarm is consumed once
              // either way.
              if (alarm.alarmDue)
              {
                if (screenActive)
                {
                  ReminderListScreen reminderScreen = new ReminderListScreen(canvas,this);
                  // A list with no items is never pushed onto the canvas.
                  if (reminderScreen.items.size()>0)
                  {
                    canvas.handleEvent(202,0,0,0,reminderScreen,null,null);
                  }
                }
                alarm.alarmDue = false;
              }
            }
            catch (Exception x) {x.printStackTrace();}
            break;
          }
          case 144:
          {
            // The return code depends on the engine version. Versions 0 and 3 reload and return 2,
            // and versions 1 and 2 return 2. Version 4 saves and returns 2 only when arg1 is 1,
            // otherwise it returns 1, and any other version falls through to 0.
            switch(engine.getVersion())
            {
              case 0:
              case 3:
              {
                engine.reload();
                return(2);
              }
              case 1:
              case 2:
              {
                return(2);
              }
              case 4:
              {
                if (arg1 == 1)
                {
                  engine.save();
                  return(2);
                }
                return(1);
              }
              default:
              {
                break;
              }
            }
            break;
          }
          // Same as event 55 but without checking alarmDue first.
          case 400:
          {
            try
            {
              if (screenActive)
              {
                ReminderListScreen reminderScreen = new ReminderListScreen(canvas,this);
                if (reminderScreen.items.size()>0)
                {
                  canvas.handleEvent(202,0,0,0,reminderScreen,null,null);
                }
              }
              alarm.alarmDue = false;
            }
            catch (Exception x) {x.printStackTrace();}
            break;
          }
          // user interaction with reminders
          case 1004:
          {
            try
            {
              ReminderListScreen reminderScreen = new ReminderListScreen(canvas,this);
              if (reminderScreen.items.size()>0)
              {
                canvas.handleEvent(202,0,0,0,reminderScreen,null,null);
                // Profile key 634 gives the tone media and key 635 its length, which is scaled by
                // 25; for example, a stored 40 becomes 1000.
                Preferences profile = engine.getProfile();
                String media = profile.getString(634);
                int length = profile.getInt(635,0);
                statusScreen.playTone(media,length*25,true,true);
              }
            }
            catch (Exception x) {x.printStackTrace();}
            break;
          }
          case 65537:
          {
            // For versions 4 and up, the method returns 1 and no prompt is shown. Otherwise the
            // confirm action becomes 43001 when arg1 is 0, which also notifies the Navigators, and
            // 43003 for any other value.
            if (engine.getVersion() >= 4)
            {
              return(1);
            }
            ((AppMidlet)this).showDialog(DialogFactory.createDialog(canvas,1,3,arg1==0?43001:43003,0,this,"Connection is required, connect?"));
            return(0);
          }
          case 196608:
          {
            canvas.handleEvent(202,0,0,0,composeScreen,null,null);
            composeScreen.handleEvent(1093638,201001,arg1,0,obj1,null,null);
            break;
          }
          case 196609:
          {
            // Remembers the screen that the canvas reports as active, using the same query 1097740
            // that the login-result branch uses.
            screenActive = false;
            savedScreen = (Screen)canvas.queryValue(1097740,null);
            break;
          }
          case 196610:
          {
            midletHost.handleEvent(1093638,16387,arg1,0,null,null,null);
            break;
          }
          case 196611:
          {
            canvas.handleEvent(202,0,0,0,listScreen,null,null);
            listScreen.handleEvent(1093638,10004,arg1,arg2,obj1,null,null);
            break;
          }
          case 262145:
          {
            // items is kept free of duplicates: adding an already registered listener does
            // nothing.
            if (items.indexOf(obj1) == -1)
            {
              items.addElement(obj1);
            }
            break;
          }
          case 262146:
          {
            items.removeElement(obj1);
            break;
          }
          case 262147:
          {
            String target=null;
            // arg1 indexes this table, so it must be 0 to 4; for example, arg1 2 selects 1030, and
            // both 0 and 3 select 1010.
            final int[] ids = new int[]{1010,1120,1030,1010,1080};
            target = FileIndex.buildAnchorUrl(engine.getRecord(),ids[arg1],engine.getVersion(),engine.getServices().sid);
            if (target != null)
            {
              // A built URL is re-dispatched as event 32, which this switch passes on to the
              // superclass.
              handleEvent(1093638,32,0,0,target,null,null);
            }
            break;
          }
          case 262148:
          {
            String target=null;
            switch(arg1)
            {
              // arg1 4 is served from engine.getRecord() and never reaches the four-entry table
              // below, which takes indexes 0 to 3.
              case 4:
              {
                target = FileIndex.buildAnchorUrl(engine.getRecord(),1070,engine.getVersion(),engine.getServices().sid);
                break;
              }
              default:
              {
                AlertHandle alert;
                // obj1 may be a Task, which is copied into a fresh AlertHandle by the connection,
                // or it may already be an AlertHandle.
                if (obj1 instanceof Task)
                {
                  alert = new AlertHandle();
                  final Task task = (Task) obj1;
                  engine.connection.fillHandle(task,alert);
                }
                else
                {
                  alert = (AlertHandle) obj1;
                }
                final int ids[] = new int[] {1120,1130,1140,1020};
                target = FileIndex.buildAnchorUrl(alert,ids[arg1],engine.getVersion(),engine.getServices().sid);
                break;
              }
            }
            if (target != null)
            {
              handleEvent(1093638,32,0,0,target,null,null);
            }
            break;
          }
          case 262149:
          {
            ((Canvas)canvas).repaint();
            break;
          }
          case 4311621:
          {
            // Builds a placeholder task with uniqueId -2 so that statusScreen can display obj1 as
            // a new alert.
            Task task = new Task();
            task.type = 0;
            task.subtitle = "Ringemail";
            task.extra = "New Alert";
            task.uniqueId = -2L;
            statusScreen.handleEvent(1093638,16385,0,0,obj1,task,null);
            break;
          }
          case 4314321:
          {
            // The flag is set while holding lock and notifyAll wakes every thread waiting on it
            // before the IM module and AlertScreen are told to resume.
            synchronized(lock)
            {
              inBackground = true;
              lock.notifyAll();
            }
            final ImClient imModule = (ImClient) Resources2.getObject("ext.im");
            imModule.notifyResumed();
            AlertScreen.notifyResumed();
            break;
          }
          default:
          {
            return (super.handleEvent(classId,eventId,arg1,arg2,obj1,obj2,obj3));
          }
        }
        break;
      }
      case 1093643:
      {
        switch(eventId)
        {
          case 1:
          {
            // Only arg1 0 is acted on: the Navigators get event 65541, and the help prompt appears
            // only while the screen is active.
            if (arg1 == 0)
            {
              for(int i=0;i<items.size();i++)
              {
                Navigator item = (Navigator) items.elementAt(i);
                item.handleEvent(1093638,65541,0,0,null,null,null);
              }
              if (screenActive)
              {
                canvas.handleEvent(1052677,3,116,0,this,"There is a connection problem, need help?",null);
              }
            }
            break;
          }
          case 2:
          {
            Preferences profile = PimLocator.getInstance().getSyncState();
            // obj1 must be a String array of at least four versions. Each one is compared only
            // when its enable flag is set, and it is compared against the stored version, which
            // defaults to "0".
            String[] versions = (String[]) obj1;
            boolean updated = false;
            // String.compareTo orders the values character by character; for example, a received
            // "2.1" against a stored "2.0" gives a positive result and marks slot 0 pending.
            if (profile.getBoolean(301,false) && versions[0].compareTo(profile.getStringOr(101,"0")) > 0)
            {
              adHandler.markPending(0);
              updated = true;
            }
            if (profile.getBoolean(302,false) && versions[1].compareTo(profile.getStringOr(102,"0")) > 0)
            {
              adHandler.markPending(1);
              updated = true;
            }
            // The flag at key 304 guards index 2 and the flag at 303 guards index 3, while the
            // stored versions stay in order 103 and 104.
            if (profile.getBoolean(304,false) && versions[2].compareTo(profile.getStringOr(103,"0")) > 0)
            {
              adHandler.markPending(2);
              updated = true;
            }
            if (profile.getBoolean(303,false) && versions[3].compareTo(profile.getStringOr(104,"0")) > 0)
            {
              adHandler.markPending(3);
              updated = true;
            }
            // Key 401 records whether any of the four checks found a newer version in this pass.
            profile.putBoolean(401,updated);
            break;
          }
          case 4:
          {
            switch(arg1)
            {
              case 1:
              {
                // The previous timestamp under services key 6 moves to lastUpdate before key 6 is
                // overwritten with the current time.
                long cs = engine.getServices().getLong(6,0L);
                engine.getServices().lastUpdate = cs;
                engine.getServices().putLong(6,System.currentTimeMillis());
                RecordDb store = new RecordDb();
                try
                {
                  // A failed open is ignored, so the saves below still run against the unopened
                  // store and close always runs in the finally.
                  try
                  {
                    store.open("cli3");
                  }
                  catch (Exception x)
                  {
                  }
                  ((AppMidlet)this).saveRecord(store,2,engine.getProfile());
                  // accountForm is saved and copied into the session before the session is
                  // written, so record 1 holds the form's current values.
                  accountForm.save();
                  accountForm.copyInto(engine.session);
                  engine.session.load();
                  engine.session.useProxy = true;
                  ((AppMidlet)this).saveRecord(store,1,engine.session);
                  ((AppMidlet)this).saveRecord(store,4,engine.getRecord());
                  ((AppMidlet)this).saveRecord(store,5,engine.getServices());
                }
                finally
                {
                  store.close();
                }
                // do we still need to enter the account information?
                Object activeScreen = canvas.queryValue(1097740,null);
                // The login flow is finished only when the screen the canvas reports as active is
                // currentScreen.
                boolean fg = (activeScreen==currentScreen);
                if (fg)
                {
                  // A non-empty message in obj3 on a non-secure service shows a dialog and leaves
                  // the branch early. In that case currentScreen is kept and onStateChanged is
                  // skipped.
                  if (obj3 != null && !"".equals(obj3) && !engine.getServices().secure)
                  {
                    String msg = (String) obj3;
                    ((AppMidlet)this).showDialog(DialogFactory.createDialog(canvas,2,3,113,114,this,msg));
                    mainScreen.handleEvent(1093638,51,0,0,null,null,null);
                    ((Canvas)canvas).repaint();
                    break;
                  }
                  currentScreen.handleEvent(1093638,108,0,0,null,null,null);
                  currentScreen=null;
                  String cgi = engine.session.getStringOr(10,"");
                  // The file named by session key 10 is handed to midletHost as event 59 only when
                  // it is non-empty and exists in the RMS file system.
                  if (!"".equals(cgi) && RmsFileSystem.getInstance().exists(new FilePath(cgi)))
                  {
                    midletHost.handle(new Message3(this,1093638,59,0,0,cgi,null,null));
                  }
                  screenActive = true;
                  ((AppMidlet)this).saveSession();
                  canvas.handleEvent(202,0,0,0,mainScreen,null,null);
                }
                // Passes true when the login screen was not in front; onStateChanged uses this to
                // decide between waking the Navigators and running the reminder check.
                onStateChanged(!fg);
                break;
              }
              case 2:
              case 4:
              {
                // The login screen is created lazily and reused, then told the outcome in arg1
                // before it is shown and the engine stops.
                if (currentScreen == null)
                {
                  currentScreen = new LoginScreen(canvas,this);
                }
                currentScreen.handleEvent(1093638,105,0,arg1,null,null,null);
                canvas.handleEvent(202,0,0,0,currentScreen,null,null);
                canvas.handleEvent(1052679,2,0,0,this,obj1,null);
                engine.stop();
                break;
              }
              default:
              {
                break;
              }
            }
            break;
          }
          case 5:
          {
            if (currentScreen != null)
            {
              currentScreen.handleEvent(1093638,109,0,0,null,null,null);
            }
            break;
          }
          case 6:
          {
            ((Canvas)canvas).repaint();
            break;
          }
          case 7:
          {
            // Each known key writes arg1 and obj2 to a fixed pair of record keys; for example,
            // "curl" writes 1021 and 1022. Keys not listed are ignored.
            String key = (String) obj1;
            if ("murl".equals(key))
            {
              engine.getRecord().putInt(1011,arg1);
              engine.getRecord().putString(1012,(String)obj2);
            }
            else
            if ("curl".equals(key))
            {
              engine.getRecord().putInt(1021,arg1);
              engine.getRecord().putString(1022,(String)obj2);
            }
            else
            if ("surl".equals(key))
            {
              engine.getRecord().putInt(1031,arg1);
              engine.getRecord().putString(1032,(String)obj2);
            }
            else
            if ("help".equals(key))
            {
              engine.getRecord().putInt(1041,arg1);
              engine.getRecord().putString(1042,(String)obj2);
            }
            else
            if ("tone".equals(key))
            {
              engine.getRecord().putInt(1051,arg1);
              engine.getRecord().putString(1052,(String)obj2);
            }
            else
            if ("setup".equals(key))
            {
              engine.getRecord().putInt(1061,arg1);
              engine.getRecord().putString(1062,(String)obj2);
            }
            else
            if ("write".equals(key))
            {
              engine.getRecord().putInt(1071,arg1);
              engine.getRecord().putString(1072,(String)obj2);
            }
            else
            if ("sent".equals(key))
            {
              engine.getRecord().putInt(1081,arg1);
              engine.getRecord().putString(1082,(String)obj2);
            }
            else
            if ("call".equals(key))
            {
              engine.getRecord().putInt(1091,arg1);
              engine.getRecord().putString(1092,(String)obj2);
            }
            else
            if ("cd".equals(key))
            {
              engine.getRecord().putInt(1101,arg1);
              engine.getRecord().putString(1102,(String)obj2);
            }
            else
            if ("econn".equals(key))
            {
              engine.getRecord().putInt(1111,arg1);
              engine.getRecord().putString(1112,(String)obj2);
            }
            break;
          }
          case 11:
          {
            statusScreen.handleEvent(1093638,16385,arg1,0,obj1,obj2,null);
            break;
          }
          case 12:
          {
            SettingsStore settings = (SettingsStore) obj1;
            engine.getRecord().putString(1121,settings.getString(1402));
            engine.getRecord().putString(1122,settings.getString(1403));
            // The photo is requested only when settings key 1022 is non-empty, and it uses the id
            // in key 1302.
            if (!"".equals(settings.getStringOr(1022,"")))
            {
              moreHandler.requestPhoto(this,42,settings.getString(1302));
            }
            break;
          }
          case 13:
          {
            // A login screen that still exists means this submission counts as a relogin.
            boolean relogin = false;
            if (currentScreen != null)
            {
              relogin = true;
            }
            String userName = accountForm.username;
            // The domain is appended to the user name with no separator added.
            if (AppUtils2.isNotEmpty(accountForm.domain))
            {
              userName = userName+accountForm.domain;
            }
            final ImClient imClient = (ImClient)Resources2.getObject("ext.im");
            // The notice flag is true only when IM account slot 0 has 1 under key 3.
            boolean notice = imClient.state.accounts.slots[0].getInt(3,0)==1;
            String version = ((MIDlet)AppMidlet2.getInstance()).getAppProperty("AppVersion");
            // The screen size is sent as width "x" height, for example "240x320".
            engine.app.store.submitLogin(userName,accountForm.password,version,(ChatInfo)obj1,relogin,notice,""+((Displayable)canvas).getWidth()+"x"+((Displayable)canvas).getHeight());
            // sync login name
            imModule.state.accounts.slots[ConfigKeys.slotIds[0]].putString(1,userName);
            break;
          }
          case 14:
          {
            // The main screen and any file screen are told first; the retry prompt appears only
            // when the file screen's request did not come from the server.
            mainScreen.handleEvent(1093638,52,0,0,null,null,null);
            if (fileScreen!=null)
            {
              fileScreen.handleEvent(1093638,6,0,0,null,null,null);
              if (!fileScreen.fromServer)
              {
                canvas.handleEvent(1052677,3,104,112,this,"Connection was interrupted. Retry last request?",null);
              }
            }
            for(int i=0;i<items.size();i++)
            {
              Navigator item = (Navigator) items.elementAt(i);
              item.handleEvent(1093638,65538,0,0,null,null,null);
            }
            canvas.handleEvent(105,1,30000,1000,this,null,null);
            // Any positive arg2 picks dialog 27 when it equals 26 and 25 otherwise, then
            // disconnects the ad handler.
            if (arg2 > 0)
            {
              int dialogId = (arg2==26)?27:25;
              oemHandler.onChange(needsRefresh,dialogId);
              adHandler.disconnect();
            }
            break;
          }
          case 15:
          {
            canvas.handleEvent(1052679,2,0,0,this,"Current connection is still running or terminating in progress. Please wait a while or restart the application to connect again",null);
            break;
          }
          case 18:
          {
            // arg1 1 selects index 0 and any other value selects index 1; arg2 is added to both
            // the time and the limit at that index.
            engine.getHistory().syncTimes[(arg1==1)?0:1]+=(long)arg2;
            engine.getHistory().syncLimits[(arg1==1)?0:1]+=(long)arg2;
            if (browseScreen != null)
            {
              ((Canvas)canvas).repaint();
            }
            break;
          }
          case 22:
          {
            // Uses the same index rule as event 18, applied to the backup arrays.
            engine.getHistory().backupTimes[(arg1==1)?0:1]+=(long)arg2;
            engine.getHistory().backupLimits[(arg1==1)?0:1]+=(long)arg2;
            new RecordDb();
            if (browseScreen != null)
            {
              ((Canvas)canvas).repaint();
            }
            break;
          }
          case 25:
          {
            try
            {
              ((AppMidlet)this).resetAccount(engine.session);
            }
            catch (Exception x) {x.printStackTrace();}
            break;
          }
          case 97:
          {
            imModule.applyDiff((String)obj1);
            break;
          }
          case 213:
          {
            System.out.println("RingemailClient.invoke ClientGlobals.MSG_PUSH_HANDLER_NEW_ADS");
            Preferences res = (Preferences)obj1;
            RecordDb store = new RecordDb();
            try
            {
              store.open("cli3-ads");
              // An empty store is saved with record id -1, and otherwise record 1 is overwritten,
              // which is the record init loads.
              if (store.size()==0)
              {
                ((AppMidlet)this).saveRecord(store,-1,res);
              }
              else
              {
                ((AppMidlet)this).saveRecord(store,1,res);
              }
            }
            catch (Exception x)
            {
            }
            finally
            {
              store.close();
            }
            // The ads are published and shown even if saving them failed, because store errors are
            // swallowed above.
            Resources2.putObject("client3.ads",res);
            loadAds();
            break;
          }
          case 4321:
          {
            ((ImClient)Resources2.getObject("ext.im")).requestRemove(arg2);
            break;
          }
          default:
          {
            // Unknown events of this class are ignored and return 0 rather than reaching the
            // superclass.
            break;
          }
        }
        break;
      }
      default:
      {
        return (super.handleEvent(classId,eventId,arg1,arg2,obj1,obj2,obj3));
      }
    }
    return(0);
  }
  
  /**
   * state is true when the login screen was not in front at the time of the connection result. A
   * deferred command is replayed once and cleared; only when none is pending, no port is
   * configured and state is false is the user prompted to set up an account.
   */
  protected final void onStateChanged(boolean state)
  {
    if (state)
    {
      // Passes the id of the connecting dialog that 43001 or 43003 stored to the canvas as event
      // 201.
      canvas.handleEvent(201,pendingCallId,0,0,null,null,null);
    }
    if (pendingCommand != null)
    {
      handleEvent(pendingCommand.code,pendingCommand.arg1,pendingCommand.arg2,pendingCommand.arg3,pendingCommand.obj1,pendingCommand.obj2,pendingCommand.obj3);
      pendingCommand=null;
    }
    else
    {
      if (engine.app.session.port == 0)
      {
        if (!state)
        {
          canvas.handleEvent(1052677,3,115,0,this,"You have not setup any email account yet. Proceed to setup now?",null);
        }
      }
    }
    // request the profile picture
    {
      MailClient mail = engine.app;
      int pictureWidth = 64;
      int pictureHeight = 64;
      // Queues a 64 by 64 profile picture request on the mail client's session.
      mail.state.queuePacket(XmlRequests.buildPhotoProfile(mail.session.sid,pictureWidth,pictureHeight));
    }
    engine.app.refreshView();
    mainScreen.handleEvent(1093638,51,0,0,null,null,null);
    ((Canvas)canvas).repaint();
    // Ad status is refreshed only while the transport is enabled.
    if (engine.app.transport.enabled)
    {
      updateAdStatus();
    }
    MessageStatusHandler handler = (MessageStatusHandler) Resources2.getObject("client3.handler.statusupdate");
    handler.resendAll();
    if (state)
    {
      // When the login screen was not in front, the Navigators get event 65539; otherwise the
      // alarm is initialised and event 55 shows any reminder that is already due.
      for(int i=0;i<items.size();i++)
      {
        Navigator item = (Navigator) items.elementAt(i);
        item.handleEvent(1093638,65539,0,0,null,null,null);
      }
    }
    else
    {
      try
      {
        alarm.init();
      }
      catch (Exception x) {x.printStackTrace();}
      handleEvent(1093638,55,0,0,null,null,null);
    }
    // The IM module is started only when session flag 0 is set. The login name is saved to its
    // account slot first, then the module is enabled, its buddy list is cleared and its dispatcher
    // is started.
    if (sessionFlags[0])
    {
      imModule.state.accounts.slots[ConfigKeys.slotIds[0]].putString(4,engine.app.session.username);
      try
      {
        imModule.state.saveAccounts();
      }
      catch (Exception x) {x.printStackTrace();}
      System.currentTimeMillis();
      // start the im module
      imModule.enabled = true;
      imModule.host.handleEvent(1093638,400105,0,0,null,null,null);
      imModule.buddies.removeAllElements();
      imModule.dispatcher.queue.addListener(imModule);
      imModule.dispatcher.start();
      if (imModule.flagged)
      {
        // When flagged, every contact's status is reset to 0 and committed, and slot 0 is reloaded
        // from storage when its key 3 is 1.
        for(int i=0;i<imModule.state.contacts.contacts.size();i++)
        {
          Channel entry = (Channel) imModule.state.contacts.contacts.elementAt(i);
          entry.status = 0;
          entry.commit();
        }
        if (imModule.state.accounts.slots[0].getInt(3,0) == 1)
        {
          imModule.state.accounts.slots[0].putInt(50,1);
          imModule.state.accounts.slots[0].putInt(51,1);
          imModule.state.accounts.slots[0].state = 0;
          imModule.state.accounts.slots[0].loadFromStore();
        }
        // Each non-null slot with key 3 equal to 1 gets 1 under key 50 and is muted.
        for(int i=0;i<imModule.state.accounts.slots.length;i++)
        {
          Preferences account = imModule.state.accounts.slots[i];
          if (account != null && account.getInt(3,0) == 1)
          {
            imModule.state.accounts.slots[i].putInt(50,1);
            imModule.state.accounts.slots[i].muted = true;
          }
        }
      }
      // A pending refresh posts event 1000 to the IM dispatcher instead of calling requestSync.
      if (imModule.needsRefresh)
      {
        imModule.dispatcher.handle(new Message3(imModule,1093638,1000,0,0,null,null,null));
        return;
      }
      imModule.requestSync();
    }
  }
  /**
   * Reads the ads published under "client3.ads", so it must run after init or event 213 has stored
   * them. The finished list is handed to the banner stored under "client3.ads.ui".
   */
  private void loadAds()
  {
    final Preferences ads = (Preferences)Resources2.getObject("client3.ads");
    final ThumbnailList adList = new ThumbnailList();
    ads.getInt(4,16711680);
    adList.position = ads.getInt(2,30);
    int count = 0;
    for(int i=0;i<adList.thumbnails.length;i++)
    {
      // Slot i uses keys from base 100 + i*100: base is the enable flag, base+5 the Base64 image,
      // and base+3 the link. For example, slot 2 uses 300, 305 and 303.
      if (ads.getInt(100+i*100,0)==1)
      {
       final String base64EncodedContent;
       try
       {
         if (AppUtils2.isNotEmpty((base64EncodedContent = ads.getString(100+i*100+5))))
         {
           byte[] image;
           image = Base64.decode(base64EncodedContent);
           final Thumbnail thumb = new Thumbnail();
           thumb.image = Image.createImage(image,0,image.length);
           thumb.url = ads.getStringOr(100+i*100+3,"");
           adList.thumbnails[i]=thumb;
           count++;
         }
       }
       catch (IOException x)
       {
         x.printStackTrace();
       }
      }
    }
    // size counts only the decoded thumbnails, while each one stays at its slot index in the
    // array.
    adList.size = count;
    AdBanner bar = (AdBanner) Resources2.getObject("client3.ads.ui");
    bar.setAds(adList);
    canvas.invalidate();
  }
}
