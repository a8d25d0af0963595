/*
 * Holds one XML attribute: a name fixed at construction and a value set afterwards.
 */
package com.tencent.mbox;

final class XmlAttribute
{

    public XmlAttribute(XmlParser parser, String name)
    {
        this.name = name;
    }

    protected final void setValue(String value)
    {
        this.value = value;
    }

    public final String getName()
    {
        return name;
    }

    public final String getValue()
    {
        return value;
    }

    private String name;
    /**
     * Null until setValue is called.
     */
    private String value;
}
