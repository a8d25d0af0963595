/*
 * Encrypts a message with 16-round TEA in a chained 8-byte block mode. encrypt prefixes a header
 * byte with the pad count, random pad bytes and two random bytes, then the message, then seven
 * zero bytes. processBlock XORs each full block with the previous ciphertext (zeros for the
 * first), enciphers it and XORs the result with the previous plaintext block. All fields hold
 * state for one run, so one instance must not run two encrypt calls at once.
 */
package com.tencent.mbox;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class TeaCipher {
	private byte[] block; // 8
	private byte[] prevBlock; // 8
	/**
	 * 当前加密的索引位置
	 */
	private int index;

	/**
	 * 填充字节的个数
	 */
	private int padRemaining = 0;

	/**
	 * 前一个加密块的索引
	 */
	private int prevOffset = 0;

	/**
	 * 当前加密块的索引
	 */
	private int offset = 0;

	/**
	 * 密钥
	 */
	private byte[] key;

	/**
	 * 要输出的密文
	 */
	private byte[] output;
	
	/**
	 * 是否第一块明文
	 */
	private boolean firstBlock = true;
	
	private Random random = new Random();
	
	private static long readUInt32(byte[] data, int start, int len) {
		long ret = 0;
		for (int i = start; i < start + 4; i++) {
			ret <<= 8;
			ret = ret | (data[i] & 0xff);
		}
		ret = (ret >>> 32) | (ret & 0xffffffffL); 
		return ret;
	}
	
	/**
	 * Called whenever the block is full; it writes 8 ciphertext bytes at offset, then advances
	 * offset and resets index so the caller refills the block from position 0.
	 */
	private void processBlock() {
		int i = 0;
		for (; i < 8; i++) {
			if (firstBlock) {
				block[i] ^= prevBlock[i];
			} else {
				block[i] ^= output[prevOffset + i]; // 与上一块密文异或
			}
		}
		
		byte[] ciphered = encipher(block);
		System.arraycopy(ciphered, 0, output, offset, 8);
		i = 0;
		for (; i < 8; i++) {
			output[offset + i] ^= prevBlock[i];
		}
		System.arraycopy(block, 0, prevBlock, 0, 8);
		prevOffset = offset;
		offset += 8;
		index = 0;
		firstBlock = false;
	}

	/**
	 * Key must hold at least 16 bytes, read as four big-endian words.
	 */
	private byte[] encipher(byte[] message) {
		int n = 16;
		
		try {
			long y = readUInt32(message, 0, 4);
			long z = readUInt32(message, 4, 4);
			long sum = 0;
			
			long mask = 0xffffffffL;
			long delta = 0x9e3779b9;
			
			long a = readUInt32(key, 0, 4);
			long b = readUInt32(key, 4, 4);
			long c = readUInt32(key, 8, 4);
			long d = readUInt32(key, 12, 4);

			while (n-- > 0) {
				sum += delta;
				// The int literal delta is sign-extended to a long, so masking after each step
				// keeps the sum as 32-bit unsigned arithmetic.
				sum &= mask;
				
				y += (((z << 4) + a) ^ (z + sum) ^ ((z >>> 5) + b));
				y &= mask;
				
				z += (((y << 4) + c) ^ (y + sum) ^ ((y >>> 5) + d));
				z &= mask;
			}
			ByteArrayOutputStream bytes;
			
			bytes = new ByteArrayOutputStream(8);
			DataOutputStream o = new DataOutputStream(bytes);
			o.writeInt((int) y);
			o.writeInt((int) z);
			o.close();
			
			return bytes.toByteArray();
		} catch (IOException e) {
		}
		return null;
	}
	
	public final byte[] encrypt(byte[] message, byte[] key) {
		int total = message.length;
		
		block = new byte[8];
		prevBlock = new byte[8];

		index = 1;

		padRemaining = 0;

		prevOffset = 0;

		offset = 0;

		this.key = key;

		this.firstBlock = true;
		
		// Adds the 10 fixed extra bytes and pads to a multiple of 8; a 36-byte message gives 46 %
		// 8 = 6, so index becomes 2 and the output is 48 bytes.
		index = (total + 10) % 8;

		if (index != 0) {
			index = 8 - index;
		}
		output = new byte[(total + 10) + index];

		// The low three bits carry the pad count and the upper five bits are random.
		block[0] = (byte) (((random.nextInt()) & 0xF8) | index);

		for (int j = 1; j <= index; j++) {
			block[j] = (byte) (random.nextInt());
		}

		index++;

		for (int k = 0; k < 8; k++) {
			prevBlock[k] = 0;
		}

		// Two random bytes follow the pad before any message byte.
		for (padRemaining = 1; padRemaining <= 2;) {
			if (index < 8) {
				block[index++] = (byte) (random.nextInt());
				padRemaining++;
			}

			if (index == 8) {
				processBlock(); 
			}
		}

		int i = 0;
		while (total > 0) {
			if (index < 8) {
				block[index++] = message[i++];
				total--;
			}

			if (index == 8) {
				processBlock(); 
			}
		}

		// Seven trailing zero bytes complete the last block.
		for (padRemaining = 1; padRemaining <= 7;) {
			if (index < 8) {
				block[index++] = (byte) 0;
				padRemaining++;
			}

			if (index == 8) {
				processBlock();
			}
		}
		
		return output;
	}
}
