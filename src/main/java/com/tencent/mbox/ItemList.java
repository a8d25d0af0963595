package com.tencent.mbox;

import java.util.Vector;

/**
 * Holds a title and a growing list of server addresses.
 */
final class ItemList
{

    public final void add(ServerAddress serveraddress)
    {
        items.addElement(serveraddress);
    }

    String title;
    Vector items;

    public ItemList(XmlParser parser)
    {
        // The parser argument is not used here.
        items = new Vector(10);
    }
}
