/*
 * Buckets signed millisecond readings into 500 ms steps. Each reading counts toward its own bucket
 * and toward GROUP_WIDTH_IN_500ms neighbours on each side, so analyze picks the value that most
 * readings lie near and returns it negated.
 */
package anne.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataGrouping {
    public ArrayList<Integer> data_points = new ArrayList<>();
    public Map<Integer, Integer> frequencyMap = new HashMap<>();
    public Map<Integer, Integer> gMap = new HashMap<>();
    /**
     * Number of neighbour buckets counted on each side; it stays 2 unless the constructor sets it.
     */
    public int GROUP_WIDTH_IN_500ms = 2;
    public DataGrouping(int group_width){
        this.GROUP_WIDTH_IN_500ms =  group_width;
    }
    public DataGrouping(){

    }

    /**
     * Readings within 200 ms of zero are dropped without being stored. ms/500 is integer division,
     * so the value is cut toward zero before rounding: 1240 and 1499 both land on 1000, and -700
     * lands on -500.
     */
    public void addDP(int ms){
        // Filter out signals that are too close to 0
        if (Math.abs(ms) < 200){
            return;
        }
        // group every 500 ms
        int nearest500 = Math.round(ms/500) * 500;

        // count how many readings fit to a given group
        data_points.add(nearest500);
        frequencyMap.put(nearest500, frequencyMap.getOrDefault(nearest500, 0) + 1);
        // With a width of 2, a reading in bucket 1000 also adds one each to 0, 500, 1500 and 2000.
        for (int g = 1; g <= this.GROUP_WIDTH_IN_500ms; g++){
            // also count the neighbouring groups
            frequencyMap.put(nearest500 + (g) * 500, frequencyMap.getOrDefault(nearest500 + (g) * 500, 0) + 1);
            frequencyMap.put(nearest500 - (g) * 500, frequencyMap.getOrDefault(nearest500 - (g) * 500, 0) + 1);
        }
    }
    /**
     * Works the same as the int overload; the long from Math.round is narrowed to int.
     */
    public void addDP(long ms){
        // Filter out signals that are too close to 0
        if (Math.abs(ms) < 200){
            return;
        }
        // group every 500 ms
        int nearest500 = Math.round(ms/500) * 500;

        // count how many readings fit to a given group
        data_points.add(nearest500);
        frequencyMap.put(nearest500, frequencyMap.getOrDefault(nearest500, 0) + 1);
        for (int g = 1; g <= this.GROUP_WIDTH_IN_500ms; g++){
            // also count the neighbouring groups
            frequencyMap.put(nearest500 + (g) * 500, frequencyMap.getOrDefault(nearest500 + (g) * 500, 0) + 1);
            frequencyMap.put(nearest500 - (g) * 500, frequencyMap.getOrDefault(nearest500 - (g) * 500, 0) + 1);
        }
    }
    public int analyze(){
        int most_hits = 0;
        int val_of_most_hits = 0;
        for (Map.Entry<Integer, Integer> entry : frequencyMap.entrySet()) {
            // The strict greater-than keeps the first entry reached on a tie, in HashMap order; an
            // empty map returns 0.
            if (entry.getValue() > most_hits){
                val_of_most_hits = entry.getKey();
                most_hits = entry.getValue();
            }
        }
        // Example: if bucket 1500 has the most hits, the method returns -1500.
        return val_of_most_hits * -1;
    }
}
