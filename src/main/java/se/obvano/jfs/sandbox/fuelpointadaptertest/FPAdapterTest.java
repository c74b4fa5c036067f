package se.obvano.jfs.sandbox.fuelpointadaptertest;

import javax.swing.UIManager;

/**
 * Starts the FP adapter test GUI.
 */
public final class FPAdapterTest
{
  public static void main(String[] args) throws Exception
  {
    // The form's fixed 176 by 635 fits plain button fonts; Metal's default bold ones push the close
    // cross out of the window.
    UIManager.put("swing.boldMetal", Boolean.FALSE);
    new FPAdapterTestGUIForm().display();
  }
}
