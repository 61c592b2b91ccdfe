package org.zaldeno.evillage.comp;

/**
 * Receives a changed streak item from UserTimeStreakCell.
 */
public interface TimeStreakListener {
    void onStreakItemChanged(UserTimeStreakCell.DayStreak item);
}
