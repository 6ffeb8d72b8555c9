/*
 * Progress of one upload: selected types, list cursor, batch count and cancel flag.
 */
package unnamed;

import java.util.Vector;

final class SyncState {
  int currentType;
  int typeCount = 0;
  int typeIndex;
  int index;
  boolean cancelled;
  int[] types = new int[4];
  int batchCount;
  Vector pendingItems;
}
