/*
 * Holds a static, string-keyed property table shared by the whole app. The table is seeded at
 * class load with the default time zone ID and the AM/PM labels. Also offers small helpers: a
 * timed wait on a monitor, closing a Connection while ignoring errors, "{n}" placeholder
 * formatting and splitting on a separator or on newlines.
 */
package unnamed;

import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.io.Connection;

public final class Resources2
{

    private static Hashtable properties = new Hashtable();

    public static String getProperty(String s)
    {
        // The cast fails if the key was stored through putObject with a value that is not a
        // String.
        return (String)properties.get(s);
    }

    public static String getPropertyOr(String s, String s1)
    {
        String s2;
        if((s2 = (String)properties.get(s)) == null)
        {
            return s1;
        } else
        {
            return s2;
        }
    }

    public static void setProperty(String s, String s1)
    {
        properties.put(s, s1);
    }

    public static Object getObject(String s)
    {
        return properties.get(s);
    }

    public static void putObject(String s, Object obj)
    {
        properties.put(s, obj);
    }

    public static void waitOn(Object obj, long l)
    {
        try
        {
            // Any exception during the wait, including interruption, is printed and swallowed, so
            // the caller cannot tell a timeout from an interrupt.
            synchronized(obj)
            {
                obj.wait(l);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void closeQuietly(Object obj)
    {
        try
        {
            // Objects that are not a Connection are ignored, and errors from close are dropped.
            if(obj instanceof Connection)
            {
                ((Connection)obj).close();
            }
        }
        catch(Exception exception) { }
    }

    public static String format(String s, Object obj, Object obj1, Object obj2)
    {
        return format(s, new Object[] {
            obj, obj1, obj2
        });
    }

    public static String format(String s, Object obj, Object obj1)
    {
        return format(s, new Object[] {
            obj, obj1
        });
    }

    public static String format(String s, Object obj)
    {
        return format(s, new Object[] {
            obj
        });
    }

    /**
     * Each "{n}" is replaced by aobj[n]. A non-numeric or out-of-range index removes the
     * placeholder. For "Hi {0}!" with "Bo": "Hi " is copied, "0" is parsed to 0, "Bo" is appended,
     * and the tail "!" gives "Hi Bo!".
     */
    public static String format(String s, Object aobj[])
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = 0;
        int j = s.length();
        int k;
        int m;
        for(; i < j && (k = s.indexOf("{", i)) != -1; i = m + 1)
        {
            m = s.indexOf("}", k);
            stringbuffer.append(s.substring(i, k));
            int l;
            if((l = AppUtils2.parseInt(s.substring(k + 1, m), -1)) != -1 && l < aobj.length)
            {
                stringbuffer.append(aobj[l]);
            }
        }

        stringbuffer.append(s.substring(i, j));
        return stringbuffer.toString();
    }

    public static String[] split(String s, String s1, int i)
    {
        // i is the array size, so the caller must pass at least the number of pieces.
        // split("a,b,c", ",", 3) fills "a" and "b" in the loop and "c" after it.
        String as[] = new String[i];
        int j = 0;
        int l = s.length();
        int k = 0;
        int m;
        for(; j < l && (m = s.indexOf(s1, j)) != -1; j = m + 1)
        {
            as[k++] = s.substring(j, m);
        }
        as[k] = s.substring(j);
        return as;
    }

    public static ResizableVector splitLines(String s, char c)
    {
        // Splits on '\n' only; text ending in a newline yields an empty last element, so "a\n"
        // gives "a" and "".
        ResizableVector resizablevector = new ResizableVector(4);
        int j = 0;
        int k = s.length();
        int i;
        for(; j < k && (i = s.indexOf('\n', j)) != -1; j = i + 1)
        {
            resizablevector.addElement(s.substring(j, i));
        }
        resizablevector.addElement(s.substring(j));
        return resizablevector;
    }

    static 
    {
        // Gives any code reading these keys the device's time zone ID and default meridiem labels.
        setProperty("ui4me.timezone", TimeZone.getDefault().getID());
        setProperty("ui4me.languagepack.am", "AM");
        setProperty("ui4me.languagepack.pm", "PM");
        boolean flag = "1.0".equals(System.getProperty("microedition.io.file.FileConnection.version"));
        String s1 = System.getProperty("wireless.messaging.sms.smsc");
    }
}
