/*
 * Declares an empty public class with no fields or methods.
 */
package org.zennoren.plugins.rcf.core;

public class CoreRcfDetector {

}
