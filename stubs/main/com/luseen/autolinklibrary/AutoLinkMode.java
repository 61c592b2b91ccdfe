package com.luseen.autolinklibrary;

/**
 * Stand-in (com.luseen autolinklibrary, not served by any registry): the kinds of links that an
 * AutoLinkTextView finds in its text.
 */
public enum AutoLinkMode {
    MODE_HASHTAG,
    MODE_EMAIL,
    MODE_URL
}
