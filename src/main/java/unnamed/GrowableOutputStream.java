/*
 * In-memory byte sink that grows as needed. Its buffer and count fields are public, so callers can
 * read the written bytes directly. appendUtf8 and appendInt encode text as UTF-8 and return the
 * stream, so calls can be chained.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class GrowableOutputStream extends OutputStream
{

    public byte buffer[];
    public byte largeBuffer[];
    public int count;
    public int limit;

    public GrowableOutputStream()
    {
        this(32);
    }

    public GrowableOutputStream(int i)
    {
        buffer = new byte[i];
    }

    public GrowableOutputStream(int i, int j)
    {
        // Starts at 1024 bytes and also allocates a 10240-byte largeBuffer, whatever arguments it
        // is given.
        this(1024);
        largeBuffer = new byte[10240];
    }

    public final void write(int i)
    {
        ensureCapacity(count + 1);
        buffer[count] = (byte)i;
        count++;
    }

    public final void ensureCapacity(int i)
    {
        // The new size is double the old one or exactly the size needed, whichever is larger: a
        // 32-byte buffer asked for 33 grows to 64, and asked for 100 grows to 100.
        if(i > buffer.length)
        {
            byte abyte0[] = new byte[Math.max(buffer.length << 1, i)];
            System.arraycopy(buffer, 0, abyte0, 0, count);
            buffer = abyte0;
        }
    }

    public final byte[] toByteArray()
    {
        byte abyte0[] = new byte[count];
        System.arraycopy(buffer, 0, abyte0, 0, count);
        return abyte0;
    }

    public final void writeTo(OutputStream outputstream)
        throws IOException
    {
        // Writes only the count bytes written so far, not the spare capacity.
        outputstream.write(buffer, 0, count);
    }

    public final void write(byte abyte0[], int i, int j)
    {
        if(j == 0)
        {
            return;
        }
        int k = count + j;
        ensureCapacity(k);
        System.arraycopy(abyte0, i, buffer, count, j);
        count = k;
    }

    public final GrowableOutputStream appendInt(int i)
    {
        appendUtf8(String.valueOf(i));
        return this;
    }

    public final GrowableOutputStream appendUtf8(String s)
    {
        if(s == null)
        {
            return this;
        }
        // First pass counts the encoded length: 1 byte up to 0x7F, 2 up to 0x7FF and 3 above. For
        // example, "aé€" needs 1+2+3 = 6 bytes.
        int i = s.length();
        int j = 0;
        int k = 0;
        do
        {
            if(k >= i)
            {
                break;
            }
            char c;
            if((c = s.charAt(k)) >= 0 && c <= 0x7f)
            {
                j++;
            } else
            if(c > 0x7ff)
            {
                j += 3;
            } else
            {
                j += 2;
            }
            k++;
        } while(true);
        int l;
        if((l = count + j) > buffer.length)
        {
            // Reserves twice the needed growth, so the loops below never have to check capacity.
            ensureCapacity(l + j);
        }
        int i1;
        // Fast path copies a leading run of ASCII bytes, then the general loop takes over at the
        // first wider char.
        for(i1 = 0; i1 < i; i1++)
        {
            char c1;
            if((c1 = s.charAt(i1)) < 0 || c1 > 0x7f)
            {
                break;
            }
            buffer[count++] = (byte)c1;
        }

        for(; i1 < i; i1++)
        {
            char c2;
            if((c2 = s.charAt(i1)) >= 0 && c2 <= '\177')
            {
                buffer[count++] = (byte)c2;
            } else
            if(c2 > '\u07FF')
            {
                // Each char is encoded on its own, so a surrogate pair becomes two 3-byte
                // sequences. For example, '€' (0x20AC) becomes 0xE2 0x82 0xAC.
                buffer[count++] = (byte)(0xe0 | c2 >> 12 & 0xf);
                buffer[count++] = (byte)(0x80 | c2 >> 6 & 0x3f);
                buffer[count++] = (byte)(0x80 | c2 & 0x3f);
            } else
            {
                // For example, 'é' (0xE9) becomes 0xC3 0xA9.
                buffer[count++] = (byte)(0xc0 | c2 >> 6 & 0x1f);
                buffer[count++] = (byte)(0x80 | c2 & 0x3f);
            }
        }

        return this;
    }
}
