/*
 * Keeps only count, sum and sum of squares, which give the mean and the population standard
 * deviation without storing any values.
 */
package stats;

/**
 * Mean and standard deviation of the values added.
 */
public class Statistics {
    private int count;
    private double sum;
    private double sumOfSquares;

    public void add(double value) {
        count++;
        sum += value;
        sumOfSquares += value * value;
    }

    public double mean() {
        return sum / count;
    }

    public double standardDeviation() {
        double mean = mean();
        // Rounding can make E[x²] − mean² slightly negative, hence the clamp at zero; with no
        // values both results are NaN, from 0/0.
        return Math.sqrt(Math.max(0.0, sumOfSquares / count - mean * mean));
    }
}
