/*
 * On the UI thread, passes the search task's still-empty matches list to the activity's result
 * display.
 */
package com.renvorix.bolidproductcatalogue;

class ShowNoResultsRunnable implements Runnable {

    final SearchTask searchTask;

    ShowNoResultsRunnable(SearchTask searchTask){
        this.searchTask = searchTask;
    }

    @Override
    public void run() {
        searchTask.activity.showResults(searchTask.matches);
    }
}
