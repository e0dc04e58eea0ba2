/*
 * Fills a TextView with a row of tappable letters, taken from a fixed alphabet string within the
 * given inclusive range, keeping only those that are keys in the list's section index. Each letter
 * gets a click span that hands the character to the listener, and a replacement span that draws it
 * centred in a fixed-width cell.
 */
package com.renvorix.bolidproductcatalogue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.TextView;

public class LetterLinkBinder {

    private abstract static class LetterClickSpan extends ClickableSpan {
        private final char letter;

        public LetterClickSpan(char letter) {
            super();
            this.letter = letter;
        }

        @Override
        public void onClick(View widget) {
            onLetterClick(letter);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            super.updateDrawState(tp);
            // Keeps the link styling from ClickableSpan but drops the underline.
            tp.setUnderlineText(false);

        }

        public abstract void onLetterClick(char letter);

    }

    private static class FixedWidthSpan extends ReplacementSpan {

        private final int width;

        public FixedWidthSpan(int width) {
            super();
            this.width = width;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            float tw = paint.measureText(text, start, end);
            // The glyph is centred by rounding half the spare width: a 132-pixel cell and a
            // 20-pixel letter give floor(56 + 0.5) = 56 pixels from x.
            canvas.drawText(text, start, end, x + (int) Math.floor((width - tw) / 2f + .5), y, paint);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The cell width is reported whatever the text, so every letter takes the same room;
            // font metrics are left unchanged.
            return width;
        }
    }


    public static void applyLetterLinks(TextView target, final int startIndex, final int endIndex, SectionedItemList source, final CatalogAdapter.LetterListener listener) {
        // The text is cleared and the movement method set before the early returns, so an empty
        // range or list leaves an empty view.
        target.setText("");
        target.setMovementMethod(LinkMovementMethod.getInstance());

        if (endIndex < startIndex) return;
        if (source.size() == 0) return;

        SpannableStringBuilder contents = new SpannableStringBuilder();

        final String letters = "@ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЁЖЗИКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";

        for (int i = startIndex; i <= endIndex; i++) {
            // Positions run from 0 for @, through 1 to 26 for Latin A to Z, to Cyrillic from 27;
            // an index past the string's end throws.
            Character c = letters.charAt(i);
            Integer ind = source.getSectionIndex().get(c.toString());
            if (null != ind) {

                // The label is the section key that was looked up.
                String letter = c.toString();

                // The trailing space separates letters; the spans below cover only the first
                // character, so the space stays plain.
                SpannableString spanned = (SpannableString) Spannable.Factory.getInstance().newSpannable(letter + " ");

                ClickableSpan click = new LetterClickSpan(letter.charAt(0)) {
                    @Override
                    public void onLetterClick(char letter) {
                        listener.onCharSelected(letter);
                    }
                };
                // Converts 44 density-independent pixels to device pixels, so the cell is the same
                // physical size on any screen.
                int width = (int) (44 * target.getContext().getResources().getDisplayMetrics().density);

                FixedWidthSpan widthSpan = new FixedWidthSpan(width) {
                };

                spanned.setSpan(click, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spanned.setSpan(widthSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                contents.append(spanned);

            }
        }

        target.setHighlightColor(target.getContext().getResources().getColor(R.color.colorLettersPrimaryHighlight));
        target.setText(contents);
    }


}
