/*
 * Splits bracketed tags such as "[a][b] body" from a text. getText parses lazily on its first call
 * and caches both the remaining text and the tag list. getTagValue, hasTag and containsTag each
 * call it first, so the tags exist before they search. Stored tags keep their brackets.
 */
package org.zaldeno.evillage.comp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagParser {
    private String rawText;
    private String normalized;
    /**
     * Non-greedy, so "[a][b]" gives two matches instead of one spanning both.
     */
    Pattern tagPattern = Pattern.compile("\\[(.*?)\\]");
    private List<String> tags;

    public TagParser(String raw){
        this.rawText = raw;
    }

    public String getText(){
        // Parses only once: later calls return the cached text, and a null raw text stays null
        // with no tags.
        if(normalized == null && rawText != null){
            tags = null;
            normalized = rawText.trim();

            // Only text that begins with '[' is searched; otherwise tags stays null and every
            // lookup reports no tag. Once it starts with '[', every bracketed group in the text is
            // collected, not only the leading ones.
            if(normalized.startsWith("[")){

                tags = new ArrayList<>();

                Matcher matcher = tagPattern.matcher(normalized);
                while (matcher.find()) {
                    if(tags == null){
                        tags = new ArrayList<>();
                    }
                    tags.add(matcher.group());
                    // The matcher keeps scanning the original string, while replace strips every
                    // copy of the tag from the text.
                    normalized = normalized.replace(matcher.group(), "").trim();
                }



            }
        }

        return normalized;
    }

    public String getTagValue(String name){
        getText();
        if(tags == null){
            return null;
        }
        for (String t : tags) {
            if(t.startsWith(name) && t.length() > name.length()){
                // The name must include the opening bracket. Example: tag "[level: 3]" with name
                // "[level:" gives " 3]", then "3".
                return t.substring(name.length()).replace("]", "").trim();
            }
        }

        return null;
    }

    public boolean hasTag(String name){
        getText();
        if(tags == null){
            return false;
        }
        for (String t : tags) {
            // Compares whole tags including brackets and ignores case.
            if(t.equalsIgnoreCase(name)){
                return true;
            }
        }

        return false;
    }

    public boolean containsTag(String name){

        getText();
        if(tags == null){
            return false;
        }
        if(name.contains(":")){
            // With a colon, only the part before it is prefix-matched, e.g. "[level:x" matches
            // "[level: 3]". Without a colon the match is exact and case-sensitive.
            name = name.substring(0, name.indexOf(":"));
            for (String t : tags) {
                if(t.startsWith(name)){
                    return true;
                }
            }
        }else {
            return tags.contains(name);
        }

        return false;
    }
}
