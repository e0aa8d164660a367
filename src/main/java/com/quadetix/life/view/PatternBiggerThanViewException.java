/*
 * Signals that a pattern did not fit the view in LifeView.pattern.
 */
package com.quadetix.life.view;

public class PatternBiggerThanViewException extends Exception {
}
