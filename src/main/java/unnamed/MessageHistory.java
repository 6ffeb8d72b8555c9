package unnamed;

/**
 * The text of one chat: a fixed-size buffer of lines, each ending in '\n'. chars[0..length) holds
 * the text; when a new line does not fit, the oldest lines are dropped.
 */
public final class MessageHistory
{
  public char[] chars;
  public int length;

  public MessageHistory(int capacity)
  {
    this.chars = new char[capacity];
  }

  /**
   * Appends src[0..len). With trim, whole lines are dropped from the front until it fits;
   * without, only what fits is kept.
   */
  public final void commit(char[] src, int len, boolean trim)
  {
    if (len > this.chars.length) {
      // A line longer than the whole buffer keeps its end.
      System.arraycopy(src, len - this.chars.length, this.chars, 0, this.chars.length);
      // Whatever the buffer held is replaced.
      this.length = this.chars.length;
      return;
    }
    if (this.length + len > this.chars.length) {
      if (trim) {
        int cut = 0;
        // Each pass drops one more line through its '\n'. Text with no '\n' is dropped whole,
        // since min stops at length.
        while (this.length - cut + len > this.chars.length) {
          int end = cut;
          while (end < this.length && this.chars[end] != '\n') {
            end++;
          }
          cut = Math.min(end + 1, this.length);
        }
        System.arraycopy(this.chars, cut, this.chars, 0, this.length - cut);
        this.length -= cut;
      } else {
        // Without trim the new text is cut to the free space, possibly mid-line. With a full
        // buffer nothing is added.
        len = this.chars.length - this.length;
      }
    }
    System.arraycopy(src, 0, this.chars, this.length, len);
    this.length += len;
  }
}
