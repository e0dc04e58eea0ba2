package com.renvorix.bolidproductcatalogue;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import org.tartarus.snowball.ext.russianStemmer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FAQActivity extends DrawerActivity {

    int[]                questionIds = null;
    private SearchView   searchView = null;
    private boolean      inSearch = false;

    void showResults(List<FaqStore.FaqQuestion> foundQuestions)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        QuestionListFragment questionListFragment = (QuestionListFragment)fragmentManager.findFragmentByTag("FAQ_FRAGMENT");
        inSearch = true;
        if (questionListFragment != null){
            questionListFragment.setQuestions(foundQuestions);
        }
    }

    private void handleSearchIntent(Intent intent)
    {
        final String ACTION = Intent.ACTION_SEARCH;
        if (ACTION.equals(intent.getAction())) {
            View currentFocus = FAQActivity.this.getCurrentFocus();
            if (currentFocus != null)
                currentFocus.clearFocus();
            String query = intent.getStringExtra(SearchManager.QUERY);
            FAQActivity.this.setTitle(getString(R.string.result));
            if (query == null)
                return;

            final ArrayList<String> searchStemmedWords = new ArrayList<>();
            final String [] stopWordsArray = {
                "а","будем","будет","будете","будешь",
                "буду","будут","будучи","будь","будьте",
                "бы","был","была","были","было",
                "быть","в","вам","вами","вас",
                "весь","во","вот","все","всё",
                "всего","всей","всем","всём","всеми",
                "всему","всех","всею","всея","всю",
                "вся","вы","да","для","до",
                "его","едим","едят","ее","её",
                "ей","ел","ела","ем","ему",
                "емъ","если","ест","есть","ешь",
                "еще","ещё","ею","же","за",
                "и","из","или","им","ими",
                "имъ","их","к","как","кем",
                "ко","когда","кого","ком","кому",
                "комья","которая","которого","которое","которой",
                "котором","которому","которою","которую","которые",
                "который","которым","которыми","которых","кто",
                "меня","мне","мной","мною","мог",
                "моги","могите","могла","могли","могло",
                "могу","могут","мое","моё","моего",
                "моей","моем","моём","моему","моею",
                "можем","может","можете","можешь","мои",
                "мой","моим","моими","моих","мочь",
                "мою","моя","мы","на","нам","нами",
                "нас","наса","наш","наша","наше",
                "нашего","нашей","нашем","нашему","нашею",
                "наши","нашим","нашими","наших","нашу",
                "не","него","нее","неё","ней",
                "нем","нём","нему","нет","нею",
                "ним","ними","них","но","о",
                "об","один","одна","одни","одним",
                "одними","одних","одно","одного","одной",
                "одном","одному","одною","одну","он",
                "она","оне","они","оно","от",
                "по","при","с","сам","сама",
                "сами","самим","самими","самих","само",
                "самого","самом","самому","саму","свое",
                "своё","своего","своей","своем","своём",
                "своему","своею","свои","свой","своим",
                "своими","своих","свою","своя","себе",
                "себя","собой","собою","та","так",
                "такая","такие","таким","такими","таких",
                "такого","такое","такой","таком","такому",
                "такою","такую","те","тебе","тебя",
                "тем","теми","тех","то","тобой",
                "тобою","того","той","только","том",
                "томах","тому","тот","тою","ту",
                "ты","у","уже","чего","чем",
                "чём","чему","что","чтобы","эта",
                "эти","этим","этими","этих","это",
                "этого","этой","этом","этому","этот",
                "этою","эту","я"
            };
            final Set<String> stopWords = new HashSet<>(Arrays.asList(stopWordsArray));
            searchStemmedWords.clear();
            // split the query on whitespace, ';' and ',' and stem every word that is not a stop word
            String [] queryWords = query.split("[\\u0009\\u000A\\u000B\\u000C\\u000D\\u0020\\u0085\\u00A0\\u1680\\u180E\\u2000\\u2001\\u2002\\u2003\\u2004\\u2005\\u2006\\u2007\\u2008\\u2009\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000;,]+");
            russianStemmer stemmer = new russianStemmer();
            for (String word : queryWords) {
                String lowercaseWord = word.toLowerCase();
                if (!stopWords.contains(lowercaseWord)) {
                    stemmer.setCurrent(lowercaseWord);
                    stemmer.stem();
                    lowercaseWord = stemmer.getCurrent();
                    searchStemmedWords.add(lowercaseWord);
                }
            }
            if (searchStemmedWords.size() > 0){
                final ArrayList<FaqStore.FaqQuestion> foundQuestions = new ArrayList<>();
                Runnable searchingTask = new SearchTask(this,
                                                        foundQuestions,
                                                        searchStemmedWords);
                Thread searchingTaskThread = new Thread(searchingTask);
                searchingTaskThread.setPriority(Thread.NORM_PRIORITY - 1); // run below normal priority
                searchingTaskThread.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        QuestionListFragment questionListFragment = (QuestionListFragment)fragmentManager.findFragmentByTag("FAQ_FRAGMENT");
        if (inSearch && questionListFragment != null){
            FAQActivity.this.setTitle(R.string.faq);
            inSearch = false;
            questionListFragment.setQuestionIds(questionIds);
        }
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            inSearch = savedInstanceState.getBoolean("IN_SEARCH", false);

        // read arguments
        if (savedInstanceState != null && savedInstanceState.containsKey("QUESTION_TIDS"))
            questionIds = savedInstanceState.getIntArray("QUESTION_TIDS");
        else
            questionIds = this.getIntent().getExtras().getIntArray("QUESTION_TIDS");

        setContentView(R.layout.activity_faq);

        FragmentManager fragmentManager = getSupportFragmentManager();

        QuestionListFragment questionListFragment = (QuestionListFragment)fragmentManager.findFragmentByTag("FAQ_FRAGMENT");
        if (questionListFragment == null) {
            // add the fragment
            questionListFragment = QuestionListFragment.newInstance(questionIds);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container,
                                  questionListFragment,
                                  "FAQ_FRAGMENT");
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_faq, menu);
        SearchManager searchManager =
                (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItemSearch = menu.findItem(R.id.search);
        searchView = (SearchView) menuItemSearch.getActionView();

        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        searchView.setSearchableInfo(searchableInfo);
        searchView.setIconifiedByDefault(true);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setTitle(R.string.faq);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        searchView.setQuery("", false);
        searchView.setIconified(true);
        searchView.setIconifiedByDefault(true);
        handleSearchIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home && inSearch) {
            onBackPressed();
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the question ids and the search state
        outState.putIntArray("QUESTION_TIDS", questionIds);
        outState.putBoolean("IN_SEARCH", inSearch);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }
}
