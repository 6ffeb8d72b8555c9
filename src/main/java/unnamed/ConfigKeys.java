package unnamed;

/**
 * Key tables of the IM services. A service's type number is also its account slot and its index
 * into the ServiceNames tables, so each table below is in service order.
 */
public final class ConfigKeys
{
  /** Service type ids, by slot. */
  public static final int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

  /** Type ids stored with each account slot, by slot. */
  public static final int[] slotIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

  /** Service (name, icon) index of each account row and type. */
  public static final int[] serviceIndex = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

  /** Order in which services are listed in choices and icon strips. */
  public static final int[] keyOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

  /** Status values 1..5 for the choices labelled by ServiceNames.statusLabelsCompact. */
  public static final String[] choiceValues = {"1", "2", "3", "4", "5"};
}
