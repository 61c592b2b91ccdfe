package com.luseen.autolinklibrary;

/**
 * Stand-in (com.luseen autolinklibrary, not served by any registry): told which link of which kind
 * was tapped.
 */
public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
