/*
 * Finds words with a regular expression over the text after a position and compares each,
 * case-sensitively, to the candidate symbols.
 */
package org.zaldeno.ebookpal.service;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//returns the first of symbols equal to one of the first five words found from position on
public class TextWordMatcher {
    static TextWordMatcher instance;

    private TextWordMatcher(){}

    public static TextWordMatcher getInstance(){
        if(instance==null){
            instance = new TextWordMatcher();
        }
        return instance;
    }

    public String findMatchingWord(String[] symbols, String fullString, int position) {
        // A position at the last character or beyond returns null.
        if (position > fullString.length()-2) {
            return null;
        }
        fullString = fullString.substring(position, fullString.length());
        // A word is letters, digits, underscores or hyphens followed by one delimiter; a word
        // ending the text with no delimiter is never matched.
        Pattern pattern = Pattern.compile("[\\w-]+[.|,|?|!|\"|”|“|\'|’|‘|;|:| |\r\n|\n|)|—]");
        Matcher m = pattern.matcher(fullString);
        int matchI = 0;
        while (m.find()) {
            // Drops the delimiter: in "go on, now" the words are "go" and "on", and "now" is not
            // found.
            String word = fullString.substring(m.start(), m.end()-1);
            for(String s : symbols){
                if(s.equals(word)){
                    return s;
                }
            }
            matchI++;
            // Stops once the fifth word has been checked.
            if(matchI>4){
                break;
            }
        }
        return null;
    }
}
