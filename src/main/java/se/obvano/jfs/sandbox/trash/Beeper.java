/*
 * Beeps at a fixed interval, by default every three minutes for 15 beeps. The interval in
 * milliseconds and the count come from the optional first and second arguments. It ends with three
 * beeps 900 ms apart.
 */
package se.obvano.jfs.sandbox.trash;

import java.awt.Toolkit;

import se.obvano.lib.Timer;
import se.obvano.lib.Utils;

public class Beeper {

  public static void main(String[] args) {

    Thread.currentThread().setName("Timer Thread");

    long delay = 3 * 60 * 1000; // 3 minutes
    if(args.length > 0)
      delay = Long.parseLong(args[0]);

    long numBeeps = 15;
    if(args.length > 1)
      numBeeps = Long.parseLong(args[1]);

    Timer timer = new Timer(delay);

    // An interrupted wait gives a triple beep instead of one and still counts as one of the
    // numBeeps rounds.
    for (int x = 0; x < numBeeps; x++) {
      try {
        timer.waitUntilExpired();
        timer.reset();
        Toolkit.getDefaultToolkit().beep();
      } catch (InterruptedException e) {
        Toolkit.getDefaultToolkit().beep();
        Utils.pause(600);
        Toolkit.getDefaultToolkit().beep();
        Utils.pause(600);
        Toolkit.getDefaultToolkit().beep();
      }
    }
    Utils.pause(900);
    Toolkit.getDefaultToolkit().beep();
    Utils.pause(900);
    Toolkit.getDefaultToolkit().beep();
    Utils.pause(900);
    Toolkit.getDefaultToolkit().beep();
  }
}
