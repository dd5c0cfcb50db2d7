/*
 * Languages the app can switch between; ru is the one whose help pages carry no file name suffix.
 */
package com.braladex.polyglotgerman.lite.grammar;

public enum Lang {
    ru, en, de
}
