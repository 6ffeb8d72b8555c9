/*
 * Stores character sequences as a tree of nodes. Each node holds one character, an index that is
 * -1 when it has none, and a growable child array. insert builds paths down the tree, and
 * findChild steps one level down using the lowercase form of the searched character.
 */
package unnamed;

public final class CharTrie {
  private char character;
  public int index = -1;
  private CharTrie[] children = new CharTrie[0];
  private int count;

  public CharTrie() { }

  private CharTrie(char c)
  {
    index = -1;
    character = c;
  }

  private CharTrie(char c, int i) {
    index = i;
    character = c;
  }

  /**
   * The child array is only grown when full, to count + 2: from empty it becomes length 2, then 3,
   * then 4, gaining one slot at a time.
   */
  private void addChild(CharTrie trie)
  {
    if (count + 2 > children.length) {
      CharTrie[] nodes = new CharTrie[count + 2];
      System.arraycopy(children, 0, nodes, 0, count);
      children = nodes;
    }
    children[(count++)] = trie;
  }

  // follows existing nodes for the prefix, adds the missing ones; the last character always gets a new node holding the index
  public final void insert(char[] chars, int n, int i)
  {
    CharTrie node = this;
    int j;

    int k = 0;
    descend:
    while (k + 1 != chars.length) {
      j = 0;
      while (j < node.count) {
        if (node.children[j].character == chars[k]) {
          node = node.children[j];
          k++;
          continue descend;
        }
        else {
          j++;
        }

      }

      // No child matched chars[k], so the rest of the prefix is built from fresh nodes carrying
      // index -1.
      CharTrie n1 = new CharTrie(chars[k]);
      node.addChild(n1);
      node = n1;
      k++;
    }

    node.addChild(new CharTrie(chars[k], i));
  }

  public final CharTrie findChild(char c) {
    // Only stored characters equal to the lowercase form can match, because c is lowercased while
    // stored characters are compared as they were inserted.
    char c1 = Character.toLowerCase(c);
    for (int j = 0; j < count; j++)
      if (children[j].character == c1)
        return children[j];return null;
  }
}
