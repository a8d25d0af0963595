/*
 * Decodes Base64 text into bytes with one static lookup table, which the static initializer builds
 * once. decode walks the input one group of four symbols at a time and looks up each input byte in
 * the table. It skips bytes whose entry is -1, and it writes one output byte as soon as the
 * second, third and fourth symbol of a group are known. Decoding ends quietly at the end of input,
 * at an unmatched trailing symbol, or at a '=' in the third or fourth place, and returns whatever
 * bytes were already written.
 */
package com.tencent.mbox;

import java.io.ByteArrayOutputStream;

public final class Base64Decoder
{

    /**
     * Maps each byte value from 0 to 127 to a 6-bit symbol value, or to -1 for a byte that decode
     * skips.
     */
    private static byte[] decodeTable;

    /**
     * Decodes Base64 text, skipping characters outside the alphabet and
     * stopping at the first '=' padding character.
     */
    public static byte[] decode(String string)
    {
        // getBytes uses the platform's default charset, and each resulting byte is treated as one
        // candidate symbol.
        byte bytes[] = string.getBytes();
        int length = bytes.length;
        // Sized to the input length, which is always enough because every four symbols yield at
        // most three bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        int pos = 0;
        while (pos < length)
        {
            int next;
            byte first;
            // Steps past skipped bytes until a symbol is found or the last byte has been read;
            // next always ends as the index just after the byte read.
            while (true)
            {
                next = pos + 1;
                first = decodeTable[bytes[pos]];
                if (next >= length || first != -1)
                    break;
                pos = next;
            }
            // Input without padding can end after any symbol; what is decoded so far is returned.
            if (first == -1 || next >= length)
                break;
            int afterSecond;
            byte second;
            // Same skipping for the second symbol; a first symbol with no second one produces no
            // output at all.
            while (true)
            {
                afterSecond = next + 1;
                second = decodeTable[bytes[next]];
                if (afterSecond >= length || second != -1)
                    break;
                next = afterSecond;
            }
            if (second == -1)
                break;
            // The first symbol's 6 bits plus the top 2 bits of the second make one byte, e.g.
            // symbols 19 and 22 give 19 << 2 = 76 and (22 & 0x30) >>> 4 = 1, so 77; write keeps
            // only the low 8 bits.
            out.write(first << 2 | (second & 0x30) >>> 4);
            if (afterSecond >= length)
                break;
            int afterThird;
            byte third;
            // From the third symbol on, the raw byte is checked for '=' (61) before the lookup, so
            // padding ends decoding at once and returns what was written.
            while (true)
            {
                afterThird = afterSecond + 1;
                byte character = bytes[afterSecond];
                if (character == 61)
                    return out.toByteArray();
                third = decodeTable[character];
                if (afterThird >= length || third != -1)
                    break;
                afterSecond = afterThird;
            }
            if (third == -1)
                break;
            // The low 4 bits of the second symbol and the top 4 bits of the third form the second
            // byte of the group.
            out.write((second & 0xf) << 4 | (third & 0x3c) >>> 2);
            if (afterThird >= length)
                break;
            byte fourth;
            while (true)
            {
                pos = afterThird + 1;
                byte character = bytes[afterThird];
                if (character == 61)
                    return out.toByteArray();
                fourth = decodeTable[character];
                if (pos >= length || fourth != -1)
                    break;
                afterThird = pos;
            }
            if (fourth == -1)
                break;
            // The third symbol's low 2 bits and the fourth symbol's 6 bits form the third byte;
            // the outer loop then resumes at pos, just after the fourth symbol.
            out.write(fourth | (third & 3) << 6);
        }
        return out.toByteArray();
    }

    /**
     * Fills decodeTable once at class load, before decode can run; any entry not assigned here
     * stays 0 by Java's array default.
     */
    static 
    {
        byte table[] = new byte[128];
        table[0] = -1;
        table[1] = -1;
        table[2] = -1;
        table[3] = -1;
        table[4] = -1;
        table[5] = -1;
        table[6] = -1;
        table[7] = -1;
        table[8] = -1;
        table[9] = -1;
        table[10] = -1;
        table[11] = -1;
        table[12] = -1;
        table[13] = -1;
        table[14] = -1;
        table[15] = -1;
        table[16] = -1;
        table[17] = -1;
        table[18] = -1;
        table[19] = -1;
        table[20] = -1;
        table[21] = -1;
        table[22] = -1;
        table[23] = -1;
        table[24] = -1;
        table[25] = -1;
        table[26] = -1;
        table[27] = -1;
        table[28] = -1;
        table[29] = -1;
        table[30] = -1;
        table[31] = -1;
        table[32] = -1;
        table[33] = -1;
        table[34] = -1;
        table[35] = -1;
        table[36] = -1;
        table[37] = -1;
        table[38] = -1;
        table[39] = -1;
        table[40] = -1;
        table[41] = -1;
        table[42] = -1;
        table[43] = 62;
        table[44] = -1;
        table[45] = -1;
        table[46] = -1;
        table[47] = 63;
        table[48] = 52;
        table[49] = 53;
        table[50] = 54;
        table[51] = 55;
        table[52] = 56;
        table[53] = 57;
        table[54] = 58;
        table[55] = 59;
        table[56] = 60;
        table[57] = 61;
        table[58] = -1;
        table[59] = -1;
        table[60] = -1;
        table[61] = -1;
        table[62] = -1;
        table[63] = -1;
        table[64] = -1;
        table[66] = 1;
        table[67] = 2;
        table[68] = 3;
        table[69] = 4;
        table[70] = 5;
        table[71] = 6;
        table[72] = 7;
        table[73] = 8;
        table[74] = 9;
        table[75] = 10;
        table[76] = 11;
        table[77] = 12;
        table[78] = 13;
        table[79] = 14;
        table[80] = 15;
        table[81] = 16;
        table[82] = 17;
        table[83] = 18;
        table[84] = 19;
        table[85] = 20;
        table[86] = 21;
        table[87] = 22;
        table[88] = 23;
        table[89] = 24;
        table[90] = 25;
        table[91] = -1;
        table[92] = -1;
        table[93] = -1;
        table[94] = -1;
        table[95] = -1;
        table[96] = -1;
        table[97] = 26;
        table[98] = 27;
        table[99] = 28;
        table[100] = 29;
        table[101] = 30;
        table[102] = 31;
        table[103] = 32;
        table[104] = 33;
        table[105] = 34;
        table[106] = 35;
        table[107] = 36;
        table[108] = 37;
        table[109] = 38;
        table[110] = 39;
        table[111] = 40;
        table[112] = 41;
        table[113] = 42;
        table[114] = 43;
        table[115] = 44;
        table[116] = 45;
        table[117] = 46;
        table[118] = 47;
        table[119] = 48;
        table[120] = 49;
        table[121] = 50;
        table[122] = 51;
        table[123] = -1;
        table[124] = -1;
        table[125] = -1;
        table[126] = -1;
        table[127] = -1;
        decodeTable = table;
    }
}
