package com.taltetia.taltetia919interface;

/**
 * This interface receives events from BLEFragments to allow MainActivity to
 * change its state according to the activity in different fragments.
 */
public interface OnFragmentInteractionListener{
    /**
     * Delivers a message with a tag and an optional object to the listener.
     */
    public void onFragmentMessage(String tag, Object member);
}
