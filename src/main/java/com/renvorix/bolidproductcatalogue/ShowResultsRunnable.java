/*
 * On the UI thread, passes the completed matches list to the activity, which shows it as results.
 */
package com.renvorix.bolidproductcatalogue;

class ShowResultsRunnable implements Runnable
{
    final SearchTask searchTask;

    ShowResultsRunnable(SearchTask searchTask){
        this.searchTask = searchTask;
    }

    @Override
    public void run() {
        searchTask.activity.showResults(searchTask.matches);
    }
}
