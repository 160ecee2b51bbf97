/*
 * Holds seven text fields of one stop, with a no-argument constructor and a getter and setter for
 * each, the shape DataSnapshot.getValue mapping needs. The full constructor sets every field at
 * once, and toString decides the label an adapter shows for a stop.
 */
package com.selmelor.Model;

/**
 * A stop on a bus route. Times and fare are kept as text.
 */
public class BusStop {
    private String routeId;
    private String stopId;
    private String stopName;
    private String stopDesc;
    private String morningTime;
    private String eveningTime;
    private String busFare;

    public BusStop() {

    }

    /**
     * Seven string parameters in field order, so swapped arguments, such as the morning and
     * evening times, compile without error.
     */
    public BusStop(String routeId, String stopId, String stopName, String stopDesc, String morningTime, String eveningTime, String busFare) {
        this.routeId = routeId;
        this.stopId = stopId;
        this.stopName = stopName;
        this.stopDesc = stopDesc;
        this.morningTime = morningTime;
        this.eveningTime = eveningTime;
        this.busFare = busFare;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public String getStopDesc() {
        return stopDesc;
    }

    public void setStopDesc(String stopDesc) {
        this.stopDesc = stopDesc;
    }

    public String getMorningTime() {
        return morningTime;
    }

    public void setMorningTime(String morningTime) {
        this.morningTime = morningTime;
    }

    public String getEveningTime() {
        return eveningTime;
    }

    public void setEveningTime(String eveningTime) {
        this.eveningTime = eveningTime;
    }

    public String getBusFare() {
        return busFare;
    }

    public void setBusFare(String busFare) {
        this.busFare = busFare;
    }

    /**
     * Shown by the bus stop auto-complete lists.
     */
    @Override
    public String toString() {
        // Adapters that label items with toString show this name, and a stop without a name
        // returns null.
        return stopName;
    }
}
