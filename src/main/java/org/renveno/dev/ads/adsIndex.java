/*
 * Identifies a register either by an index group and offset or by a symbol name. The symbol
 * constructor leaves group and offset at -1, which isResolved treats as unresolved until the
 * package-private setters fill them. The handle constructor stores the handle as the offset within
 * GROUP_SYMBOLS.
 */
package org.renveno.dev.ads;

public class adsIndex {
    public static final int GROUP_SYMBOLS = 0x0000F005;

    private int group = -1;
    private int offset = -1;
    private String symbol = null;

    public adsIndex(int group, int offset) {
        this.group = group;
        this.offset = offset;
    }

    public adsIndex(int handle) {
        this(GROUP_SYMBOLS, handle);
    }

    public adsIndex(String symbol) {
        this.symbol = symbol;
    }

    public boolean isDefined() {
        return (group > 0 && offset >= 0) || (symbol != null && symbol.length() > 0);
    }

    public boolean isResolved() {
        return group != -1 || offset != -1;
    }

    public int getGroup() {
        return group;
    }

    public int getOffset() {
        return offset;
    }

    public String getSymbol() {
        return symbol;
    }

    void setGroup(int group) {
        this.group = group;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        // Group 0xF005 with offset 16, for example, gives "Group=0xf005 Offset=0x10", prefixed by
        // the symbol when it is non-empty.
        String ret = "Group=" + String.format("0x%x", group) + " Offset=" + String.format("0x%x", offset);
        if (symbol != null && symbol.length() > 0)
            ret = "Symbol=" + symbol + " " + ret;
        return ret;

    }
}
