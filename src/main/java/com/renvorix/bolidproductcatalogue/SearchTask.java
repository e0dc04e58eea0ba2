/*
 * Runs a FAQ search on a background thread. It loads the questions for the activity's current
 * question ids, keeps each one whose lowercased subject and answer contain every stem, and
 * collects them into the shared matches list. It then posts the list back to the UI thread, which
 * reads it only after the loop has finished.
 */
package com.renvorix.bolidproductcatalogue;

import java.util.ArrayList;
import java.util.List;

class SearchTask implements Runnable {
    final FAQActivity                          activity;
    final ArrayList<FaqStore.FaqQuestion>      matches;
    final ArrayList<String>                    stems;

    SearchTask(FAQActivity                     activity,
               ArrayList<FaqStore.FaqQuestion> matches,
               ArrayList<String>               stems)
    {
        this.activity = activity;
        this.matches  = matches;
        this.stems    = stems;
    }

    @Override
    public void run() {
        List<FaqStore.FaqQuestion> questions = FaqStore.getQuestions(activity.questionIds);
        // When no question list comes back, the still-empty matches list is shown, so the screen
        // still switches to results mode.
        if (questions == null) {
            activity.runOnUiThread(new ShowNoResultsRunnable(this));
            return;
        }
        for (FaqStore.FaqQuestion question : questions) {
            // Subject and answer are joined without a separator, so a stem can also match across
            // their boundary.
            String bodyStr = question.getSubject() + question.getAnswer();
            bodyStr = bodyStr.toLowerCase();
            boolean match = true;
            for (String stem : stems) {
                if (!bodyStr.contains(stem)){
                    match = false;
                    break;
                }
            }
            if (match){
                matches.add(question);
            }
        }
        activity.runOnUiThread(new ShowResultsRunnable(this));
    }
}
