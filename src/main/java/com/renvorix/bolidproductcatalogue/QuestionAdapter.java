/*
 * Builds one expandable FAQ row per question: the subject in the header, the HTML answer below it,
 * and a row per attached file. A picture shows under its name; any other file is a name that opens
 * the file. Expanding and collapsing belong to the listener, which gets the answer view on each
 * header tap; the adapter never changes the answer's visibility.
 */
package com.renvorix.bolidproductcatalogue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FAQ rows: a header with the subject and the toggle icon, then the answer with its attached files,
 * collapsed. A tap on the header goes to the listener with the answer view.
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
        // A fresh row is inflated on every call and convertView is never reused, so file views
        // added to the answer can't pile up on a recycled row.
        final ViewGroup row = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.question_item, parent, false);
        ((TextView) row.findViewById(R.id.topic_name)).setText(question.getSubject());
        // Relies on the layout order: child 0 of the row is the header and child 1 is the answer
        // group, whose first child is the answer text.
        final ViewGroup answer = (ViewGroup) row.getChildAt(1);
        TextView answerText = (TextView) answer.getChildAt(0);
        answerText.setText(Html.fromHtml(question.getAnswer()));
        // LinkMovementMethod makes the links in the HTML answer respond to taps.
        answerText.setMovementMethod(LinkMovementMethod.getInstance());
        // Attached pictures show under the answer; another file is a link that opens it.
        if (question.getFiles() != null)
            for (final FaqStore.FaqFile file : question.getFiles()) {
                TextView name = new TextView(parent.getContext());
                name.setText(file.path);
                answer.addView(name);
                if (file.isImage()) {
                    byte[] bytes = file.readBytes(parent.getContext());
                    ImageView image = new ImageView(parent.getContext());
                    // Without bytes, or when decoding gives null, the ImageView stays empty but is
                    // still added.
                    if (bytes != null)
                        image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    answer.addView(image);
                } else
                    name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cast needs the list's context to be an Activity, since the row
                            // views were created with it.
                            DocumentOpener.openFile(new File(file.getFullPath()), file.getMimeType(), (Activity) v.getContext());
                        }
                    });
            }
        row.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemToggled(answer, question);
            }
        });
        return row;
    }
}
