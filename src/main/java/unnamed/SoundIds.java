/*
 * Provides a shared table of ten sound ids, 0 through 9, filled once by createIds when the
 * interface is initialized.
 */
package unnamed;

public interface SoundIds
{

  int[] ids = createIds();

  static int[] createIds() {
    String[] names = {"mail.mid", "user.mid", "admin.mid", "re1.mid",
      "re2.mid", "re3.mid", "re4.mid", "re5.mid", "re6.mid", "re7.mid"};
    String[] otherNames = {"mail.mid", "user.mid", "admin.mid"};
    return new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
  }

}
