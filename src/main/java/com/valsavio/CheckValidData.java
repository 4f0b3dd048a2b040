package com.valsavio;

/**
 * This class has no fields or methods and is empty here.
 */
public class CheckValidData {
}
