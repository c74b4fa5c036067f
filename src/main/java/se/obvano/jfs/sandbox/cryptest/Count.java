/*
 * Holds one public mutable int counter that starts at 0.
 */
package se.obvano.jfs.sandbox.cryptest;

class Count {
    public int i = 0;
}
