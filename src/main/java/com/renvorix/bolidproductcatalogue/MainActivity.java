/*
 * Shows the product catalogue as a list and a product detail, either swapped in one shared
 * container or side by side in two panes, and rearranges the search bar above them. tabletMode
 * holds one of four layout modes; onCreate sets it from saved state or the current selection, and
 * selectMode, onResult and onBackPressed change it. Most changes call applyPaneLayout to rebuild
 * the search bar constraints, may commit a fragment, and end with applyLayoutMode, which runs
 * pending transactions and sets pane visibility and the drawer indicator. CatalogueState supplies
 * the current product and catalogue these steps read.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

public class MainActivity extends DrawerActivity implements ResultCallback {
	/// Layout modes
	/**
	 * Only a list pane is shown (full-width)
	 */
	private static final int SINGLE_PANE = 1;
	/**
	 *  List and detail pane are shown
	 */
	private static final int MULTI_PANE = 2;
	/**
	 * Only the product detail is shown, chosen with the mode buttons
	 */
	private static final int SINGLE_PRODUCT_SEARCH = 3;
	/**
	 * Only the product detail is shown, after a result was picked on a screen without two panes
	 */
	private static final int SINGLE_PRODUCT_DIRECT = 4;

	/**
	 * Current layout mode, one of the four constants above; saved under "TABLET_MODE" and read
	 * back in onCreate.
	 */
	private int tabletMode;

	private void applyLayoutMode(boolean animate) {
		// Running pending transactions first lets findFragmentByTag see fragments committed just
		// before this call, such as the list from showListFragment.
		getSupportFragmentManager().executePendingTransactions();
		FrameLayout infoPane = findViewById(R.id.fragment_container_info);
		FrameLayout listPane = findViewById(R.id.fragment_container_list);
		View info = findViewById(R.id.fragment_container);
		Fragment infoFrag = getSupportFragmentManager().findFragmentByTag("TAG_INFO");
		LinearLayout paneLayout = findViewById(R.id.paneLayout);
		androidx.transition.TransitionManager.beginDelayedTransition(paneLayout, androidx.transition.TransitionInflater.from(this).inflateTransition(R.transition.animate_search_text_bar));
		// With the single container there are no panes to show or hide, so only the drawer
		// indicator is set: the toggle is synced when no detail fragment exists and this is the
		// task root.
		if (info != null) {
			if (infoFrag == null && isTaskRoot()) {
				syncDrawerToggle(true);
			} else {
				refreshDrawerIndicator();
			}
			return;
		}
		int localTabletMode = this.tabletMode;
		// Without a detail fragment every mode is laid out as SINGLE_PANE, while tabletMode itself
		// keeps its value.
		if ((tabletMode == MULTI_PANE || tabletMode == SINGLE_PRODUCT_SEARCH || tabletMode == SINGLE_PRODUCT_DIRECT) && infoFrag == null) {
			localTabletMode = SINGLE_PANE;
		}
		switch (localTabletMode) {
			case MULTI_PANE:
				// Only reached with a current product, so the buttons are made visible here;
				// without one they keep their visibility.
				if (CatalogueState.resolveCurrent() != null) {
					findViewById(R.id.buttonsContainer).setVisibility(CatalogueState.resolveCurrent() != null ? View.VISIBLE : View.GONE);
				}
				if (infoPane != null) {
					infoPane.setVisibility(View.VISIBLE);
					if (infoPane.getChildAt(0) != null) {
						infoPane.getChildAt(0).setVisibility(View.VISIBLE);
					}
				}
				if (listPane != null) {
					listPane.setVisibility(View.VISIBLE);
					if (listPane.getChildAt(0) != null) {
						listPane.getChildAt(0).setVisibility(View.VISIBLE);
					}
					// getDimension already returns pixels and the cast truncates; weight 0 keeps
					// the list at that fixed width.
					float dip = getResources().getDimension(R.dimen.list_pane_width);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)dip, LinearLayout.LayoutParams.MATCH_PARENT, 0);
					listPane.setLayoutParams(params);
				}
				if (animate) {
					updateDrawerIndicator();
				} else {
					refreshDrawerIndicator();
				}
				break;
			case SINGLE_PRODUCT_DIRECT:
			case SINGLE_PRODUCT_SEARCH:
				if (infoPane != null) {
					infoPane.setVisibility(View.VISIBLE);
					if (infoPane.getChildAt(0) != null) {
						infoPane.getChildAt(0).setVisibility(View.VISIBLE);
					}
				}
				if (listPane != null) {
					listPane.setVisibility(View.GONE);
					if (listPane.getChildAt(0) != null) {
						listPane.getChildAt(0).setVisibility(View.GONE);
					}
				}
				refreshDrawerIndicator();
				break;
			case SINGLE_PANE:
				if (infoPane != null) {
					infoPane.setVisibility(View.GONE);
					if (infoPane.getChildAt(0) != null) {
						infoPane.getChildAt(0).setVisibility(View.GONE);
					}
				}
				if (listPane != null) {
					listPane.setVisibility(View.VISIBLE);
					if (listPane.getChildAt(0) != null) {
						listPane.getChildAt(0).setVisibility(View.VISIBLE);
					}
					// Full width with weight 1 lets the list take the whole row while the detail
					// pane is gone.
					listPane.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
				}
				if (animate) {
					updateDrawerIndicator();
				} else {
					refreshDrawerIndicator();
				}
				break;
			default: break;
		}
	}

	private void selectMode(int mode) {
		// Buttons, search bar and tabletMode change only while a product is selected, but
		// applyLayoutMode below runs in every case. Both product modes lay out the bar as
		// SINGLE_PRODUCT_SEARCH, yet tabletMode stores the mode passed in, and an unknown mode is
		// handled like MULTI_PANE in the switch while still being stored as given.
		if (CatalogueState.resolveCurrent() != null) {
			ImageButton listButton = findViewById(R.id.grid);
			ImageButton productButton = findViewById(R.id.category);
			ImageButton listAndProductButton = findViewById(R.id.job);

			switch (mode) {
				case SINGLE_PANE:
					listButton.setActivated(true);
					productButton.setActivated(false);
					listAndProductButton.setActivated(false);
					// twoPanes is passed as true, so with a selected product SINGLE_PANE keeps the
					// buttons container visible beside the search field.
					applyPaneLayout(true, SINGLE_PANE, true);
					break;
				case MULTI_PANE:
				default:
					listButton.setActivated(false);
					productButton.setActivated(false);
					listAndProductButton.setActivated(true);
					applyPaneLayout(true, MULTI_PANE, true);
					break;
				case SINGLE_PRODUCT_SEARCH:
				case SINGLE_PRODUCT_DIRECT:
					listButton.setActivated(false);
					productButton.setActivated(true);
					listAndProductButton.setActivated(false);
					applyPaneLayout(true, SINGLE_PRODUCT_SEARCH, true);
					break;
			}
			tabletMode = mode;
		}
		applyLayoutMode(isTaskRoot());
	}

	/**
	 * True when the layout holds both the info and the list container.
	 */
	private boolean hasTwoPanes(){
		return findViewById(R.id.fragment_container_info) != null && findViewById(R.id.fragment_container_list) != null;
	}


	public void setTitleText(String text) {
		// Writes into the clearButton view when the layout has it, else into the action bar title.
		TextView subtitleView = findViewById(R.id.clearButton);
		if (subtitleView != null) {
			subtitleView.setText(text);
		} else  {
			androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(text);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The activity finishes when neither fragment exists, or when the detail fragment is
		// missing or its isVisible() is false. When both isVisible() hold, SINGLE_PANE finishes.
		// Other modes first let the detail fragment step back through its own history and return
		// to the list in SINGLE_PANE only when it has none. In the remaining cases the mode
		// becomes MULTI_PANE with two panes, or SINGLE_PANE without, and the list is shown.
		ProductDetailFragment infoFrag = (ProductDetailFragment) getSupportFragmentManager().findFragmentByTag("TAG_INFO");
		ProductListFragment listFrag = (ProductListFragment) getSupportFragmentManager().findFragmentByTag("TAG_INDEX");
		if (infoFrag != null || listFrag != null) {
			if (infoFrag != null && infoFrag.isVisible()) {
				if (listFrag != null && listFrag.isVisible()) {
					switch (tabletMode) {
						case SINGLE_PANE:
							finish();
							break;
						case SINGLE_PRODUCT_SEARCH:
						case SINGLE_PRODUCT_DIRECT:
						case MULTI_PANE:
							// goBackInHistory returning true means the detail fragment stepped
							// back on its own; only when it returns false does the screen switch
							// to the list.
							if (infoFrag.goBackInHistory()) {
								//ничего не делаем, все уже сделал infoFrag
							} else {
								// tabletMode is set before applyPaneLayout and applyLayoutMode
								// read it, and showListFragment commits before applyLayoutMode
								// runs the pending transaction.
								tabletMode = SINGLE_PANE;
								showListFragment();
								applyPaneLayout(hasTwoPanes(), SINGLE_PANE, true);
								applyLayoutMode(isTaskRoot());
							}
							break;
						default: break;
					}
				} else if (listFrag != null && !listFrag.isVisible()) {
					// Here the list fragment is still added but not visible, as when its pane was
					// set GONE, so showListFragment commits nothing and applyLayoutMode brings the
					// pane back.
					tabletMode = hasTwoPanes() ? MULTI_PANE : SINGLE_PANE;
					applyPaneLayout(hasTwoPanes(), tabletMode, true);
					showListFragment();
					applyLayoutMode(isTaskRoot());
				} else {
					// Reached when no list fragment exists; showListFragment then creates and
					// commits a new one.
					tabletMode = hasTwoPanes() ? MULTI_PANE : SINGLE_PANE;
					applyPaneLayout(hasTwoPanes(), tabletMode, true);
					showListFragment();
					applyLayoutMode(isTaskRoot());
				}
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// savedInstanceState is still read below for the mode, while fragments are rebuilt from
		// CatalogueState instead of restored.
		super.onCreate(null); // Prevent fragment restoration
		// Also counts as task root when launched with the ACTIVITY_LAUNCHED_FROM_WAITING_ACTIVITY
		// extra; this value is used only by the final applyLayoutMode call.
		boolean isTaskRoot = isTaskRoot() || (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("ACTIVITY_LAUNCHED_FROM_WAITING_ACTIVITY", false));
		if (ProductCatalog.getAll() == null || ProductCatalog.getAll().size() == 0) {
			// The catalogue isn't available yet: hand over to WaitingActivity
			Intent catalogueActivity= new Intent(Intent.ACTION_VIEW);
			catalogueActivity.setClass(getApplication(), WaitingActivity.class);
			startActivity(catalogueActivity);
			finish();
			return;
		}
		setContentView(R.layout.main_view);
		tabletMode = MULTI_PANE;
		View pane = findViewById(R.id.fragment_container);
		// A saved mode wins, except SINGLE_PRODUCT_DIRECT on the two-pane layout: saved 4 with no
		// fragment_container gives 2. Without saved state the two-pane layout gets MULTI_PANE when
		// a product is current, else SINGLE_PANE, and the single container always starts in
		// SINGLE_PANE.
		if (savedInstanceState != null && savedInstanceState.containsKey("TABLET_MODE")) {
			tabletMode = savedInstanceState.getInt("TABLET_MODE", MULTI_PANE);
			if (tabletMode == SINGLE_PRODUCT_DIRECT && pane == null) {
				tabletMode = MULTI_PANE;
			}
		} else if (pane == null) {
			tabletMode = CatalogueState.resolveCurrent() == null ? SINGLE_PANE : MULTI_PANE;
		} else {
			tabletMode = SINGLE_PANE;
		}
		Toolbar toolbar = findViewById(R.id.toolbar_main);
		{
			DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
			ImageButton listButton = findViewById(R.id.grid);
			ImageButton productButton = findViewById(R.id.category);
			ImageButton listAndProductButton = findViewById(R.id.job);
			setSupportActionBar(toolbar);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleClick(view);
				}
			};
			listButton.setOnClickListener(listener);
			productButton.setOnClickListener(listener);
			listAndProductButton.setOnClickListener(listener);
			if (drawerLayout != null) {
				drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close) {
					@Override
					public boolean onOptionsItemSelected(MenuItem item) {
						// Runs the toggle's own handling first; at the task root with the list
						// visible it returns false, otherwise the home button acts as back and
						// returns true.
						super.onOptionsItemSelected(item);
						Fragment frag = MainActivity.this.getSupportFragmentManager().findFragmentByTag("TAG_INDEX");
						if (MainActivity.this.isTaskRoot()) {
							if (frag instanceof ProductListFragment && frag.isVisible()) {
								return false;
							} else {
								MainActivity.this.onBackPressed();
								return true;
							}
						} else {
							MainActivity.this.onBackPressed();
							return true;
						}
					}
				};
				drawerLayout.addDrawerListener(drawerToggle);
			}
			if (pane == null) {
				// The detail is added only when a product and catalogue are current, while the
				// list container, when present, always gets a new list fragment.
				if (findViewById(R.id.fragment_container_info) != null && CatalogueState.resolveCurrent() != null && CatalogueState.getCurrentCatalogue() != null) {
					// If the user was viewing some product details, show them
					ProductDetailFragment detailFragment = ProductDetailFragment.newInstance(CatalogueState.resolveCurrent(), CatalogueState.getCurrentCatalogue().getEntry());
					androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container_info, detailFragment, "TAG_INFO");
					transaction.commit();
				}
				if (findViewById(R.id.fragment_container_list) != null) {
					// Create the index fragment and add it to the activity using a fragment transaction
					ProductListFragment itemListFragment = ProductListFragment.newInstance();
					androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container_list, itemListFragment, "TAG_INDEX");
					transaction.commit();
				}
			} else {
				// Put the index or the info fragment into the single container
				androidx.fragment.app.FragmentTransaction transaction;
				Fragment infoPane = getSupportFragmentManager().findFragmentByTag("TAG_INFO");
				Fragment listPane = getSupportFragmentManager().findFragmentByTag("TAG_INDEX");
				// In SINGLE_PANE the list goes in; otherwise the current product's detail, then an
				// existing detail or list fragment, and last a new list.
				if (tabletMode == SINGLE_PANE) {
					if (listPane == null) {
						listPane = ProductListFragment.newInstance();
					}
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, listPane, "TAG_INDEX");
					transaction.commit();
				} else if (CatalogueState.resolveCurrent() != null && CatalogueState.getCurrentCatalogue() != null) {
					if (infoPane == null) {
						infoPane = ProductDetailFragment.newInstance(CatalogueState.resolveCurrent(), CatalogueState.getCurrentCatalogue().getEntry());
					}
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, infoPane, "TAG_INFO");
					transaction.commit();
				} else if (infoPane != null) {
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, infoPane, "TAG_INFO");
					transaction.commit();
				} else if (listPane != null) {
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, listPane, "TAG_INDEX");
					transaction.commit();
				} else {
					ProductListFragment itemListFragment = ProductListFragment.newInstance();
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, itemListFragment, "TAG_INDEX");
					transaction.commit();
				}
			}
		}
		boolean hasTwoPanes = hasTwoPanes();
		// isDynamic false skips the transition, so the first layout is applied without animation.
		applyPaneLayout(hasTwoPanes, tabletMode, false);
		applyLayoutMode(isTaskRoot);
	}

	private void handleClick(View view) {
		// The three mode buttons share one listener: grid shows the list, category the product,
		// job both.
		switch (view.getId()) {
			case R.id.grid:
				selectMode(SINGLE_PANE);
				break;
			case R.id.category:
				selectMode(SINGLE_PRODUCT_SEARCH);
				break;
			case R.id.job:
				selectMode(MULTI_PANE);
				break;
			default: break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			// -1 marks a missing extra: without ARG_PRODUCT nothing happens, and without ARG_TAG
			// the detail gets a null group. tabletMode, CatalogueState and the pane layout stay as
			// they were.
			int productId = extras.getInt("ARG_PRODUCT", -1);
			if (productId != -1) {
				int tag = extras.getInt("ARG_TAG", -1);
				LabeledItem group;
				if (tag != -1) {
					group = ProductCatalog.getEntry(tag);
				} else {
					group = null;
				}
				showInfoFragment(ProductRepository.getProduct(productId), group);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// When the toggle returns false, as at the task root with the list visible, the
			// superclass gets the item.
			return (this.drawerToggle != null && this.drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		// Fragments are looked up before super.onResume. As && binds tighter than ||, the
		// indicator is refreshed when only the detail exists or this is not the task root, and the
		// toggle is synced otherwise.
		Fragment infoFrag = getSupportFragmentManager().findFragmentByTag("TAG_INFO");
		Fragment listFrag = getSupportFragmentManager().findFragmentByTag("TAG_INDEX");
		super.onResume();
		if (infoFrag != null && listFrag == null || !isTaskRoot()) {
			refreshDrawerIndicator();
		} else {
			syncDrawerToggle(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate even though the fragments themselves are not restored.
		outState.putInt("TABLET_MODE", tabletMode);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Puts the product list fragment into its container
	 */
	public void showListFragment() {
		// Uses the single container when present, else the list container. The existing
		// "TAG_INDEX" fragment is reused, and the replace runs only when its isVisible() and
		// isAdded() are both false.
		int containerId = R.id.fragment_container;
		if (findViewById(R.id.fragment_container) == null) {
			containerId = R.id.fragment_container_list;
		}
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG_INDEX");
		if (fragment == null) {
			fragment = ProductListFragment.newInstance();
		}
		if (!fragment.isVisible() && !fragment.isAdded()) {
			androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(containerId, fragment, "TAG_INDEX");
			transaction.commit();
		}
	}

	/**
	 * Shows the product detail fragment
	 *
	 * @param product product to show
	 */
	public void showInfoFragment(Product product, LabeledItem tag) {
		int containerId = R.id.fragment_container;
		if (findViewById(R.id.fragment_container) == null) {
			containerId = R.id.fragment_container_info;
		}
		// An existing detail fragment is told to show the new product; it is committed only when
		// neither visible nor added, so a shown fragment just updates in place.
		ProductDetailFragment infoFrag = (ProductDetailFragment) getSupportFragmentManager().findFragmentByTag("TAG_INFO");
		if (infoFrag == null) {
			infoFrag = ProductDetailFragment.newInstance(product, tag);
		} else {
			infoFrag.showProduct(product, tag);
		}
		if (!infoFrag.isVisible() && !infoFrag.isAdded()) {
			androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(containerId, infoFrag, "TAG_INFO");
			transaction.commit();
		}
	}

	@Override
	public void onResult(Product result) {
		// The selection is stored first because applyPaneLayout and showInfoFragment read
		// CatalogueState afterwards. With two panes SINGLE_PANE becomes MULTI_PANE and product
		// modes stay; without two panes the mode is always SINGLE_PRODUCT_DIRECT.
		CatalogueState.setCurrent(null, result);
		boolean hasTwoPanes = hasTwoPanes();
		if (hasTwoPanes && tabletMode == SINGLE_PANE) {
			tabletMode = MULTI_PANE;
		}
		if (!hasTwoPanes) {
			tabletMode = SINGLE_PRODUCT_DIRECT;
		}
		applyPaneLayout(hasTwoPanes, tabletMode, true);
		showInfoFragment(result, CatalogueState.getCurrentCatalogue().getEntry());
		applyLayoutMode(isTaskRoot());
	}

	public void setSubtitle(String text) {
		// Writes into the searchEdit view when the layout has it, else into the action bar
		// subtitle.
		TextView textView = findViewById(R.id.searchEdit);
		if (textView != null) {
			textView.setText(text);
		} else  {
			androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setSubtitle(text);
			}
		}
	}

	public void applyPaneLayout(boolean twoPanes, int paneMode, boolean isDynamic) {
		// Without two panes MULTI_PANE is laid out as SINGLE_PANE.
		if (!twoPanes && paneMode == MULTI_PANE) {
			paneMode = SINGLE_PANE;
		}

		ConstraintLayout searchLayout = findViewById(R.id.searchLayout);
		int fullWidth = 0;
		View fragmentContainer = findViewById(R.id.buttonsContainer);
		androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
		constraintSet.clone(searchLayout);


		//--- Set correct transition depending on twoPanes
		if (isDynamic) {
			// The transition must begin before applyTo at the end so the constraint changes
			// animate; it is skipped when isDynamic is false.
			androidx.transition.TransitionManager.beginDelayedTransition(searchLayout, androidx.transition.TransitionInflater.from(this).inflateTransition(twoPanes ? R.transition.rearrange_two_pane_layout : R.transition.rearrange_single_pane_layout));
		}

		//--- Get rid of previous bindings
		constraintSet.clear(R.id.searchEdit, 6);
		constraintSet.clear(R.id.searchEdit, 7);
		constraintSet.clear(R.id.searchButton, 6);
		constraintSet.clear(R.id.searchButton, 7);
		constraintSet.clear(R.id.clearButton, 6);
		constraintSet.clear(R.id.clearButton, 7);
		constraintSet.clear(R.id.buttonsContainer, 6);
		constraintSet.clear(R.id.buttonsContainer, 7);
		constraintSet.clear(R.id.exitButton, 6);
		constraintSet.clear(R.id.exitButton, 7);

		boolean hasSelection = CatalogueState.resolveCurrent() != null;

		switch (paneMode) {
			case SINGLE_PANE:
			default:
				constraintSet.setVisibility(R.id.searchEdit, 0);
				constraintSet.setVisibility(R.id.searchButton, 0);
				constraintSet.setVisibility(R.id.clearButton, 8);
				// The buttons container shows only with two panes and a current product, so it is
				// always gone on the single-container layout.
				constraintSet.setVisibility(R.id.buttonsContainer, twoPanes && hasSelection ? 0 : 8);
				constraintSet.setVisibility(R.id.exitButton, 8);

				constraintSet.connect(R.id.searchEdit, 6, 0, 6);
				constraintSet.constrainWidth(R.id.searchEdit, fullWidth);
				constraintSet.constrainHeight(R.id.searchEdit, fullWidth);
				// The search field stretches from the parent start to the buttons container, or to
				// the search button with one pane, while the hidden clear button is pinned at the
				// parent end.
				constraintSet.connect(R.id.searchEdit, 7, twoPanes ? R.id.buttonsContainer : R.id.searchButton, 6);
				constraintSet.connect(R.id.clearButton, 6, 0, 7);
				constraintSet.connect(R.id.clearButton, 7, 0, 7);
				constraintSet.connect(R.id.searchButton, 7, 0, 7);

				if (fragmentContainer != null) {
					fragmentContainer.getVisibility();
				}

				if (twoPanes) {
					constraintSet.connect(R.id.buttonsContainer, 7, R.id.searchButton, 6);
				}
				break;
			case SINGLE_PRODUCT_DIRECT:
			case SINGLE_PRODUCT_SEARCH:
				// The search field and button are hidden and pinned to the parent start, and the
				// clear button stretches from the start to the buttons container, or to the exit
				// button with one pane.
				constraintSet.setVisibility(R.id.searchEdit, 8);
				constraintSet.setVisibility(R.id.searchButton, 8);
				constraintSet.setVisibility(R.id.clearButton, 0);
				constraintSet.setVisibility(R.id.buttonsContainer, twoPanes ? 0 : 8);
				constraintSet.setVisibility(R.id.exitButton, 0);

				constraintSet.connect(R.id.searchEdit, 6, 0, 6);
				constraintSet.connect(R.id.searchEdit, 7, 0, 6);
				constraintSet.connect(R.id.searchButton, 6, 0, 6);
				constraintSet.connect(R.id.searchButton, 7, 0, 6);
				constraintSet.connect(R.id.clearButton, 6, 0, 6);
				constraintSet.constrainWidth(R.id.clearButton, fullWidth);
				constraintSet.constrainHeight(R.id.clearButton, fullWidth);
				constraintSet.connect(R.id.clearButton, 7, twoPanes ? R.id.buttonsContainer : R.id.exitButton, 6);
				constraintSet.connect(R.id.exitButton, 7, 0, 7);
				if (twoPanes) {
					constraintSet.connect(R.id.buttonsContainer, 7, R.id.exitButton, 6);
				}
				break;
			case MULTI_PANE:
				constraintSet.setVisibility(R.id.searchEdit, 0);
				constraintSet.setVisibility(R.id.searchButton, 0);
				constraintSet.setVisibility(R.id.clearButton, 0);
				constraintSet.setVisibility(R.id.buttonsContainer, 0);
				constraintSet.setVisibility(R.id.exitButton, 0);

				constraintSet.connect(R.id.searchEdit, 6, 0, 6);
				// The search field gets the fixed search_bar_width in pixels, the search button's
				// end is aligned with the field's end, and the clear button fills the space up to
				// the buttons container, which sits before the exit button at the parent end.
				int halfWidth = (int) (getResources().getDimension(R.dimen.search_bar_width));
				constraintSet.constrainWidth(R.id.searchEdit, halfWidth);
				constraintSet.connect(R.id.searchButton, 7, R.id.searchEdit, 7);
				constraintSet.connect(R.id.clearButton, 6, R.id.searchButton, 7);
				constraintSet.constrainHeight(R.id.clearButton, fullWidth);
				constraintSet.constrainWidth(R.id.clearButton, fullWidth);
				constraintSet.connect(R.id.clearButton, 7, R.id.buttonsContainer, 6);
				constraintSet.connect(R.id.buttonsContainer, 7, R.id.exitButton, 6);
				constraintSet.connect(R.id.exitButton, 7, 0, 7);
				break;
		}
		constraintSet.applyTo(searchLayout);
	}
}
