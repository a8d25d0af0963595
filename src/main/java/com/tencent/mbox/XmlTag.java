package com.tencent.mbox;

import java.util.Vector;

/**
 * Holds a tag name and a growing list of its attributes.
 */
final class XmlTag
{

    public final void add(XmlAttribute attribute)
    {
        attributes.addElement(attribute);
    }

    String name;
    /**
     * Starts with room for ten; add appends attributes in the order they arrive.
     */
    Vector attributes;

    public XmlTag(XmlParser parser)
    {
        // The parser argument is not used here.
        attributes = new Vector(10);
    }
}
