package se.obvano.jfs.sandbox.midtest;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jetbrains.annotations.NotNull;

/**
 * Use a progress bar to show start and end of a section.
 */
public class SectionBar {

    private JPanel mainPanel;
    private JProgressBar progressBar;
    private JLabel minTxt;
    private JLabel maxTxt;
    private long minValue;
    private long maxValue;
    private int size;

    /**
     * Constructor
     * @param mainPanel to show/hide itself
     * @param progressBar does the job
     * @param minTxt start value
     * @param maxTxt end value
     */
    public SectionBar(@NotNull JPanel mainPanel,
                      @NotNull JProgressBar progressBar,
                      @NotNull JLabel minTxt,
                      @NotNull JLabel maxTxt) {
        this.mainPanel = mainPanel;
        this.progressBar = progressBar;
        this.minTxt = minTxt;
        this.maxTxt = maxTxt;
    }

    /**
     * Sets the range of the section; a start of 0 shows an end of 0
     * @param min value
     * @param max value
     */
    public void setRange(long min, long max) {
        // The bar counts both ends, so min 5 and max 9 give a size of 5. The size is taken from
        // max even when min is 0.
        size = 1 + (int)(max - min);
        minValue = min;
        minTxt.setText(""+min);
        if (min == 0L)
        {
            maxValue = 0L;
            maxTxt.setText("0");
        }
        else
        {
            maxValue = max;
            maxTxt.setText(""+max);
        }
        progressBar.setMinimum(0);
        progressBar.setMaximum(size);
        progressBar.setValue(0);
        progressBar.setString("0/" + size);
    }


    public void setValue(long value) {
        // Offset by one to match the inclusive size: with min 5, value 5 shows 1/5 and value 9
        // shows 5/5. Until setRange is called, minValue is 0.
        int barValue = 1 + (int)(value - minValue);
        progressBar.setValue(barValue);
        progressBar.setString(barValue + "/" + size);
    }

    public void show(boolean state) {
        mainPanel.setVisible(state);
    }


}
