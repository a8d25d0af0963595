package com.tencent.mbox;

import java.util.Vector;

/**
 * Single-pass character state machine over a markup string. Each completed tag becomes an XmlTag
 * in elements; text between tags is collected but thrown away at the next '<'.
 */
public final class XmlParser {

    /**
     * Set by the first parse call. A later call sets reparsed. Elements are appended across calls
     * and never cleared.
     */
    private volatile boolean parsed = false;
    private volatile boolean reparsed = false;
    private Vector elements = new Vector(30);

    public final void parse(String source) {

        if (source == null) {
            return;
        }

        // States: 0 text, 1 after '<', 2 tag name, 3 between attributes, 4 attribute name, 5
        // unquoted value, 6 quoted value, 7 register tag, 8 skip to '>', 9 after "<!", 10 inside a
        // comment.
        int state = 0; // TEXT_STATE
        // A null source returns before this line, so the flags stay unchanged and no element is
        // added.
        char charArray[] = source.toCharArray();
        StringBuffer content = new StringBuffer();
        XmlTag tag = new XmlTag(this);
        // Created only when '=' follows a non-empty name. State 5 or 6 dereferences it, so an
        // attribute like "=x" before any named attribute throws NullPointerException.
        XmlAttribute attribute = null; // attribute currently being read
        // Remembers which quote opened the value, so a single quote inside "..." stays part of the
        // value.
        char quote = 0;
        boolean firstCommentChar = true;

        if (parsed) {
            reparsed = true;
        }
        parsed = true;

        // Several states step i back by one so the same character is read again in the next state.
        // States 9 and 10 step i forward to skip the whole "--" or "-->" sequence.
        for (int i = 0; i < charArray.length; i++) {
            switch (state) {
                /*
                 * Element text content
                 */
                case 0: // TEXT_STATE
                    switch (charArray[i]) {
                        /* Start of element tag */
                        case '<': // OPEN_STATE
                            state = 1;
                            /* Drop previous string */
                            if (content.length() > 0) {
                                content.delete(0, content.length());
                            }
                            break;

                        default:
                            /* element text content */
                            content.append(charArray[i]);
                            break;
                    }

                    break;

                /*
                 * Start of element tag
                 */
                case 1: // OPEN_STATE
                    // The name-start test uses char ranges only. A character outside them, such as
                    // a digit or '-', is ignored in state 1 rather than starting the name.
                    if (((charArray[i] >= 'a') && (charArray[i] <= 'z'))
                            || ((charArray[i] >= 'A') && (charArray[i] <= 'Z'))
                            || (charArray[i] == ':')
                            || (charArray[i] == '_')
                            || ((charArray[i] >= 192) && (charArray[i] <= 214))
                            || ((charArray[i] >= 216) && (charArray[i] <= 246))
                            || ((charArray[i] >= 248) && (charArray[i] <= 255))
                            || ((charArray[i] >= 880) && (charArray[i] <= 893))
                            || ((charArray[i] >= 895) && (charArray[i] <= 8191))
                            || ((charArray[i] >= 8204) && (charArray[i] <= 8205))
                            || ((charArray[i] >= 8304) && (charArray[i] <= 8591))
                            || ((charArray[i] >= 11264) && (charArray[i] <= 12271))
                            || ((charArray[i] >= 12289) && (charArray[i] <= 55295))
                            || ((charArray[i] >= 63744) && (charArray[i] <= 64975))
                            || ((charArray[i] >= 65008) && (charArray[i] <= 65533))) {
                        /* Read element name */
                        state = 2;
                        // Moves back so state 2 reads this first letter as part of the tag name.
                        --i;
                        break;
                    }
                    /* Other chars are skipped */
                    switch (charArray[i]) {
                        case '>':
                            /* Start new item */
                            state = 7; // REGISTER_STATE
                            // A '>' with no name still registers an XmlTag. Its name keeps
                            // whatever value XmlTag starts with.
                            --i;
                            break;

                        case '?': // Skip <?xml
                            // Everything up to the next '>' is skipped, so "<?" constructs take no
                            // part in the result.
                            state = 8;  // CMT_WAIT_STATE
                            break;

                        case '!':
                            state = 9;
                            break;
                    }
                    break;
                /*
                 * Start parsing element tag
                 */
                case 2:
                    switch (charArray[i]) {
                        /* The space ends the element tag */
                        case 32: // SPACE
                        case 9: // TAB
                        case 10: // LF
                        case 13: // CR
                            // Any whitespace ends the name. Repeated whitespace is handled in
                            // state 3, which ignores characters that cannot start a name.
                            state = 3;
                            /* Set element tag string */
                            if (content.length() > 0) {
                                tag.name = content.toString();

                                /* Clear buffer content */
                                content.delete(0, content.length());
                            }
                            break;

                        // '/' (as in "/>") is consumed with no effect. The following '>' then
                        // closes the tag normally, so self-closing tags register like open ones.
                        case 47:
                            if (charArray.length > (i + 1)) {
                                if (charArray[i + 1] == '>') {
                                }
                            }
                            break;

                        // Tag with no attributes. The name is stored and the buffer cleared before
                        // registration.
                        case 62: // >
                            state = 7;
                            tag.name = content.toString();
                            content.delete(0, content.length());
                            break;
                        default:
                            content.append(charArray[i]);
                            break;
                    }
                    break;

                /*
                 * Start parsing element tag param
                 */
                case 3:
                    /* param name */
                    if (((charArray[i] >= 'a') && (charArray[i] <= 'z'))
                            || ((charArray[i] >= 'A') && (charArray[i] <= 'Z'))
                            || (charArray[i] == ':')
                            || (charArray[i] == '_')
                            || ((charArray[i] >= 192) && (charArray[i] <= 214))
                            || ((charArray[i] >= 216) && (charArray[i] <= 246))
                            || ((charArray[i] >= 248) && (charArray[i] <= 255))
                            || ((charArray[i] >= 880) && (charArray[i] <= 893))
                            || ((charArray[i] >= 895) && (charArray[i] <= 8191))
                            || ((charArray[i] >= 8204) && (charArray[i] <= 8205))
                            || ((charArray[i] >= 8304) && (charArray[i] <= 8591))
                            || ((charArray[i] >= 11264) && (charArray[i] <= 12271))
                            || ((charArray[i] >= 12289) && (charArray[i] <= 55295))
                            || ((charArray[i] >= 63744) && (charArray[i] <= 64975))
                            || ((charArray[i] >= 65008) && (charArray[i] <= 65533))) {
                        // A name that state 4 left here without '=' has no value and is dropped.
                        content.delete(0, content.length());
                        state = 4;
                        --i;
                        break;
                    }
                    /* Escapes /> or > */
                    switch (charArray[i]) {
                        // '=' after whitespace gives the name before it its value.
                        case 61:
                            if (content.length() > 0) {
                                state = 4;
                                --i;
                            }
                            break;

                        case 47:
                            if (charArray.length > (i + 1)) {
                                if (charArray[i + 1] == '>') {
                                }
                            }
                            break;

                        case 62:
                            state = 7;
                            --i;
                            break;
                    }
                    break;

                /*
                 * Start parsing element tag param char by char
                 */
                case 4:
                    switch (charArray[i]) {
                        /* '=' ends the param name */
                        case 61:
                            state = 5;
                            /* Set param string */ 
                            if (content.length() > 0) {
                                // A new attribute is made only when the name is non-empty. Otherwise
                                // attribute still holds the previous one, which may then be added
                                // twice.
                                attribute = new XmlAttribute(this, content.toString());

                                /* Clear content buffer */
                                content.delete(0, content.length());
                            }
                            break;

                        // Whitespace, '/' or '>' ends the name; state 3 reads them again and
                        // keeps the name for a following '='.
                        case 32:
                        case 9:
                        case 10:
                        case 13:
                        case 47:
                        case 62:
                            state = 3;
                            --i;
                            break;

                        default:
                            content.append(charArray[i]);
                            break;
                    }
                    break;

                case 5: {
                    switch (charArray[i]) {
                        /* Quotes char */
                        case 39: // '
                        case 34: // "
                            quote = charArray[i];
                            state = 6;
                            break;
                        /* Element end ">" */
                        case 62:
                            state = 7;
                            // An unquoted value ends only at '>'. Whitespace inside it is kept as
                            // part of the value.
                            if (content.length() > 0) {
                                attribute.setValue(content.toString());

                                /* Clear content buffer */
                                content.delete(0, content.length());
                            }
                            tag.add(attribute);
                            // Moves back so the same '>' goes through state 7.
                            --i;
                            break;
                        case 47:
                            if (charArray.length > (i + 1)) {
                                if (charArray[i + 1] == 62) {
                                }
                            }
                            break;
                        default:
                            /* Flow the value */
                            content.append(charArray[i]);
                            break;
                    }
                    break;
                }

                case 6: // VALUE_QUOTE_CLOSED
                    /* Look for the param value ending quote */
                    if (charArray[i] == quote) {
                        // Returns to state 3 to read the next attribute or the end of the tag.
                        state = 3;

                        /* Set param content */
                        if (content.length() > 0) {
                            attribute.setValue(content.toString());

                            /* Clear content buffer */
                            content.delete(0, content.length());
                        } else {
                            /* Empty value */
                            attribute.setValue("");
                        }
                        tag.add(attribute);
                    } else {
                        /* Flow the param content */
                        content.append(charArray[i]);
                    }
                    break;

                // Registers the finished tag and moves back so state 0 sees the '>'. State 0 keeps
                // the '>' as text, which the next '<' discards.
                case 7: // REGISTER_STATE
                    /*
                     * The tml tag is not registered
                     * as an element.
                     */
                    if (!tag.name.equals("tml")) {
                        //Register new element tag
                        elements.addElement(tag);
                    }
                    /* Start the next element tag */
                    tag = new XmlTag(this);
                    state = 0;
                    --i;
                    break;

                case 8: // CMT_WAIT_STATE
                    if (charArray[i] == 62) {   // '>'
                        state = 0;
                    }
                    break;

                case 9: // COMMENT_OPEN
                    /* Skip headers */
                    if (charArray[i] == 62) {   // '>'
                        state = 0;
                        // Resets the flag so a later "<!" can detect "--" again.
                        firstCommentChar = true;
                    } else if ((charArray[i] == 45)
                            && (charArray.length > (i + 1))
                            && (charArray[i + 1] == 45)
                            && firstCommentChar) {
                        state = 10;
                        // Skips the second '-'. The loop increment then moves past it.
                        i++;
                        firstCommentChar = true;
                    } else {
                        firstCommentChar = false;
                    }
                    break;

                case 10: // COMMENT_WAIT_END
                    // Needs "-->" to close. Input that ends inside a comment just ends the loop
                    // with nothing pending.
                    if ((charArray[i] == 45)
                            && (charArray.length > (i + 2))
                            && (charArray[i + 1] == 45)
                            && (charArray[i + 2] == 62)) {
                        state = 0;
                        // Jumps to the '>'. The loop increment then resumes right after the
                        // comment.
                        i = i + 2;
                    }
                    break;
            }
        }
    }

    /**
     * The index must be in [0, getElementCount()). Otherwise Vector throws
     * ArrayIndexOutOfBoundsException.
     */
    public final XmlTag getElement(int index) {
        return (XmlTag) elements.elementAt(index);
    }

    public final int getElementCount() {
        return elements.size();
    }
}
