/*
 * Wraps a list of PrintResult objects as a single bean.
 */
package com.selmelor.Model;

import java.util.ArrayList;

public class ResultReport {
    /**
     * Starts empty, so a fresh instance returns a usable list; the constructor, setter and getter
     * share the list reference without copying it.
     */
    ArrayList<PrintResult> printResultsList = new ArrayList<>();

    public ResultReport(){

    }

    public ResultReport(ArrayList<PrintResult> printResultsList) {
        this.printResultsList = printResultsList;
    }

    public ArrayList<PrintResult> getPrintResultsList() {
        return printResultsList;
    }

    public void setPrintResultsList(ArrayList<PrintResult> printResultsList) {
        this.printResultsList = printResultsList;
    }
}
