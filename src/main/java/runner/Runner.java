package runner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.AppMidlet;
import unnamed.AppMidlet2;
import unnamed.ClientScreen;
import unnamed.Locator;
import unnamed.Log;
import unnamed.LogBuffer;
import unnamed.Resources2;
import unnamed.SerializableTable;
import unnamed.SplashScreen;

/**
 * The MIDlet (the class the JAD names and SMS push is registered for). init() runs once the canvas
 * and the two message queues exist: it creates the parts nobody else creates and then the controller,
 * which shows the login screen; handleEvent hands the controller every code the base class does not
 * handle itself.
 */
public class Runner extends AppMidlet2
{
    /**
     * Null until the end of init(); handleEvent checks it because events can arrive before the
     * controller exists.
     */
    public ClientScreen controller;

    protected void init()
    {
        // The log lines go to the buffer the monitor screen shows.
        AppMidlet.sharedState = new LogBuffer();
        // The log sink is the same object as AppMidlet.sharedState, so both must be replaced
        // together.
        Log.sink = AppMidlet.sharedState;

        // The settings resource shipped with the program, if any; the log-in screen offers Register
        // and Renew only when it is there.
        InputStream in = getClass().getResourceAsStream("/build.prop");
        if (in != null)
        {
            try
            {
                SerializableTable buildProp = new SerializableTable();
                buildProp.readFrom(new DataInputStream(in));
                Resources2.putObject("build.prop", buildProp);
            }
            finally
            {
                try
                {
                    // A failing close is ignored: the table has already been read, or the read's
                    // own exception is on its way out.
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        // The splash screen is handed to the canvas before the controller is built, so it shows
        // while the login screen is being set up.
        canvas.handleEvent(202, 0, 0, 0, new SplashScreen(canvas), null, null);

        // The HTTP side channel of registration, renewal and uploads.
        Resources2.putObject("client3.locator.http", new Locator());

        // Built last, because its constructor shows the login screen and needs the resources
        // registered above.
        controller = new ClientScreen(canvas, this, false);
    }

    public int handleEvent(int code, int arg1, int arg2, int arg3, Object obj1, Object obj2, Object obj3)
    {
        switch (code)
        {
        // These three codes always go to the base class, even once the controller exists.
        case 1:
        case 4:
        case 302:
            return super.handleEvent(code, arg1, arg2, arg3, obj1, obj2, obj3);
        default:
            if (controller == null)
            {
                // Events that arrive before init() has built the controller are dropped.
                return 0;
            }
            return controller.handleEvent(code, arg1, arg2, arg3, obj1, obj2, obj3);
        }
    }
}
