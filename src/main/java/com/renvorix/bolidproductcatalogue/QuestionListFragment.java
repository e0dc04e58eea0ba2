package com.renvorix.bolidproductcatalogue;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;

import com.renvorix.bolidproductcatalogue.FaqStore.FaqQuestion;

import app.http.ViewAnimations;

import java.util.ArrayList;
import java.util.List;

public class QuestionListFragment extends Fragment implements QuestionAdapter.ItemToggleListener {

	private int backgroundColor = 0;

	private int expandedColor = 0;

	private List<FaqQuestion> questions;

	private ListView listView;

	public QuestionListFragment() {
	}

	/**
	 * questions is null when initialQuestions is null.
	 */
	public static QuestionListFragment newInstance(int[] initialQuestions) {
		QuestionListFragment fragment = new QuestionListFragment();
		fragment.questions = FaqStore.getQuestions(initialQuestions);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only ids are saved. On restore each one is looked up again in FaqStore, which blocks
		// until the store has loaded.
		// A fragment made without ids saves an empty list.
		int[] savedQuestions = new int[this.questions == null ? 0 : this.questions.size()];
		for (int i = 0; i < savedQuestions.length; i++) {
			savedQuestions[i] = this.questions.get(i).getId();
		}
		outState.putIntArray("SAVED_QUESTIONS", savedQuestions);
		super.onSaveInstanceState(outState);
	}

	/**
	 * A null id array leaves the current list and adapter unchanged.
	 */
	public void setQuestionIds(int[] questionIds) {
		List<FaqQuestion> foundQuestions = FaqStore.getQuestions(questionIds);
		if (foundQuestions == null)
			return;
		this.questions = foundQuestions;
		if (this.listView != null) {
			this.listView.setAdapter(new QuestionAdapter(foundQuestions, this));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int[] attr = new int[] { android.R.attr.colorBackground };
		TypedArray ta = container.getContext().obtainStyledAttributes(attr);
		// Color.RED is used only if the theme lacks the attribute.
		this.backgroundColor = ta.getColor(0, Color.RED);
		ta.recycle();
		attr = new int[] { android.R.attr.textColorPrimary };
		ta = container.getContext().obtainStyledAttributes(attr);
		int color = ta.getColor(0, Color.RED);
		ta.recycle();
		// Expanded rows tint the background 5% toward the primary text color. For example, a white
		// background with black text gives a colour about 95% white.
		this.expandedColor = ColorUtils.blendARGB(this.backgroundColor, color, 0.05f);
		if (savedInstanceState != null) {
			int[] savedQuestions = savedInstanceState.getIntArray("SAVED_QUESTIONS");
			this.questions = new ArrayList<FaqQuestion>(savedQuestions.length);
			for (int id : savedQuestions) {
				this.questions.add(FaqStore.getQuestion(id));
			}
		}
		View view = inflater.inflate(R.layout.question_list, container, false);
		this.listView = view.findViewById(R.id.topic_list);
		this.listView.setAdapter(new QuestionAdapter(this.questions, this));
		// Posted so it runs after layout has created the first row. It clicks that row's first
		// child to open the first question; an empty list has no row.
		this.listView.post(new Runnable() {

			@Override
			public void run() {
				ViewGroup first = (ViewGroup) QuestionListFragment.this.listView.getChildAt(0);
				if (first != null)
					first.getChildAt(0).performClick();
			}
		});
		return view;
	}

	/**
	 * view is the answer body, and GONE means collapsed. Expanding lifts the subject's line limit,
	 * collapsing caps it at 4, and each fades the background over 500 ms.
	 */
	@Override
	public void onItemToggled(View view, FaqQuestion question) {
		View parent = (View) view.getParent();
		TextView textView = parent.findViewById(R.id.topic_name);
		ImageView imageView = parent.findViewById(R.id.toggle_button);
		if (view.getVisibility() == View.GONE) {
			ViewAnimations.expandView(view);
			ViewAnimations.collapseView(imageView);
			textView.setMaxLines(Integer.MAX_VALUE);
			ValueAnimator animator = ObjectAnimator.ofInt(parent, "backgroundColor",
					new int[] { this.backgroundColor, this.expandedColor });
			animator.setDuration(500);
			animator.setEvaluator(new ArgbEvaluator());
			animator.start();
		} else {
			ViewAnimations.collapseView(view);
			ViewAnimations.expandView(imageView);
			textView.setMaxLines(4);
			ValueAnimator animator = ObjectAnimator.ofInt(parent, "backgroundColor",
					new int[] { this.expandedColor, this.backgroundColor });
			animator.setDuration(500);
			animator.setEvaluator(new ArgbEvaluator());
			animator.start();
		}
	}

	/**
	 * Does nothing when isAdded() is false or before the list view exists.
	 */
	public void setQuestions(List<FaqQuestion> newQuestions) {
		if (!this.isAdded())
			return;
		if (this.listView == null)
			return;
		// While newQuestions is null or empty, the current list is shown again. The toast asking for a
		// new search appears only for a non-null empty result.
		if (newQuestions == null || newQuestions.size() == 0) {
			if (newQuestions != null) {
				Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.question_list_execute_search),
						Toast.LENGTH_SHORT).show();
			}
			this.listView.setAdapter(new QuestionAdapter(this.questions, this));
		} else {
			this.questions = newQuestions;
			this.listView.setAdapter(new QuestionAdapter(newQuestions, this));
			Toast.makeText(
					getActivity().getApplicationContext(),
					getResources().getQuantityString(R.plurals.search_found_results, this.questions.size(), this.questions.size()),
					Toast.LENGTH_SHORT).show();
		}
		this.listView.scrollTo(0, 0);
	}

}
