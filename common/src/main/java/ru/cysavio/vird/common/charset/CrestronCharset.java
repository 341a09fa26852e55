/*
 * Implements a charset built on windows-1251 in which a few single-byte values are swapped for
 * substitute bytes on the wire. The decoder first rewrites each substitute byte back to its
 * original value, then lets a windows-1251 decoder produce chars. The encoder works the other way
 * round: it runs a windows-1251 encoder first, then rewrites original bytes into substitutes. The
 * two static tables must stay exact inverses of each other, because the encoder uses the inverse
 * table's keys to detect substitute bytes.
 */
package ru.cysavio.vird.common.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Map;

public class CrestronCharset extends Charset {
    /**
     * Maps an original windows-1251 byte to the substitute written on output; for example, 0x0a is
     * sent as 0xa2.
     */
    private final static Map<Byte, Byte> REPLACE_TABLE = new HashMap<Byte, Byte>();
    /**
     * Maps each substitute byte back to its original. Its keys also mark the bytes that the
     * encoder may not emit as themselves.
     */
    private final static Map<Byte, Byte> INVERSE_REPLACE_TABLE = new HashMap<Byte, Byte>();

    static {
        // Некоторые управляющие символы и символы пунктуации
        // заменяются на байты кодировки windows-1251 и обратно
        REPLACE_TABLE.put((byte) 0x0, (byte) 0xa1);
        REPLACE_TABLE.put((byte) 0x0a, (byte) 0xa2);
        REPLACE_TABLE.put((byte) 0x0d, (byte) 0xa4);
        REPLACE_TABLE.put((byte) 0x22, (byte) 0xac);
        REPLACE_TABLE.put((byte) 0x28, (byte) 0xaf);
        REPLACE_TABLE.put((byte) 0x29, (byte) 0xb4);
        REPLACE_TABLE.put((byte) 0x2c, (byte) 0x9c);


        INVERSE_REPLACE_TABLE.put((byte) 0xa1, (byte) 0x0);
        INVERSE_REPLACE_TABLE.put((byte) 0xa2, (byte) 0x0a);
        INVERSE_REPLACE_TABLE.put((byte) 0xa4, (byte) 0x0d);
        INVERSE_REPLACE_TABLE.put((byte) 0xac, (byte) 0x22);
        INVERSE_REPLACE_TABLE.put((byte) 0xaf, (byte) 0x28);
        INVERSE_REPLACE_TABLE.put((byte) 0xb4, (byte) 0x29);
        INVERSE_REPLACE_TABLE.put((byte) 0x9c, (byte) 0x2c);


    }

    /**
     * Every decoder and encoder created by this charset delegates to a fresh coder of this base
     * charset.
     */
    private final Charset baseCharset;

    protected CrestronCharset(String canonicalName, String[] aliases) {
        super(canonicalName, aliases);
        baseCharset = Charset.forName("windows-1251");
    }

    /**
     * Returns false for every charset, including this one, so no charset is ever reported as a
     * subset.
     */
    @Override
    public boolean contains(Charset cs) {
        return false;
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new CrestronDecoder(this, baseCharset.newDecoder());
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new CrestronEncoder(this, baseCharset.newEncoder());
    }

    private class CrestronDecoder extends CharsetDecoder {
        private CharsetDecoder baseDecoder;

        CrestronDecoder(Charset cs, CharsetDecoder baseDecoder) {
            super(cs, baseDecoder.averageCharsPerByte(), baseDecoder.maxCharsPerByte());
            this.baseDecoder = baseDecoder;
        }

        @Override
        protected CoderResult decodeLoop(ByteBuffer bb, CharBuffer cb) {
            // Resets the delegate so each call starts from a clean state; the delegate is always
            // told that the input ends with this buffer.
            baseDecoder.reset();
            while (bb.hasRemaining()) {
                // The output buffer is full, so the caller must drain cb and call again.
                if (!cb.hasRemaining()) return CoderResult.OVERFLOW;
                // replace problematic symbols in a copy of bb
                ByteBuffer tempBuffer = ByteBuffer.allocate(bb.remaining()).put(bb.duplicate());
                for (int pos = 0; pos < tempBuffer.limit(); pos++) {
                    byte b = tempBuffer.get(pos);
                    Byte replace = INVERSE_REPLACE_TABLE.get(b);
                    if (replace != null) {
                        tempBuffer.put(pos, replace);
                    }
                }
                tempBuffer.flip();
                CoderResult result = baseDecoder.decode(tempBuffer, cb, true);
                // The rewrite swaps one byte for one byte, so the copy's position after decoding
                // equals the number of bytes consumed from bb. That count is what advances bb
                // here.
                bb.position(bb.position() + tempBuffer.position());
                // let the caller handle malformed or unmappable input
                if (result.isError()) return result;
            }
            
            return CoderResult.UNDERFLOW;
        }
    }

    private class CrestronEncoder extends CharsetEncoder {
        private CharsetEncoder baseEncoder;

        CrestronEncoder(Charset cs, CharsetEncoder baseEncoder) {
            super(cs, baseEncoder.averageBytesPerChar(), baseEncoder.maxBytesPerChar());
            this.baseEncoder = baseEncoder;
        }

        @Override
        protected CoderResult encodeLoop(CharBuffer cb, ByteBuffer bb) {
            baseEncoder.reset();
            while (cb.hasRemaining()) {
                if (!bb.hasRemaining()) return CoderResult.OVERFLOW;

                // отличие от декодера - вместо ByteBuffer bb
                // используется временный
                ByteBuffer tempBuffer = ByteBuffer.allocate(bb.remaining());
                // The temporary buffer is sized to the room left in bb, so the delegate can never
                // produce more bytes than bb can take, and the later bulk put cannot overflow.
                CoderResult result = baseEncoder.encode(cb, tempBuffer, true);
                tempBuffer.flip();
                for (int pos = 0; pos < tempBuffer.limit(); pos++) {
                    byte b = tempBuffer.get(pos);
                    // Order matters here: reserved bytes are checked first, and the 0x00 written
                    // in their place is not revisited in this pass. For example, encoded bytes
                    // 0x0d,0xa4 become 0xa4,0x00.
                    if (INVERSE_REPLACE_TABLE.containsKey(b)) {
                        // byte reserved for substitutes - encode as 0x00
                        tempBuffer.put(pos, (byte) 0x00);
                    } else {
                        Byte replace = REPLACE_TABLE.get(b);
                        if (replace != null) {
                            tempBuffer.put(pos, replace);
                        }
                    }
                }
                // Copies the rewritten bytes into the caller's buffer; the chars were already
                // consumed from cb by the delegate.
                bb.put(tempBuffer);
                // let the caller handle malformed or unmappable input
                if (result.isError()) return result;
            }
            return CoderResult.UNDERFLOW;
        }
    }
}
