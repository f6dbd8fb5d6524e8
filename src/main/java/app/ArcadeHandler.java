/*
 * Holds one letter and its position in the source text as a node of a singly linked chain, with a
 * head and node count that are static and shared by the whole chain. matchChain walks the chain
 * from a given node and compares it with a word letter by letter; reset must be called before a
 * new chain is built.
 */
package app;

public final class ArcadeHandler {
    public static int count;
    public static ArcadeHandler head;

    private ArcadeHandler next;
    private char ch;
    private int index;

    static {
        Static.regClass(7);
        cinitclone();
    }
    
    public ArcadeHandler(char ch, int index) {
        this.ch = ch;
        this.index = index;
    }
    
    /**
     * The first link makes this node the head and counts both nodes, so once two or more nodes are
     * linked, count equals the chain length; a lone node leaves count at zero.
     */
    public final void linkNext(ArcadeHandler next) {
        this.next = next;
        if (count == 0) {
            head = this;
            count++;
        }
        count++;
    }
    
    public final ArcadeHandler getNext() {
        return next;
    }
    
    public final int getIndex() {
        return index;
    }
    
    /**
     * Returns the node holding the word's last letter, or null when a letter differs, the chain
     * ends first, the word is empty or the word is longer than count.
     */
    public static ArcadeHandler matchChain(ArcadeHandler startNode, String word) {
        int length = word.length();
        if (count < length || length == 0) {
            return null;
        }
        
        ArcadeHandler node = startNode;
        int matchCount = 0;
        boolean isMatch = true;
        
        while (node != null) {
            if (node.ch != word.charAt(matchCount)) {
                isMatch = false;
                break;
            }
            matchCount++;
            if (matchCount >= length) {
                break;
            }
            node = node.next;
        }
        
        if (isMatch) {
            return node;
        }
        return null;
    }
    
    public static ArcadeHandler getHead() {
        return head;
    }
    
    public static void reset() {
        head = null;
        count = 0;
    }

    public static void cinitclone() {}
}
