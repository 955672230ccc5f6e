/*
 * Payload of a short text sent one byte per character and ended by a zero byte; encode writes at
 * most 59 characters plus the zero, which fits the 60-byte limit decode reads.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;

public class StringMsg extends Payload {
    public String text;

    public StringMsg() {
        ;
    }

    public StringMsg(ByteBuffer in) {
        super(in);
    }

    @Override
    public void reset() {
        this.text = "";
    }

    @Override
    public void decode(ByteBuffer in) {
        text = "";
        // Null-terminated, at most 60 bytes
        for (int c = 0; c < 60; c++) {
            // Each byte becomes one char; with 60 non-zero bytes the loop ends without consuming a
            // terminator.
            char ch = (char) in.get();
            if (0 == ch) {
                break;
            }
            text += ch;
        }
    }

    @Override
    public void encode(ByteBuffer out) {
        if (null == this.text) {
            this.text = "";
        } else {
            // Truncates the stored text itself, so a 70-character string is left holding its first
            // 59.
            this.text = this.text.substring(0, Math.min(59, this.text.length()));
        }
        char[] ca = this.text.toCharArray();
        for (char c : ca) {
            out.put((byte) c);
        }
        out.put((byte) 0);
    }

    @Override
    public String describe() {
        if (this.text == null) {
            this.text = "";
        }
        return "\"" + this.text + "\"";
    }

}
