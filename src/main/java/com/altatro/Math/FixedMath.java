package com.altatro.Math;

import java.util.Random;

public final class FixedMath  {
    public static int toInt(int value) {
        return value >> 16;
    }
    public static int toFixed(int value) {
        return value << 16;
    }

    static {
        new Random();
    }

    public static int multiply(int x, int y) {
        // Values are 16.16 fixed point; widening to long keeps the full product before shifting
        // back, avoiding int overflow.
        return (int)(((long)x * y) >> 16);
    }

    public static int divide(int x, int y) {
        if (y == 0)
            return 0x7fffffff;
        // Division by zero returns the largest positive int instead of throwing.
        return (int)(((long)x << 32) / y >> 16);
    }
}
