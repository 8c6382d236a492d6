/*
 * Every recorded ping goes into history. The summary methods read only history and fall back to
 * the latest ping while it is empty. Equality and hashing use url alone, so a list or set treats
 * two items with the same url as one.
 */
package com.obrazo.ping.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The live state of one game server: its latest ping in ms (999 when it gave no reply) and the
 * history of its pings. Two items are the same server when their url is.
 */
public class ServerDetailItem {
    public static final int UNREACHABLE = 999;

    public String name;
    public String game;
    public String description;
    public String url;
    public String location;
    /**
     * Starts at the no-reply value, so a new item reads as unreachable until its first ping.
     */
    public int ping = UNREACHABLE;
    public List<Integer> history = new ArrayList<>();

    public ServerDetailItem(String name, String game, String description, String url, String location) {
        this.name = name;
        this.game = game;
        this.description = description;
        this.url = url;
        this.location = location;
    }

    /**
     * Records a ping; a time of 0 or less means no reply and is kept as 999.
     */
    public void addNewPing(int value) {
        // Example: -1 and 0 both store 999, and that 999 then counts in the average and the
        // maximum.
        ping = value > 0 ? value : UNREACHABLE;
        history.add(ping);
    }

    public int getAve() {
        if (history.isEmpty()) return ping;
        long sum = 0;
        for (int value : history) sum += value;
        // The long sum cannot overflow on long histories. Example: 40, 60 and 999 sum to 1099, and
        // 1099/3 is 366.33, which rounds to 366.
        return Math.round((float) sum / history.size());
    }

    public int getMin() {
        // MAX_VALUE is only a seed: any history value replaces it, so it is never returned.
        int min = history.isEmpty() ? ping : Integer.MAX_VALUE;
        for (int value : history) min = Math.min(min, value);
        return min;
    }

    public int getMax() {
        int max = history.isEmpty() ? ping : Integer.MIN_VALUE;
        for (int value : history) max = Math.max(max, value);
        return max;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ServerDetailItem)) return false;
        String otherUrl = ((ServerDetailItem) other).url;
        return url == null ? otherUrl == null : url.equals(otherUrl);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
