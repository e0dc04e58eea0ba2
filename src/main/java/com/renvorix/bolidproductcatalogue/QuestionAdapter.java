package com.renvorix.bolidproductcatalogue;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * FAQ rows: a header with the subject and the toggle icon, then the answer, collapsed. A tap on the
 * header goes to the listener with the answer view.
 */
public class QuestionAdapter extends BaseAdapter {
    interface ItemToggleListener {
        void onItemToggled(View answerView, FaqStore.FaqQuestion question);
    }

    private final List<FaqStore.FaqQuestion> questions = new ArrayList<>();
    private final ItemToggleListener listener;

    /**
     * A null list shows nothing; null entries, for unknown ids, are skipped.
     */
    public QuestionAdapter(List<FaqStore.FaqQuestion> questions, ItemToggleListener listener) {
        if (questions != null)
            for (FaqStore.FaqQuestion q : questions)
                if (q != null)
                    this.questions.add(q);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return questions.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FaqStore.FaqQuestion question = questions.get(position);
        final ViewGroup row = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.question_item, parent, false);
        ((TextView) row.findViewById(R.id.topic_name)).setText(question.getSubject());
        final TextView answer = (TextView) row.getChildAt(1);
        answer.setText(Html.fromHtml(question.getAnswer()));
        answer.setMovementMethod(LinkMovementMethod.getInstance());
        row.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemToggled(answer, question);
            }
        });
        return row;
    }
}
