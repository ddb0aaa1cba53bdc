// Stand-in for Eterna (self.micromagic), which no registry serves: measures elapsed time since creation (or reset) with System.nanoTime.
package self.micromagic.util.logging;

public class TimeLogger {

    private long begin = System.nanoTime();

    public void reset() {
        this.begin = System.nanoTime();
    }

    /** Elapsed time: in milliseconds (with fraction), or in nanoseconds when inNano. */
    public double getPassTime(boolean inNano) {
        long nano = System.nanoTime() - this.begin;
        return inNano ? nano : nano / 1000000.0;
    }

    /**
     * Elapsed milliseconds as a plain number with up to 3 decimals, e.g. "12.345"
     * (parseable as a double); with withUnit " ms" is appended.
     */
    public String formatPassTime(boolean withUnit) {
        long micro = (System.nanoTime() - this.begin) / 1000;
        String r = java.math.BigDecimal.valueOf(micro, 3).stripTrailingZeros().toPlainString();
        return withUnit ? r + " ms" : r;
    }

}
