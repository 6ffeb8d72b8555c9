/*
 * One download request: the stored sync id and an item type index from 0 to 3.
 */
package unnamed;

final class SyncRequest {
  String itemId;
  int type;

  SyncRequest(String itemId, int type) {
    this.itemId = itemId;
    this.type = type;
  }
}
