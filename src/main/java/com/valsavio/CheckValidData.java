package com.valsavio;

/**
 * This class has no fields or methods.
 */
public class CheckValidData {
}
