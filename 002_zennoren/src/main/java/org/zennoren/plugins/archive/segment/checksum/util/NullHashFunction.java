/*
 * Implements Guava's HashFunction so that code which always computes a checksum can run without a
 * real one. Every hash method ignores its input and returns one shared constant, and newHasher
 * hands out a hasher that discards all input and yields that same constant.
 */
package org.zennoren.plugins.archive.segment.checksum.util;

import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Hash function for checksum type NONE: it reads nothing and always yields the same empty hash.
 */
public class NullHashFunction implements HashFunction {
    /**
     * One byte long, because HashCode.fromBytes rejects an empty array; this length matches the 8
     * that bits() reports.
     */
    private static final HashCode EMPTY = HashCode.fromBytes(new byte[1]);

    @Override
    public Hasher newHasher() {
        // A new hasher on every call, although it holds no state.
        return new NullHasher();
    }

    @Override
    public Hasher newHasher(int expectedInputSize) {
        // The size hint has no use here and is ignored.
        return newHasher();
    }

    @Override
    public HashCode hashInt(int input) {
        // Same result for any input, so two segments hashed with this function always have equal
        // hashes.
        return EMPTY;
    }

    @Override
    public HashCode hashLong(long input) {
        return EMPTY;
    }

    @Override
    public HashCode hashBytes(byte[] input) {
        return EMPTY;
    }

    @Override
    public HashCode hashBytes(byte[] input, int off, int len) {
        return EMPTY;
    }

    @Override
    public HashCode hashBytes(ByteBuffer input) {
        return EMPTY;
    }

    @Override
    public HashCode hashUnencodedChars(CharSequence input) {
        return EMPTY;
    }

    @Override
    public HashCode hashString(CharSequence input, Charset charset) {
        return EMPTY;
    }

    @Override
    public <T> HashCode hashObject(T instance, Funnel<? super T> funnel) {
        return EMPTY;
    }

    @Override
    public int bits() {
        // Eight bits, the length of EMPTY, so callers that size or compare hashes by bits() see a
        // consistent value.
        return 8;
    }

    /**
     * Ignores everything put into it.
     */
    private static class NullHasher implements Hasher {
        /**
         * Returns this so chained put calls work as they do with a real hasher.
         */
        @Override
        public Hasher putByte(byte b) {
            return this;
        }

        @Override
        public Hasher putBytes(byte[] bytes) {
            return this;
        }

        @Override
        public Hasher putBytes(byte[] bytes, int off, int len) {
            return this;
        }

        @Override
        public Hasher putBytes(ByteBuffer bytes) {
            return this;
        }

        @Override
        public Hasher putShort(short s) {
            return this;
        }

        @Override
        public Hasher putInt(int i) {
            return this;
        }

        @Override
        public Hasher putLong(long l) {
            return this;
        }

        @Override
        public Hasher putFloat(float f) {
            return this;
        }

        @Override
        public Hasher putDouble(double d) {
            return this;
        }

        @Override
        public Hasher putBoolean(boolean b) {
            return this;
        }

        @Override
        public Hasher putChar(char c) {
            return this;
        }

        @Override
        public Hasher putUnencodedChars(CharSequence charSequence) {
            return this;
        }

        @Override
        public Hasher putString(CharSequence charSequence, Charset charset) {
            return this;
        }

        @Override
        public <T> Hasher putObject(T instance, Funnel<? super T> funnel) {
            return this;
        }

        @Override
        public HashCode hash() {
            // Can be called any number of times, unlike Guava hashers, which may be finished only
            // once.
            return EMPTY;
        }
    }
}
