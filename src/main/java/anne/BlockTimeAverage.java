/*
 * Keeps a rolling average of the last ten block times, stored in a fixed ring buffer with a
 * running sum so each update and query costs constant time.
 */
package anne;

public class BlockTimeAverage {
    private final int[] blockTimes;
    private int index = 0;
    private int count = 0;
    private long sum = 0;

    public BlockTimeAverage() {
        this.blockTimes = new int[10];
    }

    /**
     * Until ten values are stored, slots fill in order and index stays 0; afterwards index points
     * at the oldest value, which is subtracted and overwritten. Example: after twelve adds the sum
     * covers adds three to twelve.
     */
    public void addBlockTime(int seconds) {
        if (count < 10) {
            blockTimes[count] = seconds;
            sum += seconds;
            count++;
        } else {
            sum -= blockTimes[index];
            blockTimes[index] = seconds;
            sum += seconds;
            index = (index + 1) % 10;
        }
    }

    public double getAverage() {
        // Dividing by count rather than ten keeps early averages right: three adds of 10, 20 and
        // 30 give 20. With no data it returns 0.
        return count == 0 ? 0 : (double) sum / count;
    }
}
