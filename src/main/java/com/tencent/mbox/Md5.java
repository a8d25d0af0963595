/*
 * Computes an MD5 digest and returns it as 32 uppercase hex characters. hexDigest builds a fresh
 * instance and feeds the input through update. update fills a 64-byte buffer and runs transform on
 * each full block. Padding and the 64-bit bit length are then appended so the total is a multiple
 * of 64 bytes. The chaining words are held in longs, and only their low 32 bits are written out,
 * little-endian. The static shift table and padding block are only read after class
 * initialisation.
 */
package com.tencent.mbox;

/** MD5摘要工具 */
public final class Md5 {

    // =============================================================
    // Static Constants
    // =============================================================

    private static int[][] SHIFTS;

    /**
     * One 0x80 byte followed by zeros. hexDigest feeds between 1 and 64 bytes of it to end the
     * message.
     */
    private static byte[] PADDING = new byte[64];
    static {
        // per-round shift amounts
        SHIFTS = new int[][]{
                {7, 12, 17, 22},
                {5, 9, 14, 20},
                {4, 11, 16, 23},
                {6, 10, 15, 21}
        };

        // message padding values
        PADDING[0] = (byte) 128;
    }

    // =============================================================
    // Instance State
    // =============================================================

    private long[] state; // 4x32 bit, 128 bits making up a chain

    /**
     * count[0] holds the message length in bits, and bits 3 to 8 of it give the current offset in
     * buffer.
     */
    private long[] count; // 2x32 = 64 bit message length in bits

    /**
     * Holds the bytes of a partial block between update calls.
     */
    private byte[] buffer; // 512 bit buffer

    private byte[] digest; // 128 bit result

    /** 构造函数 */
    public Md5() {
        state = new long[4];
        count = new long[2];
        buffer = new byte[64];
        digest = new byte[16];

        reset();
    }

    /** FF周期 */
    private long ff(long a, long b, long c, long d, long x, long s, long ac) {
        // The rotation works on the int cast, so it is a 32-bit left rotate by s of the sum's low
        // 32 bits. b is then added in long arithmetic. Only the low 32 bits of the result matter,
        // because later casts and the final encoding read only those.
        a += ((b & c) | (~b & d)) + x + ac;
        return (((int) a >>> (int) (32 - s)) | ((int) a << (int) s)) + b;
    }

    /** 复制字节 */
    private static void copyBytes(byte[] dest, byte[] src, int destIndex, int srcIndex, int copyLength) {
        int pos = 0;
        while (pos < copyLength) {
            dest[destIndex + pos] = src[srcIndex + pos];
            pos++;
        }
    }

    /** 按小端序写入 */
    private static void encodeLittleEndian(byte[] dest, long[] src, int destLength) {
        // destLength must be a multiple of 4. Each long contributes its low 32 bits, least
        // significant byte first, e.g. 0x67452301 becomes 01 23 45 67.
        int srcIndex = 0;
        int destIndex = 0;
        while (destIndex < destLength) {
            dest[destIndex] = (byte) (src[srcIndex] & 0xFF);
            dest[destIndex + 1] = (byte) (src[srcIndex] >>> 8 & 0xFF);
            dest[destIndex + 2] = (byte) (src[srcIndex] >>> 16 & 0xFF);
            dest[destIndex + 3] = (byte) (src[srcIndex] >>> 24 & 0xFF);
            srcIndex++;
            destIndex += 4;
        }
    }

    /** 字节转无符号值 */
    private static long toUnsigned(byte b) {
        // Maps a negative byte to its 0..255 value, e.g. -1 becomes 255, so the words built in
        // transform carry no sign bits.
        return (b < 0) ? (0xFF & b) : b;
    }

    /** GG周期 */
    private long gg(long a, long b, long c, long d, long x, long s, long ac) {
        a += ((b & d) | (c & ~d)) + x + ac;
        return (((int) a >>> (int) (32 - s)) | ((int) a << (int) s)) + b;
    }

    /** HH周期 */
    private long hh(long a, long b, long c, long d, long x, long s, long ac) {
        a += (b ^ c ^ d) + x + ac;
        return (((int) a >>> (int) (32 - s)) | ((int) a << (int) s)) + b;
    }

    /** II周期 */
    private long ii(long a, long b, long c, long d, long x, long s, long ac) {
        a += (c ^ (b | ~d)) + x + ac;
        return (((int) a >>> (int) (32 - s)) | ((int) a << (int) s)) + b;
    }

    /** 追加数据 */
    private void update(byte[] input, int length) {
        byte[] b = new byte[64];

        // Gives the offset of bytes already buffered. After 70 bytes count[0] is 560 bits, 560 >>>
        // 3 = 70, and 70 & 0x3F = 6.
        int index = (int) (count[0] >>> 3) & 0x3F;

        // The bit count is raised before any block is processed, which is why hexDigest snapshots
        // it before padding.
        if ((count[0] += length << 3) < length << 3) {
            count[1]++;
        }
        count[1] += length >>> 29;

        int firstpart = 64 - index;
        int i = 0;

        // With index 6, firstpart is 58. Once 58 or more bytes arrive, the buffer is completed and
        // transformed, and further whole 64-byte chunks are hashed from a copy of the input. The
        // tail then restarts the buffer at 0. Shorter input is just appended to the buffer.
        if (length >= firstpart) {
            copyBytes(buffer, input, index, i, firstpart);
            transform(buffer);
            i = firstpart;
            while (i + 63 < length) {
                copyBytes(b, input, 0, i, 64);
                transform(b);
                i += 64;
            }
            index = 0;
        } else {
            i = 0;
        }

        copyBytes(buffer, input, index, i, length - i);
    }

    /** 重置状态 */
    private void reset() {
        // The four words are the MD5 initial chaining values.
        count[0] = count[1] = 0;

        state[0] = 0x67452301;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476;
    }

    /** 处理一个64字节块 */
    private void transform(byte[] block) {
        long a = state[0];
        long b = state[1];
        long c = state[2];
        long d = state[3];
        int i = 0;
        int j = 0;

        long[] x = new long[16];

        // Builds sixteen 32-bit little-endian words from the block, e.g. bytes 01 02 03 04 give
        // 0x04030201.
        while (j < 64) {
            x[i] = toUnsigned(block[j]) | (toUnsigned(block[j + 1]) << 8)
                    | (toUnsigned(block[j + 2]) << 16) | (toUnsigned(block[j + 3]) << 24);

            i++;
            j += 4;
        }

        // Runs four rounds of sixteen steps, each with its own function, message-word order, shift
        // row and additive constant as MD5 defines them. Changing any argument changes every
        // digest.
        a = ff(a, b, c, d, x[0], SHIFTS[0][0], 0xd76aa478L);
        d = ff(d, a, b, c, x[1], SHIFTS[0][1], 0xe8c7b756L);
        c = ff(c, d, a, b, x[2], SHIFTS[0][2], 0x242070db);
        b = ff(b, c, d, a, x[3], SHIFTS[0][3], 0xc1bdceeeL);
        a = ff(a, b, c, d, x[4], SHIFTS[0][0], 0xf57c0fafL);
        d = ff(d, a, b, c, x[5], SHIFTS[0][1], 0x4787c62a);
        c = ff(c, d, a, b, x[6], SHIFTS[0][2], 0xa8304613L);
        b = ff(b, c, d, a, x[7], SHIFTS[0][3], 0xfd469501L);
        a = ff(a, b, c, d, x[8], SHIFTS[0][0], 0x698098d8);
        d = ff(d, a, b, c, x[9], SHIFTS[0][1], 0x8b44f7afL);
        c = ff(c, d, a, b, x[10], SHIFTS[0][2], 0xffff5bb1L);
        b = ff(b, c, d, a, x[11], SHIFTS[0][3], 0x895cd7beL);
        a = ff(a, b, c, d, x[12], SHIFTS[0][0], 0x6b901122);
        d = ff(d, a, b, c, x[13], SHIFTS[0][1], 0xfd987193L);
        c = ff(c, d, a, b, x[14], SHIFTS[0][2], 0xa679438eL);
        b = ff(b, c, d, a, x[15], SHIFTS[0][3], 0x49b40821);

        a = gg(a, b, c, d, x[1], SHIFTS[1][0], 0xf61e2562L);
        d = gg(d, a, b, c, x[6], SHIFTS[1][1], 0xc040b340L);
        c = gg(c, d, a, b, x[11], SHIFTS[1][2], 0x265e5a51);
        b = gg(b, c, d, a, x[0], SHIFTS[1][3], 0xe9b6c7aaL);
        a = gg(a, b, c, d, x[5], SHIFTS[1][0], 0xd62f105dL);
        d = gg(d, a, b, c, x[10], SHIFTS[1][1], 0x02441453);
        c = gg(c, d, a, b, x[15], SHIFTS[1][2], 0xd8a1e681L);
        b = gg(b, c, d, a, x[4], SHIFTS[1][3], 0xe7d3fbc8L);
        a = gg(a, b, c, d, x[9], SHIFTS[1][0], 0x21e1cde6);
        d = gg(d, a, b, c, x[14], SHIFTS[1][1], 0xc33707d6L);
        c = gg(c, d, a, b, x[3], SHIFTS[1][2], 0xf4d50d87L);
        b = gg(b, c, d, a, x[8], SHIFTS[1][3], 0x455a14ed);
        a = gg(a, b, c, d, x[13], SHIFTS[1][0], 0xa9e3e905L);
        d = gg(d, a, b, c, x[2], SHIFTS[1][1], 0xfcefa3f8L);
        c = gg(c, d, a, b, x[7], SHIFTS[1][2], 0x676f02d9);
        b = gg(b, c, d, a, x[12], SHIFTS[1][3], 0x8d2a4c8aL);

        a = hh(a, b, c, d, x[5], SHIFTS[2][0], 0xfffa3942L);
        d = hh(d, a, b, c, x[8], SHIFTS[2][1], 0x8771f681L);
        c = hh(c, d, a, b, x[11], SHIFTS[2][2], 0x6d9d6122);
        b = hh(b, c, d, a, x[14], SHIFTS[2][3], 0xfde5380cL);
        a = hh(a, b, c, d, x[1], SHIFTS[2][0], 0xa4beea44L);
        d = hh(d, a, b, c, x[4], SHIFTS[2][1], 0x4bdecfa9);
        c = hh(c, d, a, b, x[7], SHIFTS[2][2], 0xf6bb4b60L);
        b = hh(b, c, d, a, x[10], SHIFTS[2][3], 0xbebfbc70L);
        a = hh(a, b, c, d, x[13], SHIFTS[2][0], 0x289b7ec6);
        d = hh(d, a, b, c, x[0], SHIFTS[2][1], 0xeaa127faL);
        c = hh(c, d, a, b, x[3], SHIFTS[2][2], 0xd4ef3085L);
        b = hh(b, c, d, a, x[6], SHIFTS[2][3], 0x04881d05);
        a = hh(a, b, c, d, x[9], SHIFTS[2][0], 0xd9d4d039L);
        d = hh(d, a, b, c, x[12], SHIFTS[2][1], 0xe6db99e5L);
        c = hh(c, d, a, b, x[15], SHIFTS[2][2], 0x1fa27cf8);
        b = hh(b, c, d, a, x[2], SHIFTS[2][3], 0xc4ac5665L);

        a = ii(a, b, c, d, x[0], SHIFTS[3][0], 0xf4292244L);
        d = ii(d, a, b, c, x[7], SHIFTS[3][1], 0x432aff97);
        c = ii(c, d, a, b, x[14], SHIFTS[3][2], 0xab9423a7L);
        b = ii(b, c, d, a, x[5], SHIFTS[3][3], 0xfc93a039L);
        a = ii(a, b, c, d, x[12], SHIFTS[3][0], 0x655b59c3);
        d = ii(d, a, b, c, x[3], SHIFTS[3][1], 0x8f0ccc92L);
        c = ii(c, d, a, b, x[10], SHIFTS[3][2], 0xffeff47dL);
        b = ii(b, c, d, a, x[1], SHIFTS[3][3], 0x85845dd1L);
        a = ii(a, b, c, d, x[8], SHIFTS[3][0], 0x6fa87e4f);
        d = ii(d, a, b, c, x[15], SHIFTS[3][1], 0xfe2ce6e0L);
        c = ii(c, d, a, b, x[6], SHIFTS[3][2], 0xa3014314L);
        b = ii(b, c, d, a, x[13], SHIFTS[3][3], 0x4e0811a1);
        a = ii(a, b, c, d, x[4], SHIFTS[3][0], 0xf7537e82L);
        d = ii(d, a, b, c, x[11], SHIFTS[3][1], 0xbd3af235L);
        c = ii(c, d, a, b, x[2], SHIFTS[3][2], 0x2ad7d2bb);
        b = ii(b, c, d, a, x[9], SHIFTS[3][3], 0xeb86d391L);

        // Adds the round result into the chaining state, which carries over to the next block.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /** MD5摘要 */
    public static String hexDigest(byte[] bytes) {
        int pos;
        int index;

        Md5 md5 = new Md5();

        md5.reset();
        md5.update(bytes, bytes.length);


        byte[] count = new byte[8];
        // The length is encoded before padding because update keeps raising count as the padding
        // goes in.
        encodeLittleEndian(count, md5.count, 8);

        index = (int) (md5.count[0] >>> 3) & 0x3F;
        // Pads to 56 bytes past a block boundary so the 8 length bytes end a block exactly. A
        // 3-byte input gets 53 padding bytes, 64 in all. At offset 60 the padding is 60 bytes,
        // reaching 128.
        pos = (index < 56) ? (56 - index) : (120 - index);

        md5.update(PADDING, pos);

        md5.update(count, 8);
        encodeLittleEndian(md5.digest, md5.state, 16);
        byte[] digest = md5.digest;

        final char[] HEX_DIGIT = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        final StringBuffer strDigest = new StringBuffer(16);
        char[] c = new char[2];
        byte b1, b2;

        for (index = 0; index < 16; index++) {
            // The byte promotes to a signed int, but >>> 4 and & 0x0F still leave the high nibble
            // in 0..15, e.g. -1 gives 15. Each byte yields two characters, high nibble first.
            b1 = (byte) (digest[index] >>> 4 & 0x0F);
            c[0] = HEX_DIGIT[b1];

            b2 = (byte) (digest[index] & 0x0F);
            c[1] = HEX_DIGIT[b2];

            strDigest.append(new String(c));
        }

        return strDigest.toString();
    }
}
