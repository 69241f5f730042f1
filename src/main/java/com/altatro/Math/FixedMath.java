/*
 * Helpers for 16.16 fixed-point ints: conversion shifts by 16 bits, multiply and divide widen to
 * long, and dividing by zero returns Integer.MAX_VALUE.
 */
package com.altatro.Math;

public final class FixedMath  {
    public static int toInt(int value) {
        return value >> 16;
    }
    public static int toFixed(int value) {
        return value << 16;
    }

    public static int multiply(int x, int y) {
        return (int)(((long)x * y) >> 16);
    }

    public static int divide(int x, int y) {
        if (y == 0)
            return Integer.MAX_VALUE;
        return (int)(((long)x << 32) / y >> 16);
    }
}
