/*
 * Exposes alert preferences as typed fields over the inherited key/value Preferences store. The
 * constructor seeds defaults, and loadValues copies selected keys into the fields, which change
 * only when loadValues runs again.
 */
package unnamed;

public final class AlertSettings extends Preferences
{
  public String ringtone;
  public String alertSound;
  public int volume;
  public boolean vibrate;
  public boolean led;
  public boolean silent;
  public boolean flashing;

  public AlertSettings()
  {
    setDefaults();
  }

  public final void loadValues()
  {
    this.volume = getInt(4, 0);
    getBoolean(5, false);
    this.ringtone = getString(6);
    this.vibrate = getBoolean(9, false);
    this.led = getBoolean(10, false);
    // silent is true only when key 7 holds 0, so the default of 1 leaves it false.
    this.silent = (getInt(7, 1) == 0);
    this.flashing = getBoolean(11, false);

    this.alertSound = getString(12);
  }

  public final void setDefaults()
  {
    putInt(20, 1);
    putInt(8, 0);
    putInt(1, 0);
    putInt(7, 1);
    putInt(2, 1);
    putInt(3, 1);
    putInt(9, 0);
    putInt(10, 1);
    putInt(11, 1);
    putString(6, "re2.mid");
    putString(12, "re6.mid");
    putInt(4, 1);
    putInt(13, 10);
    putInt(14, 3);
    putInt(19, 1);
    putInt(15, 1);
    putInt(16, 1);
    putInt(17, 1);
    putInt(18, 100);
  }
}
