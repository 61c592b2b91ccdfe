/*
 * Pairs a value with its creation time so callers can check whether it is younger than a given
 * age.
 */
package org.zaldeno.evillage;

public class TimedHolder {
    Object value;
    long createdAt;
    public TimedHolder(Object value){
        this.value = value;
        createdAt = System.currentTimeMillis();
    }
    public boolean isFresh(long duration){
        return System.currentTimeMillis() - createdAt < duration;
    }
}
