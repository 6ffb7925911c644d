/*
 * Reads the word list once, when it is constructed, into case-insensitive whole-word patterns, and
 * censor then runs every pattern over the text in turn. A read failure is logged and leaves the
 * list short or empty, in which case censor returns the text unchanged.
 */
package com.welvilin.stopmotionstudio.files;

import android.content.Context;

import com.welvilin.stopmotionstudiopro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Masks the words of res/raw/profanity.txt (one a line) in names the user types: each letter of a
 * listed word, as a whole word in any case, becomes "*".
 */
public class ProfanityFilter {

    private final List<Pattern> words = new ArrayList<>();

    public ProfanityFilter(Context context) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.profanity), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Blank lines are skipped, and the word is quoted so that regex characters in it
                // match literally.
                if (!line.trim().isEmpty())
                    words.add(Pattern.compile("\\b" + Pattern.quote(line.trim()) + "\\b", Pattern.CASE_INSENSITIVE));
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    public String censor(String text) {
        for (Pattern word : words) {
            java.util.regex.Matcher matcher = word.matcher(text);
            StringBuffer masked = new StringBuffer();
            while (matcher.find()) {
                // Each character of the match becomes "*", so "Word" becomes "****" and the text
                // keeps its length.
                matcher.appendReplacement(masked, matcher.group().replaceAll(".", "*"));
            }
            matcher.appendTail(masked);
            // The masked text feeds the next pattern, so each word is masked in the result of the
            // words before it.
            text = masked.toString();
        }
        return text;
    }
}
