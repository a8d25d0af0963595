package com.tencent.mbox;

import java.util.Hashtable;

/**
 * Holds only the table array. The client and factory arguments are not kept.
 */
final class TableHolder {

    public Hashtable tables[] = null;

    public TableHolder(ClientScreen client, Hashtable ht[], Factory factory) {
        tables = ht;
    }

}
