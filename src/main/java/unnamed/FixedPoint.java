package unnamed;

/**
 * FixedPoint Transformation
 *
 */
public final class FixedPoint {

    private static int exponent = 0;
    private static int precision = 0;
    private static int scale = 0;

    /**
     * Fixed-point values carry two decimal digits, so the int 7 becomes 700.
     */
    public static long toFixed(int value) {
        return (value * 100L);
    }//end function toFixed

    /**
     * A precision outside 1..2 is treated as 1. The result is value * 100 / 10^precision. For
     * example, value 5 gives 50 at precision 1 and 5 at precision 2.
     */
    public static long scaleToPrecision(int value, int Precision) {
        scale = 1;
        precision = Precision;

        if(precision <= 0 || precision > 2) {
            precision = 1;
        }//end if

        exponent = precision;
        while(exponent > 0) {
            scale *= 10;
            exponent--;
        }//end while

        return (value * (100L / scale));
    }//end function scaleToPrecision

    /**
     * Integer division truncates toward zero: 750 gives 7 and -750 gives -7.
     */
    public static int fromFixed(long fv) {
        return (int)(fv / 100);
    }//end function fromFixed

}//end class FixedPoint
