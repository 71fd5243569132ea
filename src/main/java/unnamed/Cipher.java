/*
 * Encrypts and decrypts byte arrays with a 16-round block function on 8-byte blocks under a
 * 16-byte key, chaining each block with the previous plaintext and ciphertext. A 32-round variant
 * on 16-bit halves covers single 4-byte values, and a CRC32 is also provided. encrypt writes a
 * header byte holding the pad length, then random pad and 2 random bytes, the data and 7 zero
 * bytes, and flushBlock encrypts each filled block. decrypt reverses this through readNextBlock
 * and returns null on a bad length or a nonzero tail. Progress lives in instance fields, so calls
 * on one instance must not overlap.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

// 16-round TEA block cipher with chained blocks and random padding, plus small 16-bit helpers and a CRC32
public final class Cipher {

    /**
     * Ciphertext bytes consumed so far by decrypt; readNextBlock stops once this reaches the input
     * length.
     */
    private int offset;
    /**
     * True until the first block is flushed, which chains against zeros rather than earlier
     * output.
     */
    private boolean first;
    private byte[] plainBlock;
    private byte[] output;
    /**
     * The last block as it was just before block encryption, or the last decrypted block when
     * decrypting.
     */
    private byte[] prevCipher;
    private Random random;
    /**
     * Mostly the position inside the current 8-byte block; it holds the pad length only briefly.
     */
    private int padLen;
    private int counter;
    /**
     * Start of the next block to write in output, or to read from the input when decrypting.
     */
    private int outPos;
    /**
     * Start of the previous ciphertext block, used for chaining.
     */
    private int inPos;
    private byte[] key;

    public Cipher() {
        this.first = true;
        this.random = new Random();
    }

    /**
     * Inverse of encipherInt on the low 32 bits of block, using only the first 8 key bytes. sum
     * starts at 0x4BE0, which is 32 * 0x325F cut to 16 bits, so the rounds run backwards. The
     * result puts z high and y low, matching the byte order encipherInt writes.
     */
    public static int decipherLong(long block, byte[] k) {
        short[] v = new short[2];
        v[0] = (short) (block & 0xffffL);
        v[1] = (short) (block >> 16);

        short[] key = new short[4];
        key[0] = (short) ((k[1] << 8) | (k[0]));
        key[1] = (short) ((k[3] << 8) | (k[2]));
        key[2] = (short) ((k[5] << 8) | (k[4]));
        key[3] = (short) ((k[7] << 8) | (k[6]));

        short n = 32;
        short y, z;
        short sum = (short) 0x4BE0;

        for (y = v[0], z = v[1]; n-- > 0; ) {
            // Each compound assignment truncates to 16 bits, and >> on a short sign-extends.
            z -= ((y << 4) + key[2]) ^ (y + sum) ^ ((y >> 5) + key[3]);
            y -= ((z << 4) + key[0]) ^ (z + sum) ^ ((z >> 5) + key[1]);
            sum -= 0x325F;
        }

        v[0] = y;
        v[1] = z;

        return (((int) v[1]) << 16) | (v[0] & 0xffff);
    }

    /**
     * Bitwise CRC32, most significant bit first, starting from all ones and inverting the result.
     */
    public static int crc32(byte[] data) {

        int i, j;
        int crc = ~0;
        final int polynomial = 0x04C11DB7;

        for (i = 0; i < data.length; ++i) {
            byte b = data[i];
            for (j = 0; j < 8; ++j, b = (byte) (b << 1)) {
                // b is sign-extended, so bit 31 of crc ^ b compares crc's top bit with the byte's
                // current top bit; b shifts left once per step.
                if (((crc ^ b) >>> 31) == 1) {
                    crc <<= 1;
                    crc ^= polynomial;
                } else {
                    crc <<= 1;
                }
            }
        }

        crc = ~crc;

        return crc;
    }

    /**
     * Output is 4 bytes big-endian with the high 16-bit half first.
     */
    public static byte[] encipherInt(int block, byte[] k) {
        short[] v = new short[2];
        v[0] = (short) (block & 0xffff);
        v[1] = (short) (block >>> 16);

        short[] key = new short[4];
        key[0] = (short) ((k[1] << 8) | (k[0]));
        key[1] = (short) ((k[3] << 8) | (k[2]));
        key[2] = (short) ((k[5] << 8) | (k[4]));
        key[3] = (short) ((k[7] << 8) | (k[6]));

        short n = 32;
        short y, z;
        short sum;

        for (y = v[0], z = v[1], sum = 0; n-- > 0; ) {
            sum += 0x325F;
            y += ((z << 4) + key[0]) ^ (z + sum) ^ ((z >> 5) + key[1]);
            z += ((y << 4) + key[2]) ^ (y + sum) ^ ((y >> 5) + key[3]);
        }

        v[0] = y;
        v[1] = z;

        byte[] block2 = new byte[4];
        block2[0] = (byte) ((v[1] & 0xff00) >> 8);
        block2[1] = (byte) (v[1] & 0xff);
        block2[2] = (byte) ((v[0] & 0xff00) >> 8);
        block2[3] = (byte) (v[0] & 0xff);
        return block2;
    }

    /**
     * Reads up to 8 bytes big-endian; with n 4 the value is unsigned 32-bit, because v >>> 32 is
     * then 0.
     */
    private static long readBlock(byte[] b, int from, int n) {
        long v = 0L;
        int to = (n > 8) ? (from + 8) : (from + n);
        for (int i = from; i < to; ++i)
            v = ((v << 8) | (b[i] & 0xff));
        return (v & 0xffffffffL) | (v >>> 32);
    }

    /**
     * n must be a multiple of 8 and at least 16. The first block's low 3 bits give pad p, so the
     * plaintext length is n - p - 10: n 16 with p 1 gives 5 bytes.
     */
    public final byte[] decrypt(byte[] b, int from, int n, byte[] newK) {
        int n0;
        this.inPos = 0;
        this.outPos = 0;
        this.key = newK;

        // Zero block used as the previous ciphertext while data still comes from the first block.
        byte[] append = new byte[from + 8];
        if (n % 8 != 0 || n < 16) {
            return null;
        }
        this.prevCipher = this.decryptBlock(b, from);
        this.padLen = 0x7 & this.prevCipher[0];
        if ((n0 = (n - this.padLen) - 10) < 0) {
            return null;
        }
        for (int i = from; i < append.length; ++i) {
            append[i] = 0;
        }
        this.output = new byte[n0];
        this.inPos = 0;
        this.outPos = 8;
        this.offset = 8;
        // Move past the header byte and the pad.
        this.padLen++;
        this.counter = 1;
        // Skip the 2 random bytes, decrypting the next block whenever position 8 is reached.
        while (this.counter <= 2) {
            if (this.padLen < 8) {
                this.padLen++;
                this.counter++;
            }
            if (this.padLen != 8) continue;
            append = b;
            if (this.readNextBlock(b, from, n)) continue;
            return null;
        }
        int n2 = 0;
        while (n0 != 0) {
            if (this.padLen < 8) {
                this.output[n2++] = (byte) (append[from + this.inPos + this.padLen] ^ this.prevCipher[this.padLen]);
                --n0;
                ++this.padLen;
            }
            if (this.padLen != 8) continue;
            append = b;
            // Chain against the block just consumed before the next one is decrypted.
            this.inPos = this.outPos - 8;
            if (this.readNextBlock(b, from, n)) continue;
            return null;
        }
        this.counter = 1;
        while (this.counter < 8) {
            if (this.padLen < 8) {
                // Every tail byte must decrypt to zero, or the whole input is rejected.
                if ((append[from + this.inPos + this.padLen] ^ this.prevCipher[this.padLen]) != 0) {
                    return null;
                }
                ++this.padLen;
            }
            if (this.padLen == 8) {
                append = b;
                this.inPos = this.outPos;
                if (!this.readNextBlock(b, from, n)) {
                    return null;
                }
            }
            ++this.counter;
        }
        return this.output;
    }

    public final byte[] decrypt(byte[] b, byte[] newK) {
        return this.decrypt(b, 0, b.length, newK);
    }

    /**
     * Output is length + pad + 10 bytes, a multiple of 8. For length 5, 15 % 8 = 7, so pad is 1
     * and the 16 bytes are the header, 1 pad byte, 2 random bytes, 5 data bytes and 7 zeros.
     */
    private byte[] encrypt(byte[] b, int off, int length, byte[] k) {
        int v1;
        this.plainBlock = new byte[8];
        this.prevCipher = new byte[8];
        this.padLen = 1;
        this.outPos = 0;
        this.counter = 0;
        this.inPos = 0;
        this.key = k;
        this.first = true;
        if ((this.padLen = (length + 10) % 8) != 0) {
            this.padLen = 8 - this.padLen;
        }
        this.output = new byte[length + this.padLen + 10];
        // The low 3 bits carry the pad length for decrypt; the upper 5 bits are random.
        this.plainBlock[0] = (byte) (this.nextRandomByte() & 0xf8 | this.padLen);
        for (v1 = 1; v1 <= this.padLen; ++v1) {
            this.plainBlock[v1] = (byte) (this.nextRandomByte() & 0xff);
        }
        ++this.padLen;
        for (v1 = 0; v1 < 8; ++v1) {
            this.prevCipher[v1] = 0;
        }
        this.counter = 1;
        while (this.counter <= 2) {
            if (this.padLen < 8) {
                this.plainBlock[this.padLen++] = (byte) (this.nextRandomByte() & 0xff);
                ++this.counter;
            }
            if (this.padLen != 8) continue;
            this.flushBlock();
        }
        v1 = off;
        while (length > 0) {
            if (this.padLen < 8) {
                this.plainBlock[this.padLen++] = b[v1++];
                --length;
            }
            if (this.padLen != 8) continue;
            this.flushBlock();
        }
        this.counter = 1;
        // Because the total is a multiple of 8, the seventh zero completes a block and is flushed.
        while (this.counter <= 7) {
            if (this.padLen < 8) {
                this.plainBlock[this.padLen++] = 0;
                ++this.counter;
            }
            if (this.padLen != 8) continue;
            this.flushBlock();
        }
        return this.output;
    }

    public final byte[] encrypt(byte[] b, byte[] newK) {
        return this.encrypt(b, 0, b.length, newK);
    }

    /**
     * Works on two big-endian 32-bit words in longs, masking after each step to keep unsigned
     * 32-bit math. It returns 8 bytes, or null on a stream error.
     */
    private byte[] encryptBlock(byte[] block) {
        try {
            int n = 16;
            long y = Cipher.readBlock(block, 0, 4);
            long z = Cipher.readBlock(block, 4, 4);
            long a = Cipher.readBlock(this.key, 0, 4);
            long b = Cipher.readBlock(this.key, 4, 4);
            long c = Cipher.readBlock(this.key, 8, 4);
            long d = Cipher.readBlock(this.key, 12, 4);
            long sum = 0;
            long delta = 0x9e3779b9L;

            while (n-- > 0) {
                sum = (sum + delta) & 0xffffffffL;
                y = (y + (((z << 4) + a) ^ (z + sum) ^ ((z >>> 5) + b))) & 0xffffffffL;
                z = (z + (((y << 4) + c) ^ (y + sum) ^ ((y >>> 5) + d))) & 0xffffffffL;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt((int) y);
            dos.writeInt((int) z);
            dos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns a full int; callers mask off the byte they need.
     */
    private int nextRandomByte() {
        return this.random.nextInt();
    }

    /**
     * sum starts at 0xe3779b90, which is 16 times delta cut to 32 bits, so the rounds undo
     * encryptBlock in reverse.
     */
    private byte[] decryptBlock(byte[] block, int from) {
        try {
            int n = 16;
            long y = Cipher.readBlock(block, from, 4);
            long z = Cipher.readBlock(block, from + 4, 4);
            long a = Cipher.readBlock(this.key, 0, 4);
            long b = Cipher.readBlock(this.key, 4, 4);
            long c = Cipher.readBlock(this.key, 8, 4);
            long d = Cipher.readBlock(this.key, 12, 4);
            long sum = 0xe3779b90L;
            long delta = 0x9e3779b9L;

            while (n-- > 0) {
                z = (z - (((y << 4) + c) ^ (y + sum) ^ ((y >>> 5) + d))) & 0xffffffffL;
                y = (y - (((z << 4) + a) ^ (z + sum) ^ ((z >>> 5) + b))) & 0xffffffffL;
                sum = (sum - delta) & 0xffffffffL;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt((int) y);
            dos.writeInt((int) z);
            dos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] decryptWhole(byte[] b) {
        return this.decryptBlock(b, 0);
    }

    /**
     * XORs plainBlock with the previous ciphertext block, or with zeros for the first block, and
     * encrypts it. It XORs the result with the prior pre-encryption block and writes it at outPos.
     * It then saves this block's pre-encryption form, records this block as the previous
     * ciphertext and advances outPos.
     */
    private void flushBlock() {
        int v;
        this.padLen = 0;
        while (this.padLen < 8) {
            if (this.first) {
                byte[] byArray = this.plainBlock;
                int n = this.padLen;
                byArray[n] = (byte) (byArray[n] ^ this.prevCipher[this.padLen]);
            } else {
                byte[] byArray = this.plainBlock;
                int n = this.padLen;
                byArray[n] = (byte) (byArray[n] ^ this.output[this.inPos + this.padLen]);
            }
            ++this.padLen;
        }
        byte[] b = this.encryptBlock(this.plainBlock);
        System.arraycopy(b, 0, this.output, this.outPos, 8);
        this.padLen = 0;
        while (this.padLen < 8) {
            v = this.padLen;
            this.output[this.outPos + v] =
                    (byte) (this.output[this.outPos + v] ^ this.prevCipher[v]);
            ++this.padLen;
        }
        System.arraycopy(this.plainBlock, 0, this.prevCipher, 0, 8);
        this.inPos = this.outPos;
        this.outPos += 8;
        this.padLen = 0;
        this.first = false;
    }

    /**
     * XORs the next 8 ciphertext bytes into prevCipher and decrypts. It returns true without
     * reading once input is used up, and false only if block decryption fails.
     */
    private boolean readNextBlock(byte[] b, int off, int length) {
        this.padLen = 0;
        while (this.padLen < 8) {
            if (this.offset + this.padLen >= length) {
                return true;
            }
            byte[] byArray = this.prevCipher;
            int n = this.padLen;
            byArray[n] = (byte) (byArray[n] ^ b[off + this.outPos + this.padLen]);
            ++this.padLen;
        }
        this.prevCipher = this.decryptWhole(this.prevCipher);
        if (this.prevCipher == null) {
            return false;
        }
        this.offset += 8;
        this.outPos += 8;
        this.padLen = 0;
        return true;
    }
}
