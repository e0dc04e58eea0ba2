/*
 * A screen for choosing which update categories to download. onCreate takes update info from saved
 * state, the launching intent or a fresh load, and builds one tab per category set.
 * filterCategories picks the categories of the selected set into visibleCategories, and
 * populateList gives the current tab's list a new CategoryAdapter over them. Edits by click,
 * select-all and select-none are recorded in changes, a sparse map from category id to boolean.
 * isChecked and isPartial derive each row's checkbox state from that map and the category's own
 * flag. Each edit and each resume starts a background thread that sums file sizes and posts the
 * totals to the views. Back and home go through confirmExit, which may save the choice and start
 * the update.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import app.http.ParcelableBooleanArray;

import java.io.IOException;
import java.util.List;

/**
 * Acts as the adapter's CategoryListener, so the rows ask this activity for their checkbox state
 * and report clicks to it.
 */
public class PartialLoadingActivity extends androidx.appcompat.app.AppCompatActivity implements CategoryAdapter.CategoryListener {
    TabHost tabHost;
    TextView selectedSizeView, totalSizeView;
    ProgressBar progressBar;
    SizeBarView sizeBar;
    View contentView;
    int currentTabId;
    /**
     * categories holds every category by id; visibleCategories holds only those of the current set
     * and is rebuilt by each filterCategories call.
     */
    SparseArray<SelfUpdateInfo.UpdateCategory> categories, visibleCategories;
    /**
     * Keyed by category id. It survives recreation through the HAS_CHANGES key, and a non-empty
     * map makes confirmExit show its dialog.
     */
    private ParcelableBooleanArray changes;
    SelfUpdateInfo updateInfo;
    /**
     * Becomes true from saved state or the intent extra, and always on the first run. It hides the
     * start-update button and changes what isChecked and isPartial return.
     */
    boolean updateDisabled = false;
    /**
     * The size calculation currently running. It is interrupted and replaced by each
     * recalculateSizes call, and the thread clears it when it posts its result.
     */
    private Thread calculationThread = null;
    SelfUpdateInfo.UpdateCategorySet[] categorySets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partial_loading);
        currentTabId = 0;
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        selectedSizeView = findViewById(R.id.selected_size);
        totalSizeView = findViewById(R.id.total_size);
        progressBar = findViewById(R.id.partial_loading_progress);
        sizeBar = findViewById(R.id.size_bar);
        contentView = findViewById(R.id.content);
        final LayoutInflater inflater = getLayoutInflater();
        // The saved tab is restored only together with UPDATE_INFO; otherwise it stays 0.
        if(savedInstanceState != null) {
            updateDisabled = savedInstanceState.getBoolean("DISABLE_UPDATE", false);
            if(savedInstanceState.containsKey("UPDATE_INFO")) {
                currentTabId = savedInstanceState.getInt("SAVED_SET");
                updateInfo = savedInstanceState.getParcelable("UPDATE_INFO");
            }
        }
        Intent intent = getIntent();
        Bundle extra = (intent != null) ? intent.getExtras() : null;
        // When the intent has extras, their DISABLE_UPDATE value replaces the saved one, with
        // false when the key is absent.
        if (extra != null)
            updateDisabled = extra.getBoolean("DISABLE_UPDATE", false);
        updateDisabled = updateDisabled || Catalogueapp.isFirstRun();
        // Saved update info takes precedence over the one passed in the intent.
        if (updateInfo == null && extra != null)
            updateInfo = extra.getParcelable("UPDATE_INFO");
        //Инициализация объекта информации об обновлении
        if (updateInfo == null) {
            // A fresh load reads the info, the categories and the sets. An IOException ends the
            // activity with a RuntimeException.
            try {
                updateInfo = new SelfUpdateInfo(this);
                categories = SelfUpdateInfo.UpdateCategory.loadCategories(this);
                List<SelfUpdateInfo.UpdateCategorySet> sets = SelfUpdateInfo.UpdateCategorySet.loadSets(this);
                categorySets = new SelfUpdateInfo.UpdateCategorySet[sets.size()];
                for (int i=0; i<categorySets.length; i++)
                    categorySets [i] = sets.get(i);
            } catch (IOException e) {
                throw new RuntimeException("Не удалось получить информацию об обновлении.", e);
            }
        }
        else {
            // With existing info, a failed reload of the stored categories is ignored and the
            // info's own categories are used as they are.
            SparseArray<SelfUpdateInfo.UpdateCategory> loadedCategories = null;
            try {
                loadedCategories = SelfUpdateInfo.UpdateCategory.loadCategories(this);
            } catch (IOException e) {
            }
            if (loadedCategories != null)
                updateInfo.applyCategories(loadedCategories);
            categories = updateInfo.getCategories();
            categorySets = updateInfo.getCategorySets();
        }
        //Заполнение полей страницы данными
        filterCategories(currentTabId);
        if (savedInstanceState != null && savedInstanceState.containsKey("HAS_CHANGES"))
            changes = savedInstanceState.getParcelable("HAS_CHANGES");
        else
            changes = new ParcelableBooleanArray();

        //Обработчик нажатия кнопки выбора всех
        findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabHost == null)
                    return;
                // Select-all, for each visible category: a record of false is removed, and an
                // unrecorded unchecked category is recorded as true. The category's own flag is
                // not changed here.
                for (int i = 0; i < visibleCategories.size(); ++i) {
                    SelfUpdateInfo.UpdateCategory category = visibleCategories.valueAt(i);
                    int index = changes.indexOfKey(category.id);
                    if (index >= 0) {
                        if (!changes.valueAt(index)) changes.delete(category.id);
                    } else {
                        if (!category.isChecked()) changes.put(category.id, true);
                    }
                }
                updateSelectionFlags();
                View view = tabHost.getCurrentView();
                if (view != null) {
                    ListView list = view.findViewById(R.id.list);
                    ((CategoryAdapter) list.getAdapter()).setAllChecked(true);
                    // Recalculates sizes, then gives the list a new adapter so every row reads
                    // isChecked and isPartial again.
                    recalculateSizes();
                    populateList(visibleCategories);
                }
            }
        });

        //Обработчик нажатия кнопки отмены выбора всех
        findViewById(R.id.select_none).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabHost == null)
                    return;
                // Mirror of select-all: a record of true is removed, and an unrecorded checked
                // category is recorded as false.
                for (int i = 0; i < visibleCategories.size(); ++i) {
                    SelfUpdateInfo.UpdateCategory category = visibleCategories.valueAt(i);
                    if (category != null) {
                        int index = changes.indexOfKey(category.id);
                        if (index >= 0) {
                            if (changes.valueAt(index)) changes.delete(category.id);
                        } else {
                            if (category.isChecked()) changes.put(category.id, false);
                        }
                    }
                }
                updateSelectionFlags();
                View view = tabHost.getCurrentView();
                if (view != null) {
                    ListView list = view.findViewById(R.id.list);
                    ((CategoryAdapter) list.getAdapter()).setAllChecked(false);
                    recalculateSizes();
                    populateList(visibleCategories);
                }
            }
        });


        //инициализация и настройка TabHost - переключателя категорий
        tabHost = findViewById(R.id.tab_host);
        // setup must run before tabs are added to a TabHost found by id.
        tabHost.setup();
        tabHost.clearAllTabs();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // Tab tags are set ids written with String.valueOf, so parsing them back yields
                // the set to filter.
                filterCategories(Integer.valueOf(s));
                populateList(visibleCategories);
            }
        });

        // One tab per category set. Each tab's content is inflated from the same layout, so each
        // tab has its own list view.
        for (SelfUpdateInfo.UpdateCategorySet categorySet : categorySets) {
            //контейнер содержимого вкладок
            final ViewGroup tabContent = tabHost.getTabContentView();
            //добавить вкладку в TabHost
            TabHost.TabSpec spec = tabHost.newTabSpec(String.valueOf(categorySet.id)).setIndicator(categorySet.name)
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                            return inflater.inflate(R.layout.partial_loading_category_layout, tabContent, false);
                        }
                    });
            tabHost.addTab(spec);
        }
        populateList(visibleCategories);
    }

    //реализация события выбора опции панели управления
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes through the same confirmation as the back button.
        if (item.getItemId() == android.R.id.home) {
            confirmExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //слушатель, событие - нажатие кнопки "назад" на смартфоне
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    //событие, вызываемое операционной системой при выполнении приложения (начало)
    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first display after onCreate, so the sizes appear without any user
        // action.
        recalculateSizes();
    }

    //событие, вызываемое операционной системой при выполнении приложения (сохранение состояния атрибутов объекта)
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys are the ones onCreate reads back.
        savedInstanceState.putParcelable("UPDATE_INFO", updateInfo);
        savedInstanceState.putInt("SAVED_SET", currentTabId);
        savedInstanceState.putBoolean("DISABLE_UPDATE", updateDisabled);
        savedInstanceState.putParcelable("HAS_CHANGES", changes);
        super.onSaveInstanceState(savedInstanceState);
    }

    //сохранение выбора категорий и запуск обновления
    private void startUpdate() {
        // A failure to save is only printed, and the update is launched anyway.
        try {
            SelfUpdateInfo.UpdateCategory.saveCategories(categories, this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Hands over to WaitingActivity with restart, update and check all requested. This screen
        // then closes with RESULT_OK.
        Intent intent = new Intent(this, WaitingActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("NEED_RESTART", true);
        extras.putBoolean("NEED_UPDATE", true);
        extras.putBoolean("NEED_CHECK", true);
        intent.putExtras(extras);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    //процедура для запроса подтверждения на совершение действий
    private void confirmExit() {
        // The dialog appears only when there are recorded changes; otherwise the screen closes
        // with RESULT_OK. Start-update is offered only when updates are enabled. Remind-later
        // marks the update unfinished and saves the categories, while go-back closes with
        // RESULT_CANCELED without saving.
        if (updateInfo != null && changes.size() > 0) {
            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
            dialog.setTitle(R.string.updating);
            dialog.setMessage(R.string.update_not_finished);
            if (!updateDisabled)
                dialog.setPositiveButton(R.string.start_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startUpdate();
                    }
                });
            dialog.setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Catalogueapp.setUpdateUnfinished(null, true);
                        SelfUpdateInfo.UpdateCategory.saveCategories(categories, PartialLoadingActivity.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    setResult(RESULT_OK);
                    finish();
                }
            });
            dialog.setNegativeButton(R.string.go_back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            dialog.create().show();
        }
        else {
            setResult(RESULT_OK);
            finish();
        }
    }

    //заполнение списка текущей вкладки
    private void populateList(SparseArray<SelfUpdateInfo.UpdateCategory> categories) {
        // Does nothing if the tab host, the current tab view or its list is missing. Otherwise a
        // new adapter replaces the previous one.
        if (tabHost == null)
            return;
        final View tabView = tabHost.getCurrentView();
        if (tabView == null)
            return;
        final ListView list = tabView.findViewById(R.id.list);
        if (list == null)
            return;
        final CategoryAdapter adapter = new CategoryAdapter(this, categories, this);
        list.setAdapter(adapter);
    }


    //отбор категорий, относящихся к выбранной вкладке
    private void filterCategories(int sourceSet) {
        // Categories whose set equals the given id are copied in their existing order.
        currentTabId = sourceSet;
        visibleCategories = new SparseArray<>(categories.size());
        for (int i = 0; i < categories.size(); ++i) {
            SelfUpdateInfo.UpdateCategory c = categories.valueAt(i);
            if (currentTabId == c.getSet())
                visibleCategories.append(c.id, c);
        }
    }

    //определение наличия отмеченных и снятых изменений (результат не используется)
    private void updateSelectionFlags(){
        boolean hasChecked = false, hasUnchecked = false;
        // Stops as soon as both a true and a false record have been seen.
        for (int i = 0; i < changes.size() && (!hasChecked || !hasUnchecked); ++i){
            if (changes.valueAt(i))
                hasChecked = true;
            else
                hasUnchecked = true;
        }
    }

    //процедура для запуска вычисления размеров загружаемых файлов
    private void recalculateSizes() {
        // The handler runs posted work on the main thread, where the views are touched.
        final Handler handler = new Handler(getMainLooper());
        // An interrupted thread returns at its next per-file check.
        synchronized (this) {
            if (calculationThread != null)
                calculationThread.interrupt();
        }
        calculationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Shows the spinner and hides the content until the result is posted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (PartialLoadingActivity.this) {
                            progressBar.setVisibility(View.VISIBLE);
                            contentView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                final long totalSize, selectedSize, freeSize;
                long tSize = 0, sSize = 0, fSize = 0;
                for (SelfUpdateInfo.UpdateFile file: updateInfo.getFiles()) {
                    if (Thread.currentThread().isInterrupted())
                        return;
                    // A file counts toward the selected size when isAllCategoriesChecked returns
                    // true; every file counts toward the total.
                    if (file.isAllCategoriesChecked(categories, categorySets.length))
                        sSize += file.size;
                    tSize += file.size;
                    if (file.existsLocally())
                        fSize += file.size;
                }
                totalSize = tSize;
                selectedSize = sSize;
                // Free space adds the size of files already present locally to the bytes available
                // in the files directory.
                freeSize = fSize + Catalogueapp.getAvailableBytes(Catalogueapp.getFilesDirectory());
                // Non-breaking spaces keep each number on the same line as its unit.
                final String totalString = Formatter.formatFileSize(PartialLoadingActivity.this, totalSize).replace(' ','\u00A0');
                final String selectedSizeString = Formatter.formatFileSize(PartialLoadingActivity.this, selectedSize).replace(' ','\u00A0');
                final String selectedSizeStringValue = String.format(getResources().getString(R.string.selected_size), selectedSizeString, totalString);
                final String freeSizeString = Formatter.formatFileSize(PartialLoadingActivity.this, freeSize).replace(' ','\u00A0');
                final String freeSizeStringValue = String.format(getResources().getString(R.string.total_size), freeSizeString);
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        synchronized (PartialLoadingActivity.this) {
                            calculationThread = null;
                            progressBar.setVisibility(View.INVISIBLE);
                            contentView.setVisibility(View.VISIBLE);
                            selectedSizeView.setText(selectedSizeStringValue);
                            totalSizeView.setText(freeSizeStringValue);
                            // The bar works in KiB. For 10 MiB in total with 4 MiB selected, the
                            // segments are 4096 and 6144.
                            sizeBar.setMaxValue((int)(freeSize / 1024));
                            sizeBar.setSizes(new int[]{(int) (selectedSize / 1024), (int) ((totalSize - selectedSize) / 1024)});
                        }
                    }
                });
            }
        });
        calculationThread.setName("Calculation Thread");
        calculationThread.setPriority(Thread.NORM_PRIORITY - 1);
        calculationThread.start();
    }


    //позволяет определить, а заполнен ли чекбокс изменения данной категории
    @Override
    public boolean isChecked(SelfUpdateInfo.UpdateCategory category) {
        // XOR of the recorded id and the category's own flag. A checked category with a record
        // gives false, and one without a record gives true. The result is always false while
        // updates are disabled.
        if (!updateDisabled) {
            int index = changes.indexOfKey(category.id);
            return ((index >= 0) ^ (category.isChecked()));
        } else
            return false;
    }

    //заполнен ли чекбокс частичного обновления
    @Override
    public boolean isPartial(SelfUpdateInfo.UpdateCategory category) {
        // While updates are enabled, a row is partial exactly when its id is recorded. While
        // disabled, the category's own flag decides.
        int index = changes.indexOfKey(category.id);
        if (!updateDisabled)
            return index >= 0;
        else
            return category.isChecked();
    }

    //событие - нажатие на чекбокс
    @Override
    public void onCategoryClick(SelfUpdateInfo.UpdateCategory category, CategoryAdapter adapter, boolean checked, boolean partial, ImageView icon) {
        // The flag is flipped first, so the value put at the next step is the state before this
        // click. A second click removes the record, so an id stays recorded only after an odd
        // number of clicks.
        category.setChecked(!category.isChecked()); //true/false, false/true
        if (changes.indexOfKey(category.id) >= 0) {
            changes.delete(category.id);
            adapter.animateIcon(category, checked, isPartial(category), icon);
        }
        else {
            changes.put(category.id, !category.isChecked());
            adapter.animateIcon(category, checked, isPartial(category), icon);
        }
        updateSelectionFlags();
        recalculateSizes();
    }

}
