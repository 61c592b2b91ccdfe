package org.zaldeno.evillage.comp;

/**
 * Receives a tap on a frozen day cell of UserTimeStreakCell.
 */
public interface TimeStreakListener {
    void onFrozenDayClicked(UserTimeStreakCell.DayStreak item);
}
