/*
 * Holds four text fields of a route, with a no-argument constructor and a getter and setter per
 * field, the shape that Firebase's DataSnapshot.getValue mapping needs.
 */
package com.selmelor.Model;

/**
 * A bus route. routeId is also its node key under Bus_Routes.
 */
public class BusRoute {
    private String routeId;
    private String routeName;
    private String routeDesc;
    private String busInfo;

    public BusRoute() {

    }

    /**
     * Arguments are assigned in declaration order, and all four are strings, so arguments passed
     * in the wrong order still compile.
     */
    public BusRoute(String routeId, String routeName, String routeDesc, String busInfo) {
        this.routeId = routeId;
        this.routeName = routeName;
        this.routeDesc = routeDesc;
        this.busInfo = busInfo;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public String getRouteDesc() {
        return routeDesc;
    }

    public void setRouteDesc(String routeDesc) {
        this.routeDesc = routeDesc;
    }

    public String getBusInfo() {
        return busInfo;
    }

    public void setBusInfo(String busInfo) {
        this.busInfo = busInfo;
    }
}
